/*
 * Extends the fetch manager with JDBC settings, each with a getter and a setter: prefetch count,
 * query timeout, how a result size is found, large result set support and statement order
 * optimization.
 */
package com.pridevia.jcredo.pub;

import com.pridevia.jcredo.core.FetchManager;

public interface JDBCFetchManager extends FetchManager
{
   public void setPrefetchCount(int prefetchCount);
   
   public int getPrefetchCount();
   
   public int getQueryTimeout();
   
   public void setQueryTimeout(int queryTimeout);
   
   /**
    * SIZE_METHOD_UNKNOWN and SIZE_METHOD_MAX_INT share the value 2, so getResultSetSizeMethod
    * cannot tell them apart; the immediate variants use 4 and 5.
    */
   public static final int SIZE_METHOD_RESULT_SET_LAST             = 0,
                           SIZE_METHOD_SELECT_COUNT                = 1,
                           SIZE_METHOD_MAX_INT                     = 2,
                           SIZE_METHOD_RESULT_SET_LAST_IMMEDIATE   = 5,
                           SIZE_METHOD_SELECT_COUNT_IMMEDIATE      = 4,
                           SIZE_METHOD_UNKNOWN                     = 2,
                           SIZE_METHOD_THROW_EXCEPTION             = 3;

   public int getResultSetSizeMethod();
   
   public void setResultSetSizeMethod(int sizeMethod);
 
   public void setLargeResultSetSupportEnabled(boolean enable);
   
   public boolean isLargeResultSetSupportEnabled();
   
   // sets flag on whether or not to try optimize the order of statements in
   // a transaction
   public void setOptimizeStatementsOrder(boolean doOptimize);
   
   public boolean getOptimizeStatementsOrder();
}
