package com.pridevia.jcredo.excp;

import com.pridevia.jcredo.core.FieldMetaData;

import javax.jdo.JDOUnsupportedOptionException;

/**
 * If JCredo fails to process null value within collections, this exception
 * will be thrown. JCredo collection feature does not handle null values.
 */
public class NullNotSupportedException
        extends JDOUnsupportedOptionException {

    /**
     * fieldmetadata must be non-null because its full name goes into the message. No failed object
     * is attached.
     */
    public NullNotSupportedException(FieldMetaData fieldmetadata) {
        super("JCredo doesn't support nulls in collection; Field:"+
                fieldmetadata.getFullName());
    }
}
