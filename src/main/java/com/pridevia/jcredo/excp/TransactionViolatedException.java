package com.pridevia.jcredo.excp;

import javax.jdo.JDOUserException;

/**
 * This exception is thrown when a transaction is violated; it may carry
 * the nested exceptions that caused it.
 */
public class TransactionViolatedException extends JDOUserException {

    public TransactionViolatedException() {
        super("Transaction Violated");
    }

    /**
     * The array becomes the nested exceptions, which getNestedExceptions() returns.
     */
    public TransactionViolatedException(Throwable throwable[]) {
        super("Transaction Violated", throwable);
    }
}
