/*
 * Extends BCEL's InstructionFactory with helpers that append bytecode for constants, Class
 * objects, prefilled arrays, casts and thrown exceptions to a caller's InstructionList, for the
 * class held by the ClassGen. Most helpers leave exactly one value on the operand stack, so they
 * can be chained. The array fillers call createLd for lengths and indices. createLdClass and
 * createLd(InstructionList, Class) go through createClassLdImpl, which caches each loaded Class in
 * a static field of the generated class. The generated calls to rflx_class$ and rflxjdoGetString
 * target the class name passed to the constructor.
 */
package com.pridevia.jcredo.enhancer.util;

import com.pridevia.jcredo.enhancer.ClassEnhancer;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BIPUSH;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.CHECKCAST;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.IFNONNULL;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.LDC2_W;
import org.apache.bcel.generic.LDC_W;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.SIPUSH;
import org.apache.bcel.generic.Type;

public class PrideviaInstructionFactory extends InstructionFactory {

   /**
    * Indexed by the constant itself, so ICONSTS[3] is ICONST_3; createLd(int) relies on this for
    * values 0 to 5.
    */
   public static final Instruction[] ICONSTS = new Instruction[] {
      InstructionConstants.ICONST_0, InstructionConstants.ICONST_1, 
      InstructionConstants.ICONST_2, InstructionConstants.ICONST_3,
      InstructionConstants.ICONST_4, InstructionConstants.ICONST_5
   };
   
   public static final ObjectType CLASS_TYPE = new ObjectType("java.lang.Class");
   public static final String CLASS_METHOD_NAME = "rflx_class$";
   public static final String CLASS_METHOD_NAME_NO_RESOLVE = "rflx_class_noResolve$";
   public static final String CLASS_FIELD_THIS_CLASS = "rflxjdoThisClass";
   public static final String FIELD_DETACHED_VERSION_INFO = "rlfxDetachedVersionInfo$";
   
   /**
    * Parameter types (String class name, boolean initialize) of the rflx_class$ and
    * rflx_class_noResolve$ helpers that createClassLdImpl invokes.
    */
   public static final Type[] CLASS_METHOD_ARGS = new Type[] {
      Type.STRING, Type.BOOLEAN
   };
   
   public static final Type[] BYTE_METHOD_ARG = new Type[] {
      Type.BYTE
   };
   public static final Type[] SHORT_METHOD_ARG = new Type[] {
      Type.SHORT
   };
   public static final Type[] CHAR_METHOD_ARG = new Type[] {
      Type.CHAR
   };
   public static final Type[] BOOLEAN_METHOD_ARG = new Type[] {
      Type.BOOLEAN
   };
   public static final Type[] INT_METHOD_ARG = new Type[] {
      Type.INT
   };
   public static final Type[] LONG_METHOD_ARG = new Type[] {
      Type.LONG
   };
   public static final Type[] FLOAT_METHOD_ARG = new Type[] {
      Type.FLOAT
   };
   public static final Type[] DOUBLE_METHOD_ARG = new Type[] {
      Type.DOUBLE
   };
   public static final Type[] STRING_METHOD_ARG = new Type[] {
      Type.STRING
   };
   public static final Type[] OBJECT_METHOD_ARG = new Type[] {
      Type.OBJECT
   };

   public static final ObjectType PERSISTENCE_CAPABLE_TYPE = new ObjectType("javax.jdo.spi.PersistenceCapable"); 
      
   public static final ObjectType ILLEGALARGUMENTEXCEPTION_TYPE = new ObjectType("java.lang.IllegalArgumentException");
   
   public static final ArrayType STRING_ARRAY_1 = new ArrayType(Type.STRING, 1);
   public static final ArrayType CLASS_ARRAY_1 = new ArrayType(CLASS_TYPE, 1);
   public static final ArrayType BYTE_ARRAY_1 = new ArrayType(Type.BYTE, 1);
   
   /**
    * Owner class of the generated invokestatic to rflx_class$ and of the rflxjdoGetString call in
    * createThrowException.
    */
   private String pcLeastDerivedClassName;
   
   public PrideviaInstructionFactory(ClassGen cg, String pcLeastDerivedClass) {
      super(cg);
      this.pcLeastDerivedClassName = pcLeastDerivedClass;
   }
   
