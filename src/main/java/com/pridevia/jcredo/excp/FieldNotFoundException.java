package com.pridevia.jcredo.excp;

import com.pridevia.jcredo.core.ClassMetaData;

import javax.jdo.JDOUserException;

/**
 * This exception denotes that a field is referenced but this field doesn't
 * belong to the class affected.
 */
public class FieldNotFoundException extends JDOUserException {

    /**
     * cmd must be non-null because its class name goes into the message. The field name and cmd
     * form the failed-object array.
     */
    public FieldNotFoundException(String fieldName, ClassMetaData cmd) {
        super("Field not found: " + fieldName + " for class " + cmd.getClazz().getName(),
                new Object[] {fieldName, cmd} );
    }
}
