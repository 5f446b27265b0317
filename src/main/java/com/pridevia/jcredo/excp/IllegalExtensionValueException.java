/*
 * Fatal user error for a bad extension value; the offending value is passed as the failed object.
 */
package com.pridevia.jcredo.excp;

import javax.jdo.JDOFatalUserException;

public class IllegalExtensionValueException
        extends JDOFatalUserException {

    public IllegalExtensionValueException(String message, String value) {
        super(message, value);
    }
}