   /**
    * Chooses the load opcode for a constant pool index i that the caller has already added.
    * One-slot values and strings use the short LDC when i is between 1 and 254, otherwise LDC_W.
    * Long and double always use LDC2_W, and any other reference type raises
    * IllegalArgumentException. The type only selects the opcode, so i must point at a matching
    * entry.
    */
   public final Instruction createLd(Type type, int i) {
      switch (type.getType()) {
      case Constants.T_BOOLEAN:
      case Constants.T_CHAR:
      case Constants.T_BYTE:
      case Constants.T_SHORT:
      case Constants.T_INT:
      case Constants.T_FLOAT:
         if (i < 255 && i > 0) 
            return new LDC(i);
         else
            return new LDC_W(i);
      case Constants.T_LONG:
      case Constants.T_DOUBLE:
         return new LDC2_W(i);
      default:
         if (type.equals(Type.STRING)) {
            if (i < 255 && i > 0) 
               return new LDC(i);
            else
               return new LDC_W(i);            
         }
         throw new IllegalArgumentException("Invalid type: " + type);
      }
   }
   
   /**
    * Adds the string to the class's constant pool and loads it by the returned index.
    */
   public final Instruction createLd(String arg) {
      return createLd(Type.STRING, super.cp.addString(arg));
   }
   
   /**
    * Picks the shortest push: 0..5 use ICONST_n, 6..127 use BIPUSH, 128..32767 use SIPUSH, and
    * larger positive values raise InternalError. Negative values, even -1, go through the constant
    * pool; for example -5 is added with addInteger and loaded by LDC or LDC_W depending on its
    * index.
    */
   public final Instruction createLd(int value) {
      if (value >= 0) {
         if (value < ICONSTS.length)
            return ICONSTS[value];
         else if (value < 128)
            return new BIPUSH((byte)value);
         else if (value < 32768)
            return new SIPUSH((short)value);
         else throw new InternalError();
      }
      int cpIndex = super.cp.addInteger(value);
      if (cpIndex < 255 && cpIndex > 0) 
         return new LDC(cpIndex);
      else
         return new LDC_W(cpIndex);
   }
   
   /**
    * Only primitive classes have a single-instruction form, the wrapper's static TYPE field. For
    * any other class null is returned, and callers fall back to createLd(InstructionList, Class).
    */
   public final Instruction createLd(Class cls) {
      if (cls == byte.class) 
         return createGetStatic("java.lang.Byte", "TYPE", CLASS_TYPE);
      else if (cls == boolean.class)
         return createGetStatic("java.lang.Boolean", "TYPE", CLASS_TYPE);
      else if (cls == short.class)
         return createGetStatic("java.lang.Short", "TYPE", CLASS_TYPE);
      else if (cls == char.class)
         return createGetStatic("java.lang.Character", "TYPE", CLASS_TYPE);
      else if (cls == int.class) 
         return createGetStatic("java.lang.Integer", "TYPE", CLASS_TYPE);
      else if (cls == float.class)
         return createGetStatic("java.lang.Float", "TYPE", CLASS_TYPE);
      else if (cls == long.class)
         return createGetStatic("java.lang.Long", "TYPE", CLASS_TYPE);
      else if (cls == double.class) 
         return createGetStatic("java.lang.Double", "TYPE", CLASS_TYPE);
      return null;
   }
   
   public final void createLdClass(InstructionList il, String className, boolean initialize) {
      createLdClass(il, className, initialize, null);
   }
   
   /**
    * For java. and javax. names the class is resolved in the enhancer's own JVM. Class.forName
    * yields a non-primitive class, so it is loaded through createLd(il, cls), which uses the
    * default cache field and always initializes, ignoring initialize and classFieldName. If the
    * name cannot be found there, or for any other name, the cached-field path runs with the given
    * arguments.
    */
   public final void createLdClass(InstructionList il, String className, boolean initialize, String classFieldName) {
      if (className.startsWith("java.") || className.startsWith("javax.")) {
         try {
            Class cls = Class.forName(className);
            Instruction inst = createLd(cls);
            if (inst != null)
               il.append(inst);
            else createLd(il, cls);
            return;
         } catch (ClassNotFoundException e) {
            // ignore
         }
      }
      createClassLdImpl(il, new ObjectType(className), initialize, true, classFieldName);
   }
   
   private final void createClassLdImpl(InstructionList il, ReferenceType rt, boolean initialize) {
      createClassLdImpl(il, rt, initialize, true);
   }
   
   private final void createClassLdImpl(InstructionList il, ReferenceType rt, boolean initialize, boolean resolve) {
      createClassLdImpl(il, rt, initialize, resolve, null);
   }
   
