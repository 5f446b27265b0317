/*
 * Converts field values to strings and back, so that they can be stored as text.
 */
package com.pridevia.jcredo.pub;

public interface StringExternalizable extends BasicExternalizer
{
   public String toString(Object fieldValue);

   public Object fromString(String externValue);
}
