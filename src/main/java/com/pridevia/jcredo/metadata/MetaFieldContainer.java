/*
 * Abstract base for a field's container element: subclasses report their kind through getType as
 * one of three Type tokens compared by reference, and merge always throws.
 */
package com.pridevia.jcredo.metadata;

public abstract class MetaFieldContainer extends MetaBase
{
   
   public static class Type { private Type() { } }
   public static final Type TYPE_COLLECTION = new Type();
   public static final Type TYPE_MAP = new Type();
   public static final Type TYPE_ARRAY = new Type();
   
   public abstract Type getType();
   
   // not supported
   public final MetaBase merge(MetaBase with) throws MetaException
   {
      throw new MetaException();
   }
   
}
