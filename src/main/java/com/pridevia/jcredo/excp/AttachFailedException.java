/*
 * Signals a failed attach as a JDO user error, carrying the message and the object.
 */
package com.pridevia.jcredo.excp;

import javax.jdo.JDOUserException;

public class AttachFailedException extends JDOUserException {

    public AttachFailedException(String s, Object obj) {
        super(s, obj);
    }
}
