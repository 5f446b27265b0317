/*
 * Converts a field value to a storable form before it is written to the datastore and back after
 * it is read, with getType naming the stored form by one of the TYPE_ codes. TypeSupport maps each
 * code to its default Java class: primitive classes for codes 0 to 7, and BigInteger, BigDecimal,
 * String and Date for codes 16 to 19. It loads those last four classes by name once and keeps them
 * in ClassLiteralCache's static fields. Any other code maps to null, which isTypeSupported reports
 * as unsupported.
 */
package com.pridevia.jcredo.pub;

public interface FieldExternalizer extends BasicExternalizer
{
   byte TYPE_BYTE       = 0;
   byte TYPE_BOOL       = 1;
   byte TYPE_CHAR       = 2;
   byte TYPE_SHORT      = 3;
   byte TYPE_INT        = 4;
   byte TYPE_LONG       = 5;
   byte TYPE_FLOAT      = 6;
   byte TYPE_DOUBLE     = 7;

   /**
    * Codes 8 to 15 are not assigned, so a type byte of 8 falls to the default branch and maps to
    * no class.
    */
   byte TYPE_BIGINT     = 16;
   byte TYPE_BIGDECIMAL = 17;
   byte TYPE_STRING     = 18;
   byte TYPE_DATE       = 19;
   
   // called before a field is stored to a DataStore
   Object toExternalizable(Object fieldValue);
   
   // called after a field is retrieved from a DataStore
   Object fromExternalizable(Object externValue);

   // one of the TYPE_ constants above
   byte getType();
   
   abstract class ClassLiteralCache
   {
      /**
       * Each field is null until TypeSupport first asks for its type, and then holds the loaded
       * class.
       */
      static Class classString, classBigDecimal, classBigInteger, classDate;
      
      private ClassLiteralCache() {}
      
      static final Class classFor(String className)
      {
         try
         {
            // A failed lookup is rethrown as an unchecked NoClassDefFoundError, so callers need no
            // throws clause.
            return Class.forName(className);
         }
         catch (ClassNotFoundException e)
         {
            // this should never happen
            throw new NoClassDefFoundError(e.getMessage());
         }
      }
   }
   
   final class TypeSupport
   {
      public static final Class getDefaultClassForType(byte type)
      {
         Class clazz = null;
         switch (type)
         {
            case TYPE_BYTE:   clazz = byte.class;   break;
            case TYPE_BOOL:   clazz = boolean.class; break;
            case TYPE_CHAR:   clazz = char.class;   break;
            case TYPE_SHORT:  clazz = short.class;  break;
            case TYPE_INT:    clazz = int.class;    break;
            case TYPE_LONG:   clazz = long.class;   break;
            case TYPE_FLOAT:  clazz = float.class;  break;
            case TYPE_DOUBLE: clazz = double.class; break;
            
            case TYPE_BIGINT:
               // Example: the first TYPE_BIGINT call finds the field null, loads
               // java.math.BigInteger and stores it, and every later call returns the stored
               // Class.
               clazz = ClassLiteralCache.classBigInteger == null ?
                       (ClassLiteralCache.classBigInteger = ClassLiteralCache.classFor("java.math.BigInteger")) :
                        ClassLiteralCache.classBigInteger;
               break;
            case TYPE_BIGDECIMAL:
               clazz = ClassLiteralCache.classBigDecimal == null ?
                       (ClassLiteralCache.classBigDecimal = ClassLiteralCache.classFor("java.math.BigDecimal")) :
                        ClassLiteralCache.classBigDecimal;
                  break;
            case TYPE_STRING:
               clazz = ClassLiteralCache.classString == null ?
                       (ClassLiteralCache.classString = ClassLiteralCache.classFor("java.lang.String")) :
                        ClassLiteralCache.classString;
               break;
            case TYPE_DATE:
               clazz = ClassLiteralCache.classDate == null ?
                       (ClassLiteralCache.classDate = ClassLiteralCache.classFor("java.util.Date")) : 
                        ClassLiteralCache.classDate;
               break;
            default: break; // we just don't know the type
         }
         return clazz;
      }

      /**
       * Example: isTypeSupported((byte)8) is false and isTypeSupported(TYPE_DATE) is true.
       */
      public static final boolean isTypeSupported(byte type)
      { return getDefaultClassForType(type) != null; }
   }
}
