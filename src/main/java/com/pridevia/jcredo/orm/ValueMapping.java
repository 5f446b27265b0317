/*
 * Converts a value and reports the byte type code for it.
 */
package com.pridevia.jcredo.orm;

public interface ValueMapping {
    Object convertValue(Object value);

    byte getTypeCode();
}
