package com.pridevia.jcredo.pub;

/** Represents basic part of FieldExternalizer and StringExternalizable interfaces
 * 
 */
public interface BasicExternalizer
{
   /** This method is called by the library in order to determine
    * whether the class can be properly handled by the externalizer.
    * @return the Class for which it can properly read and write the fields
    */
   public Class getClazz();
}
