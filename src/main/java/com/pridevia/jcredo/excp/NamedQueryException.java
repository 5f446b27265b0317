package com.pridevia.jcredo.excp;

import javax.jdo.JDOUserException;

/**
 * This exception is thrown when named query lookup fails
 */
public class NamedQueryException extends JDOUserException {

    /**
     * Carries the message only, with no failed object or cause.
     */
    public NamedQueryException(String s) {
        super(s);
    }
}
