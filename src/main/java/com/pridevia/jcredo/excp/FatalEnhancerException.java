package com.pridevia.jcredo.excp;

import javax.jdo.JDOFatalUserException;

/**
 * This exception is thrown by Enhancer if something goes wrong
 * in Enhancer's logic. This exception is always fatal.
 */
public class FatalEnhancerException extends JDOFatalUserException {

    public FatalEnhancerException(String message) {
        super(message);
    }

    /**
     * Fatal user error. The throwable is kept as the nested cause.
     */
    public FatalEnhancerException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
