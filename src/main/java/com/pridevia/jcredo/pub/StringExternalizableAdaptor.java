/*
 * Wraps a StringExternalizable so that it serves as a FieldExternalizer whose stored type is
 * always TYPE_STRING. Conversion and the class lookup are forwarded to it.
 */
package com.pridevia.jcredo.pub;

// Adapts a StringExternalizable to the FieldExternalizer interface.
public class StringExternalizableAdaptor implements FieldExternalizer
{
   private StringExternalizable strX; 

   public StringExternalizableAdaptor() {}
   public StringExternalizableAdaptor(StringExternalizable strX)
   {
      setStringExternalizable(strX);
   }
   public final void setStringExternalizable(StringExternalizable strX)
   { 
      // Once a non-null delegate is set, a second set throws IllegalStateException. Until a
      // delegate is set, every forwarding method fails with a NullPointerException.
      if (this.strX != null) 
         throw new IllegalStateException();
      this.strX = strX;
   }
      
   public final Object toExternalizable(Object field)   { return strX.toString(field);   }
   /**
    * The stored value is cast to String, so a value of any other type throws ClassCastException.
    */
   public final Object fromExternalizable(Object value) { return strX.fromString((String)value); }

   public final Class  getClazz()                       { return strX.getClazz();       }
   public final byte getType()                          { return FieldExternalizer.TYPE_STRING; }
}
