/*
 * Commits nd of the first data item through vd(); a CacheTransactionRequiredException is handed to
 * id, and TRUE is returned either way.
 */
package com.pridevia.jcredo.lyra.exec;

import com.pridevia.jcredo.excp.CacheTransactionRequiredException;

import java.util.Iterator;

public class Commit extends k
{
   public Object execute(Iterator data)
   {
      Object cache = nd(data.next());
      try
      {
         vd().commit(cache);
      }
      catch (CacheTransactionRequiredException t)
      {
         id(t);
      }
      return Boolean.TRUE;
   }

}
