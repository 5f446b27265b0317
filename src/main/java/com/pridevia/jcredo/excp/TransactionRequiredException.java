package com.pridevia.jcredo.excp;

import javax.jdo.JDOUserException;

/**
 * If an operation that was not executed within transaction context, but
 * it should has, this exception will be thrown.
 */
public class TransactionRequiredException extends JDOUserException {

    /**
     * This form carries no message.
     */
    public TransactionRequiredException() {
        super();
    }

    public TransactionRequiredException(String message) {
        super(message);
    }
}
