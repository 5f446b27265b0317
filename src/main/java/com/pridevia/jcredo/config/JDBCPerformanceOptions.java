package com.pridevia.jcredo.config;

/**
 * Metadata from jcredo config file (XML).
 * 
 * 
 * 
 */
public class JDBCPerformanceOptions extends PerformanceOptions {

    /**
     * One of possible real result set size retrieval methods.
     */
    public static final int SIZE_METHOD_RESULT_SET_LAST = 0;

    /**
     * One of possible real result set size retrieval methods.
     */
    public static final int SIZE_METHOD_SELECT_COUNT = 1;

    /**
     * One of possible real result set size retrieval methods.
     */
    public static final int SIZE_METHOD_MAX_INT = 2;

    /**
     * The IMMEDIATE variants use 5 and 4. SIZE_METHOD_MAX_INT and SIZE_METHOD_UNKNOWN share the
     * value 2, so either name selects the same method.
     */
    public static final int SIZE_METHOD_RESULT_SET_LAST_IMMEDIATE = 5;

    public static final int SIZE_METHOD_SELECT_COUNT_IMMEDIATE = 4;

    /**
     * One of possible real result set size retrieval methods.
     */
    public static final int SIZE_METHOD_UNKNOWN = 2;

    /**
     * One of possible real result set size retrieval methods.
     */
    public static final int SIZE_METHOD_THROW_EXCEPTION = 3;

    /**
     * Prefetch count.
     */
    private int prefetchCount;

    /**
     * 0 until set; no range check is made on it.
     */
    private int queryTimeout;

    private int resultSetSizeMethod;

    private boolean largeResultSet;

    /**
     * Defaults to false.
     */
    private boolean optimizeStatementsOrder;

    public JDBCPerformanceOptions() {
        // Defaults are a prefetch of 50, size via the last-row method and large result sets on.
        // optimizeStatementsOrder stays false.
        prefetchCount = 50;
        resultSetSizeMethod = SIZE_METHOD_RESULT_SET_LAST;
        largeResultSet = true;
    }

    public final boolean isLargeResultSetSupportEnabled() {
        return largeResultSet;
    }

    final void setLargeResultSetSupportEnabled(boolean largeResultSet) {
        this.largeResultSet = largeResultSet;
    }

    /**
     * Backward compatibility method.
     */
    final void setLargeResultSet(boolean largeResultSet) {
        setLargeResultSetSupportEnabled(largeResultSet);
    }

    public final boolean getOptimizeStatementsOrder() {
        return optimizeStatementsOrder;
    }

    final void setOptimizeStatementsOrder(boolean optimizeStatementsOrder) {
        this.optimizeStatementsOrder = optimizeStatementsOrder;
    }

    /**
     * @return Prefetch count.
     */
    public final int getPrefetchCount() {
        return prefetchCount;
    }

    /**
     * @param prefetchCount
     *            Prefetch count.
     */
    final void setPrefetchCount(int prefetchCount) {
        // Stored as given; zero or negative counts are not rejected here.
        this.prefetchCount = prefetchCount;
    }

    /**
     * Backward compatibility method.
     */
    final void setPrefetchSize(int prefetchSize) {
        setPrefetchCount(prefetchSize);
    }

    public final int getQueryTimeout() {
        return queryTimeout;
    }

    final void setQueryTimeout(int queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    public final int getResultSetSizeMethod() {
        return resultSetSizeMethod;
    }

    final void setResultSetSizeMethod(int resultSetSizeMethod) {
        // Any int is accepted; it is not checked against the SIZE_METHOD_ constants.
        this.resultSetSizeMethod = resultSetSizeMethod;
    }

}