   /**
    * Emits getstatic cacheField; ifnonnull L; ldc name; push initialize; invokestatic helper;
    * putstatic cacheField; L: getstatic cacheField. The Class ends up on the stack, and the helper
    * is called only while the static field is null. With resolve true the helper is rflx_class$ on
    * the least-derived class; otherwise it is rflx_class_noResolve$ on the class being generated.
    * The cache field is not created here and must exist in that class.
    */
   private final void createClassLdImpl(InstructionList il, ReferenceType rt, boolean initialize, boolean resolve, String classFieldName) {
      if (classFieldName == null)
         classFieldName= ClassUtils.createClassFieldName(rt);
      // Created with no target; the target is set at the end to the final getstatic, so the cached
      // and freshly loaded paths meet there.
      BranchInstruction ifInst = new IFNONNULL(null);
      
      // Check for null field
      il.append(createGetStatic(super.cg.getClassName(), classFieldName, CLASS_TYPE));
      il.append(ifInst);
      
      // Field is null, load class
      String clsNm = rt instanceof ObjectType ? ((ObjectType)rt).getClassName(): 
         ((ArrayType)rt).getSignature().replace('/', '.');
      il.append(createLd(clsNm));
      
      if (initialize)
         il.append(InstructionConstants.ICONST_1);
      else
         il.append(InstructionConstants.ICONST_0);
      
      String classMethodToCall = resolve ? CLASS_METHOD_NAME : CLASS_METHOD_NAME_NO_RESOLVE;
      
      il.append(createInvoke(
            resolve ? pcLeastDerivedClassName : super.cg.getClassName(),
            classMethodToCall, CLASS_TYPE, 
            CLASS_METHOD_ARGS,  
            Constants.INVOKESTATIC));
      
      il.append(createPutStatic(super.cg.getClassName(), classFieldName, CLASS_TYPE));
      
      // End from null check
      ifInst.setTarget(il.append(createGetStatic(super.cg.getClassName(), classFieldName, CLASS_TYPE)));
   }
      
   /**
    * Loads a non-primitive class through the cached-field path with initialize and resolve both
    * true and the default cache field name. For example, String[].class has the name
    * [Ljava.lang.String; and is parsed as the signature [Ljava/lang/String;.
    */
   public final void createLd(InstructionList il, Class cls) {
      if (cls.isArray()) {
         // An array class name is already a signature once dots become slashes
         String arraySig = cls.getName().replace('.', '/');
         createClassLdImpl(il, (ReferenceType)Type.getType(arraySig), 
               true);            
      } else {
         String clsName = cls.getName();         
         createClassLdImpl(il, new ObjectType(clsName), true);         
      }
   }
   
   /**
    * Delegates with the element's basic type and the dimension count; the caller must already have
    * pushed one length per dimension.
    */
   public final Instruction createNewArray(ArrayType arrayType) {
      return super.createNewArray(arrayType.getBasicType(), (short)arrayType.getDimensions());
   }

   /**
    * Pushes size as a constant pool integer rather than through createLd(int), then allocates.
    * Only one length is pushed, so arrayType should be one-dimensional.
    */
   public final void createNewArray(InstructionList il, ArrayType arrayType, int size) {
      il.append( createLd(Type.INT, super.cp.addInteger(size)));
      il.append( createNewArray(arrayType));
   }
   
   /**
    * Dispatches on the runtime component type of arrObj. Component types other than the listed
    * primitives, String and Class append nothing. The String and Class class objects are looked up
    * once and kept in static fields.
    */
   public final void createFillArray(InstructionList il, Object arrObj) {
      Class componentType = arrObj.getClass().getComponentType();
      if (componentType == byte.class) {
         createFillByteArray(il, (byte[])arrObj);
      } else if (componentType == short.class) {
         createFillShortArray(il, (short[])arrObj);
      } else if (componentType == char.class) {
         createFillCharArray(il, (char[])arrObj);
      } else if (componentType == boolean.class) {
         createFillBooleanArray(il, (boolean[])arrObj);
      } else if (componentType == int.class) {
         createFillIntArray(il, (int[])arrObj);
      } else if (componentType == float.class) {
         createFillFloatArray(il, (float[])arrObj);
      } else if (componentType == double.class) {
         createFillDoubleArray(il, (double[])arrObj);
      } else if (componentType == long.class) {
         createFillLongArray(il, (long[])arrObj);
      } else if (componentType == (stringClassCache == null ? (stringClassCache = loadClass("java.lang.String")): stringClassCache)) { 
         createFillStringArray(il, (String[])arrObj); 
      } else if (componentType == (classClassCache == null ? (classClassCache = loadClass("java.lang.Class")): classClassCache)) { 
         createFillClassArray(il, (Class[])arrObj);
      }
   }
   
