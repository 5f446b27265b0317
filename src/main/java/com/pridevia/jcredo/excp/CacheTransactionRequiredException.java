package com.pridevia.jcredo.excp;

import javax.jdo.JDOException;

/**
 * This exception is thrown when the operation with caching objects is executed
 * outside transaction context.
 */
public class CacheTransactionRequiredException extends JDOException {

    /**
     * Extends plain JDOException, so it is neither fatal nor retryable by type.
     */
    public CacheTransactionRequiredException() {
        super("Using cache outside transaction");
    }
}
