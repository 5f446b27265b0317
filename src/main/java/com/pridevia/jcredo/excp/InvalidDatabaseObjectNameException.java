package com.pridevia.jcredo.excp;

import com.pridevia.jcredo.dbschema.naming.NameOrigin;

import javax.jdo.JDOFatalException;

/**
 * This exception is thrown when the database object name is invalid.
 * The origin specifies where the name came from.
 *
 * @see NameOrigin
 */
public class InvalidDatabaseObjectNameException
        extends JDOFatalException {

    public InvalidDatabaseObjectNameException(String message) {
        super(message);
    }

    /**
     * origin is attached as the failed object and records where the rejected name came from.
     */
    public InvalidDatabaseObjectNameException(String message, NameOrigin origin) {
        super(message, origin);
    }
}
