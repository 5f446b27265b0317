package com.pridevia.jcredo.excp;

import javax.jdo.JDOUserException;

/**
 * This exception denotes that developer attempted to operate on transient
 * instance.
 */
public class TransientInstanceException extends JDOUserException {

    /**
     * The transient object is kept as the failed object.
     */
    public TransientInstanceException(Object offending) {
        super("Attempt at executing an operation on transient instance", offending);
    }
}
