/*
 * Reports use after closing and stores the moment of creation as the failed object, so
 * getClosureTime can read it back in milliseconds.
 */
package com.pridevia.jcredo.excp;

import java.util.Date;

import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;

public class ClosedException extends JDOUserException {

    public ClosedException() {
        super("already closed", new Date());
    }

    public final long getClosureTime() {
        return ((Date) getFailedObject()).getTime();
    }

    /**
     * Passes this exception as the cause, so the fatal error's nested stack trace shows where
     * closing happened.
     */
    public final JDOFatalUserException getUserException() {
        return new JDOFatalUserException(
                "closed, nested exception denotes Closure stacktrace", this);
    }
}
