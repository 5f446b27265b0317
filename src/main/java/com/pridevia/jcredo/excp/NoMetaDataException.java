/*
 * Fatal user error raised when no JDO metadata file is found for a class; the class is kept as the
 * failed object.
 */
package com.pridevia.jcredo.excp;

import javax.jdo.JDOFatalUserException;

public final class NoMetaDataException extends JDOFatalUserException {

    public NoMetaDataException(Class clazz) {
        super("Could not find JDO file for class :"+clazz.getName(), clazz);
    }
}
