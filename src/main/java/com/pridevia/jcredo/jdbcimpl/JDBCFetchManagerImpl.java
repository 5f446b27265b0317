/*
 * Holds JDBC-specific fetch settings on top of the general fetch manager: prefetch count, query
 * timeout, result-set size method, large-result-set support and statement-order optimization. init
 * copies their starting values from the configuration's performance options. After that, each
 * getter and setter reads or writes one field between enter() and leave(). leave() sits in a
 * finally block, so it is reached on every exit path.
 */
package com.pridevia.jcredo.jdbcimpl;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.config.JDBCPerformanceOptions;
import com.pridevia.jcredo.core.FetchManagerImpl;
import com.pridevia.jcredo.core.PersistenceManagerImpl;
import com.pridevia.jcredo.pub.JDBCFetchManager;

/**
 * Fields start at Java defaults (0 and false) until init copies the configured values.
 */
public class JDBCFetchManagerImpl extends FetchManagerImpl implements JDBCFetchManager {
	private int prefetchCount;
    private int queryTimeout;
    private int resultSetSizeMethod;
    private boolean largeResultSetSupportEnabled;
    private boolean optimizeStatementsOrder;

	public JDBCFetchManagerImpl(PersistenceManagerImpl persMgr) {
		super(persMgr);
	}

    /**
     * super.init runs first so inherited state is set before the JDBC fields. The cast requires
     * the configuration's performance options to be JDBCPerformanceOptions, otherwise a
     * ClassCastException is thrown before any field changes.
     */
    protected void init(Configuration conf) {
        super.init(conf);
        JDBCPerformanceOptions perf=(JDBCPerformanceOptions)conf.getPerformanceOptions();
        resultSetSizeMethod = perf.getResultSetSizeMethod();
        prefetchCount=perf.getPrefetchCount();
        queryTimeout=perf.getQueryTimeout();
        optimizeStatementsOrder=perf.getOptimizeStatementsOrder();
        largeResultSetSupportEnabled=perf.isLargeResultSetSupportEnabled();
    }
    
    /**
     * Setters store the value exactly as given with no range check, so a negative prefetch count
     * or timeout is kept as is.
     */
    public void setPrefetchCount(int prefetchCount) {
        enter();
        try {
            this.prefetchCount=prefetchCount;
        }
        finally {
            leave();
        }
    }
    
    public int getPrefetchCount() {
        enter();
        try {
            return prefetchCount;
        }
        finally {
            leave();
        }
    }
    
    public int getQueryTimeout() {
        enter();
        try {
            return queryTimeout;
        }
        finally {
            leave();
        }
    }
    
    public void setQueryTimeout(int queryTimeout) {
        enter();
        try {
            this.queryTimeout=queryTimeout;
        }
        finally {
            leave();
        }
    }

    public int getResultSetSizeMethod() {
        enter();
        try {
            return resultSetSizeMethod;
        }
        finally {
            leave();
        }
    }
    
    public void setResultSetSizeMethod(int resultSetSizeMethod) {
        enter();
        try {
            this.resultSetSizeMethod=resultSetSizeMethod; 
        }
        finally {
            leave();
        }        
    }
    
    public void setLargeResultSetSupportEnabled(boolean flag) {
        enter();
        try {
            this.largeResultSetSupportEnabled=flag;
        }
        finally {
            leave();
        }        

    }
    
    public boolean isLargeResultSetSupportEnabled() {
        enter();
        try {
            return largeResultSetSupportEnabled;
        }
        finally {
            leave();
        }       
    }
    
    public void setOptimizeStatementsOrder(boolean flag) {
        enter();
        try {
            this.optimizeStatementsOrder=flag;
        }
        finally {
            leave();
        }

    }
    
    public boolean getOptimizeStatementsOrder() {
        enter();
        try {
            return optimizeStatementsOrder;
        }
        finally {
            leave();
        }
    }

}
