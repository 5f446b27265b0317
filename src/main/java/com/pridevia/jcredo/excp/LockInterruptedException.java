package com.pridevia.jcredo.excp;

import javax.jdo.JDOCanRetryException;

/**
 * This exception is thrown when a thread executing within a critical
 * section is interrupted. The operation can be retried.
 */
public class LockInterruptedException extends JDOCanRetryException {

    /**
     * Retryable by type. The InterruptedException is kept as the nested cause.
     */
    public LockInterruptedException(InterruptedException interruptedexception) {
        super("Critical Section has been aborted by Thread.interrupt()",
                interruptedexception);
    }
}
