/*
 * JDO user error about invalid detach information, carrying a message and the offending object.
 */
package com.pridevia.jcredo.excp;

import javax.jdo.JDOUserException;

public class InvalidDetachInfo extends JDOUserException {

    public InvalidDetachInfo(String message, Object object) {
        super(message, object);
    }
}
