/*
 * Checks whether a plain, non-enhanced object matches a metadata tree. It splits the object's
 * runtime class name into a package and a simple name and looks both up in the MetaData. It
 * returns true only when every field listed for that class is declared on the class itself.
 */
package com.pridevia.jcredo.metadata;

import java.util.Iterator;

import javax.jdo.spi.PersistenceCapable;

public final class MetaChecker {
   
   private MetaChecker() { }
   
   public static final boolean check(Object object, MetaData rootMetaData)
   {
      if (object instanceof PersistenceCapable)
         throw new IllegalArgumentException(new StringBuffer("Object ")
            .append(object).append(" is PersistenceCapable").toString());
      
      Class objectClass = object.getClass();
      String objectClassName = objectClass.getName();
      // The split happens at the last dot, so com.example.Person gives package com.example and
      // class Person, and a nested class keeps its dollar form, such as Outer$Inner.
      int lastDot = objectClassName.lastIndexOf(".");
      String className = objectClassName.substring(lastDot+1);
      String packageName = objectClassName.substring(0,lastDot);
      MetaPackage metaPackage = rootMetaData.getMetaPackage(packageName);
      if (metaPackage == null) return false;
      MetaClass metaClass = metaPackage.getMetaClass(className);
      if (metaClass == null) return false;
      Iterator metaFieldIterator = metaClass.getMetaFieldIterator();
      try {
         while (metaFieldIterator.hasNext()) {
            MetaField metaField = (MetaField) metaFieldIterator.next();
            String fieldName = metaField.getName();
            // every meta field must exist as a declared field of the class
            objectClass.getDeclaredField(fieldName);
         }
      } catch (NoSuchFieldException e) {
         e.printStackTrace();
         return false;
      }
      return true;
   }
   
}
