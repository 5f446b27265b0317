/*
 * User error for a parameter that is not PersistenceCapable; the offending argument is kept as the
 * failed object.
 */
package com.pridevia.jcredo.excp;

import javax.jdo.JDOUserException;

public class NotPersistenceCapableException extends JDOUserException {

    public NotPersistenceCapableException(Object offending) {
        super("Invalid parameter, PersistenceCapable required", offending);
    }
}
