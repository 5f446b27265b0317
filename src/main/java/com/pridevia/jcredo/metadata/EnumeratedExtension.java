/*
 * Makes an extension's value part of its identity. Equality and hashing combine the inherited
 * equality with the value, so two extensions of one owner that differ only in value stay distinct
 * in the owner's extension set. When the value is set, that set is rehashed.
 */
package com.pridevia.jcredo.metadata;

import com.pridevia.jcredo.core.JcredoExtension;
import com.pridevia.util.Equals;

public class EnumeratedExtension extends MetaExtension {

   protected EnumeratedExtension() {
   }

   public final boolean equals(Object obj) {
      return super.equals(obj) && Equals.equals(getValue(), ((MetaExtension)obj).getValue());
   }

   public final int hashCode() {
      return super.hashCode() + Equals.hashCode(getValue(), null, null);
   }

   public static final boolean needsMultiExtension(String key)
   {
      return JcredoExtension.EnumeratedExtensionKeys.ENUMERATED_EXTENSION_KEYS.contains(key);
   }

   /** Overridden, because the value takes part in equals() and hashCode(), so the owner's extensions are rehashed. */
   protected final Object putAttribute(MetaAttribute attr, Object value) {
      Object o = super.putAttribute(attr, value);
      if (attr == MetaAttribute.ATTR_EXTENSION_VALUE && getOwner() != null)
         getOwner().reindexExtensions();  
      return o;
   }

}
