/*
 * Checked exception for metadata errors, with four constructors that delegate to Exception.
 */
package com.pridevia.jcredo.metadata;

public class MetaException extends Exception
{
   
   public MetaException()
   {
      super();
   }
   
   public MetaException(String message)
   {
      super(message);
   }
   
   public MetaException(Throwable cause)
   {
      super(cause);
   }
   
   public MetaException(String message, Throwable cause)
   {
      super(message, cause);
   }
   
}
