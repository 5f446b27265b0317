package com.pridevia.jcredo.excp;

import javax.jdo.JDOException;
import javax.jdo.JDOFatalException;

/**
 * This exception is thrown if something unexpected has happened in the
 * class implementation.
 */
public class FatalGeneralException extends JDOFatalException {

    public FatalGeneralException(String message, Throwable nested) {
        super(message, nested);
    }

    public FatalGeneralException(String message) {
        super(message);
    }

    /**
     * Returns rather than throws. A JDOException cause comes back unchanged, so it is never
     * wrapped twice. Other causes are wrapped.
     */
    public final static JDOException fatal(String message, Throwable nested) {
        return (nested instanceof JDOException) ?
                (JDOException) nested :
                new FatalGeneralException(message, nested);
    }
}
