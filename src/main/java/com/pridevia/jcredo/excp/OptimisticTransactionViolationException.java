package com.pridevia.jcredo.excp;

import com.pridevia.jcredo.core.StateManagerImpl;

import javax.jdo.JDOOptimisticVerificationException;

/**
 * This exception is thrown when the optimistic transaction has failed
 * to be committed. Typically this exception consists of multiple
 * exception [ObjectIds] which caused the transaction to be rolled back.
 */
public class OptimisticTransactionViolationException
        extends JDOOptimisticVerificationException {

    public OptimisticTransactionViolationException(String message, Throwable nested[]) {
        super(message, nested);
    }

    /**
     * The failed object is the external oid. The message uses the oid returned by
     * getObjectIdNoCopy.
     */
    public OptimisticTransactionViolationException(StateManagerImpl sm) {
        super(createMsg(sm), sm.getObjectIdForExternal());
    }

    /**
     * For example, version 3 gives "Optimistic transaction failed [ver: 3] [oid: ...]", with the
     * oid's toString in place of the dots.
     */
    private final static String createMsg(StateManagerImpl sm) {
        return "Optimistic transaction failed [ver: " +
                sm.getVersion() +
                "]" +
                (" [oid: " + sm.getObjectIdNoCopy() + "]");
    }
}
