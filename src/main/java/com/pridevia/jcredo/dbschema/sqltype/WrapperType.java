/*
 * Implemented by types that delegate to another SQLType, which this returns.
 */
package com.pridevia.jcredo.dbschema.sqltype;

public interface WrapperType {
    public SQLType getUnderlyingType();
}