   /**
    * Like the other fillers, leaves the new array on the stack. It pushes the length and runs
    * newarray, then for each element duplicates the array reference, pushes the index and the
    * value, and stores.
    */
   public final void createFillByteArray(InstructionList il, byte[] arr) {
      il.append(createLd(arr.length));
      il.append(createNewArray(Type.BYTE, (short)1));
      for (int i = 0; i < arr.length; i++) {
         if (i > Short.MAX_VALUE-1) {
            il.append(createLd(i));
            il.append(InstructionConstants.DUP2);
         } else {
            il.append(InstructionConstants.DUP);
            il.append(createLd(i));
         }
         // The byte widens to int, so createLd(int) picks the opcode: 7 becomes BIPUSH 7, while -3
         // is added to the constant pool and loaded with LDC.
         Instruction inst = createLd(arr[i]);
         il.append(inst);
         il.append(InstructionConstants.BASTORE);
         if (i > Short.MAX_VALUE-1) {
            il.append(InstructionConstants.ICONST_1);
            il.append(InstructionConstants.IADD);
         }
      }
   }
   
   public final void createFillShortArray(InstructionList il, short[] arr) {
      throw new UnsupportedOperationException("Not implemented");
   }
   
   public final void createFillCharArray(InstructionList il, char[] arr) {
      throw new UnsupportedOperationException("Not implemented");
   }
   
   public final void createFillBooleanArray(InstructionList il, boolean[] arr) {
      throw new UnsupportedOperationException("Not implemented");
   }
   
   public final void createFillIntArray(InstructionList il, int[] arr) {
      throw new UnsupportedOperationException("Not implemented");
   }
   
   public final void createFillFloatArray(InstructionList il, float[] arr) {
      throw new UnsupportedOperationException("Not implemented");
   }
   
   public final void createFillDoubleArray(InstructionList il, double[] arr) {
      throw new UnsupportedOperationException("Not implemented");
   }
   
   public final void createFillLongArray(InstructionList il, long[] arr) {
      throw new UnsupportedOperationException("Not implemented");
   }
   
   /**
    * Null elements store ACONST_NULL; the others are pooled strings loaded with LDC or LDC_W. The
    * array reference stays on the stack after the loop.
    */
   public final void createFillStringArray(InstructionList il, String[] arr) {
      il.append(createLd(arr.length));
      il.append(createNewArray(Type.STRING, (short)1));
      for (int i = 0; i < arr.length; i++) { 
         il.append(InstructionConstants.DUP);
         il.append(createLd(i));
         Instruction inst = arr[i] == null ? InstructionConstants.ACONST_NULL: createLd(arr[i]);
         il.append(inst);
         il.append(InstructionConstants.AASTORE);
      }
   }
   
   public final void createFillClassArray(InstructionList il, Class[] arr) {
      il.append(createLd(arr.length));
      il.append(createNewArray(new ObjectType("java.lang.Class"), (short)1));
      for (int i = 0; i < arr.length; i++) { 
         il.append(InstructionConstants.DUP);
         il.append(createLd(i));
         // Primitive classes come back as a single getstatic. For other classes createLd returns
         // null and createLd(il, cls) appends the load instead, so either way the Class sits
         // between the index and AASTORE.
         Instruction inst = arr[i] == null ? InstructionConstants.ACONST_NULL: createLd(arr[i]);
         if (arr[i] != null && inst == null)
            createLd(il, arr[i]);
         // Non-primitive classes were already appended by createLd(il, cls)
         if (inst != null)
            il.append(inst);
         il.append(InstructionConstants.AASTORE);
      }
   }
   
   /**
    * Builds a Class[] from BCEL types. Primitive types load the wrapper's TYPE field, and void or
    * any other basic type raises IllegalArgumentException. Reference types go through the
    * cached-field path.
    */
   public final void createFillClassArray(InstructionList il, Type[] arr, ClassEnhancer ef) {
      il.append(createLd(arr.length));
      il.append(createNewArray(new ObjectType("java.lang.Class"), (short)1));
      for (int i = 0; i < arr.length; i++) { 
         il.append(InstructionConstants.DUP);
         il.append(createLd(i));
         Type arrt = arr[i];
         if (arrt instanceof BasicType) {
            if (arrt.equals(Type.BYTE)) {
               il.append(createGetStatic("java.lang.Byte", "TYPE", CLASS_TYPE));
            } else if (arrt.equals(Type.CHAR)) {
               il.append(createGetStatic("java.lang.Character", "TYPE", CLASS_TYPE));
            } else if (arrt.equals(Type.BOOLEAN)) {
               il.append(createGetStatic("java.lang.Boolean", "TYPE", CLASS_TYPE));
            } else if (arrt.equals(Type.SHORT)) {
               il.append(createGetStatic("java.lang.Short", "TYPE", CLASS_TYPE));
            } else if (arrt.equals(Type.INT)) {
               il.append(createGetStatic("java.lang.Integer", "TYPE", CLASS_TYPE));
            } else if (arrt.equals(Type.FLOAT)) {
               il.append(createGetStatic("java.lang.Float", "TYPE", CLASS_TYPE));
            } else if (arrt.equals(Type.LONG)) {
               il.append(createGetStatic("java.lang.Long", "TYPE", CLASS_TYPE));
            } else if (arrt.equals(Type.DOUBLE)) {
               il.append(createGetStatic("java.lang.Double", "TYPE", CLASS_TYPE));
            } else {
               throw new IllegalArgumentException(arrt + "");
            }
         } else {
            // An object type resolves through rflx_class$ only when the enhancer factory has no
            // enhancer for that class name; otherwise rflx_class_noResolve$ of the generated class
            // is used. Array types always resolve.
            boolean resolve = true;
            if (arrt instanceof ObjectType)
               resolve = ef.getEnhancerFactory().getEnhancerByName(((ObjectType)arrt).getClassName()) == null;
            createClassLdImpl(il, (ReferenceType)arrt, true, resolve);
         }
         il.append(InstructionConstants.AASTORE);
      }      
   }
   
   /**
    * Each non-null name is loaded by createLdClass, so java. and javax. names take that method's
    * shortcut; null names store null.
    */
   public final void createFillClassArray(InstructionList il, String[] arr, boolean initialize) {
      il.append(createLd(arr.length));
      il.append(createNewArray(new ObjectType("java.lang.Class"), (short)1));
      for (int i = 0; i < arr.length; i++) { 
         il.append(InstructionConstants.DUP);
         il.append(createLd(i));
         if (arr[i] == null)
            il.append(InstructionConstants.ACONST_NULL);
         else
            createLdClass(il, arr[i], initialize);
         il.append(InstructionConstants.AASTORE);
      }      
   }
   
   public final void createThrowException(InstructionList il, String exceptionClassName, String msgKey) {
      createThrowException(il, new ObjectType(exceptionClassName), msgKey);
   }
   
   /**
    * Emits new T; dup; aload_0; ldc msgKey; invokespecial rflxjdoGetString on the least-derived
    * class; invokespecial T.<init>(String); athrow. Because local 0 is read as the receiver, this
    * must be emitted inside an instance method of a class whose hierarchy declares
    * rflxjdoGetString. The exception type also needs a String constructor.
    */
   public final void createThrowException(InstructionList il, ObjectType type, String msgKey) {
      super.cg.getConstantPool().addClass(type);
      il.append(createNew(type));
      il.append(InstructionConstants.DUP);
      il.append(InstructionConstants.ALOAD_0);
      il.append(createLd(msgKey));
      il.append(createInvoke(this.pcLeastDerivedClassName, "rflxjdoGetString", Type.STRING,
            new Type[] { Type.STRING }, Constants.INVOKESPECIAL));
      il.append(createInvoke(type.getClassName(), "<init>", Type.VOID,
            new Type[] { Type.STRING }, Constants.INVOKESPECIAL));
      il.append(InstructionConstants.ATHROW);
   }
   
   public final Instruction createCheckCast(String className) {
      return createCheckCast(new ObjectType(className));
   }
   
   /**
    * Adds the class to the constant pool and builds CHECKCAST on the returned index.
    */
   public final Instruction createCheckCast(ObjectType type) {
      int index = super.cg.getConstantPool().addClass(type);
      return new CHECKCAST(index);
   }

   /**
    * Turns ClassNotFoundException into NoClassDefFoundError with the same message, so callers such
    * as createFillArray need no checked exception handling.
    */
   static final Class loadClass(String cName) {
      try {
         return Class.forName( cName );
      } catch (ClassNotFoundException x) {
         throw new NoClassDefFoundError(x.getMessage());
      }
   }

   /**
    * Filled on first use by createFillArray and reused afterwards.
    */
   static Class classClassCache;
   static Class stringClassCache;
}
