package com.pridevia.jcredo.enhancer.util;

import com.pridevia.jcredo.excp.FatalEnhancerException;
import com.pridevia.util.Equals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.bcel.Const;
import org.apache.bcel.Constants;
import org.apache.bcel.Repository;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantCP;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantMethodref;
import org.apache.bcel.classfile.ConstantNameAndType;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.classfile.StackMap;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.CPInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

public class ClassUtils {
	
    public static final String clinit_NAME = "<clinit>";
    
    /**
     * Default names that copyClass skips: constructors, the class initializer and the class$
     * helper.
     */
    public static final String[] STANDART_METHODS = new String[] {
        "<init>", clinit_NAME, "class$"
    };
    
    /** A static final placeholder for the empty string array. */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    
    /** A static final placeholder for the empty BCEL type array. */
    public static final Type[] EMPTY_TYPE_ARRAY = new Type[0];

    
	public static final ObjectType STATE_MANAGER_TYPE = new ObjectType("javax.jdo.spi.StateManager");
	
	public static final String OBJECT_CLASS_NAME = new Object().getClass().getName();
	
	/**
	 * Arrays.asList is backed by STANDART_METHODS, so changing an element of that array changes
	 * the default exclusion.
	 */
	private static final Collection STANDART_METHODS_COLLECTION = Arrays.asList(STANDART_METHODS);
	
	/**
	 * Avoid this class instance
	 * 
	 */
	private ClassUtils() {
		
	}
	
	/**
	 * Check if <code>jc</code> is a subclass or implementation of <code>superClass</code>
	 * @param jc checked class
	 * @param superClass possible super class or interface
	 * @return true if <code>jc</code> is an instance of <code>superClass</code>
	 */
	public static final boolean isSubclass(final JavaClass jc, final JavaClass superClass) {
		// Turns the checked ClassNotFoundException into FatalEnhancerException so callers need no
		// throws clause.
		try {
			return Repository.instanceOf(jc, superClass);
		} catch (ClassNotFoundException ex) {
			throw new FatalEnhancerException("Class not found", ex);
		}
	}
	
	/**
	 * Print class constant pool into stdout for debug purpose
	 * 
	 * @param classGen class definition
	 */
	public static final void printClass(final ClassGen classGen) {
		Constant[] constants = classGen.getConstantPool().getFinalConstantPool().getConstantPool();
		
		// Entry 0 of a constant pool is unused and prints as null; the catch keeps the dump going
		// when a constant's toString fails.
		for (int i = 0; i < constants.length; i++) {
			try {
				System.out.println("Index " + i + ": " + constants[i]);
				
			} catch (Exception ex) {
				System.out.println("Index " + i + ": "
						+ "oooops: " + constants[i].getClass());
			}
		}
	}
	
	/**
	 * Copy class. All fields and methods will be copied from <code>source</code>
	 * into <code>dest</code>. This method exclude standart constructor, class
	 * constructor and class$() methods  
	 *  
	 * @param source source class
	 * @param dest destination class
	 */
	public static final void copyClass(final ClassGen source, final ClassGen dest) {
		copyClass(source, dest, STANDART_METHODS_COLLECTION);
	}
	
	/**
	 * Copy class. All fields and methods will be copied from <code>source</code>
	 * into <code>dest</code>. The <code>excudeNames</code> set contains names of
	 * fields and methods which will not be copied. 
	 * 
	 * @param source source class
	 * @param dest destination class
	 * @param excudeNames set of field or method names of source class which will
	 * not be copied
	 */
	public static final void copyClass(
			final ClassGen source, 
			final ClassGen dest, 
			final Collection excudeNames
			) {
		
		// Every source interface is copied; the empty array excludes nothing.
		copyInterfaces(source, dest, EMPTY_STRING_ARRAY);
		copyFieldsAndMethods(source, dest, excudeNames);
	}
	
	/**
	 * Copy class interfaces. All interfaces will be copied from <code>source</code>
	 * into <code>dest</code>. The <code>excudeNames</code> set contains names of
	 * interfaces which will not be copied. 
	 * 
	 * @param source source class
	 * @param dest destination class
	 * @param excudeNames names of interfaces of source class which will
	 * not be copied
	 */
	public static final void copyInterfaces(
			final ClassGen source,
			final ClassGen dest, 
			final String[] excudeNames
			) {
		final String[] interfaceNames = source.getInterfaceNames();
		
		for (int i = 0; i < interfaceNames.length; i++) {
			final String iName = interfaceNames[i];
			
			int j;
			// A match leaves j below excudeNames.length, which the check after the loop uses to
			// skip the interface.
			for (j = 0; j < excudeNames.length; j++) {
				if(iName.equals(excudeNames[j])) {
					break;
				}
			}
			
			// found in the exclusion list
			if(j != excudeNames.length) {
				continue;
			}
			
			dest.addInterface(iName);
		}
	}
	
	/**
	 * Copy fields and methods. All fields and methods will be copied from 
	 * <code>source</code>
	 * into <code>dest</code>. The <code>excudeNames</code> set contains names of
	 * fields and methods which will not be copied. 
	 * 
	 * @param source source class
	 * @param dest destination class
	 * @param excudeNames set of field or method names of source class which will
	 * not be copied
	 */
	public static final void copyFieldsAndMethods(
			final ClassGen source,
			final ClassGen dest, 
			final Collection excudeNames
			) {
		// create copier
		final Copier copier = new Copier(source, dest);
		
		// get source fields and methods 
		final Field[] fields = source.getFields();
		final Method[] methods = source.getMethods();
		
		// copy fields
		for (int i = 0; i < fields.length; i++) {
			final Field field = fields[i];
			
			// Exclusion is by name only, so it skips every overload of an excluded method and any
			// field with that name.
			if(excudeNames.contains(field.getName())) {
				continue;
			}
			
			copier.copyField(field);
		}
		
		// copy methods
		for (int i = 0; i < methods.length; i++) {
			final Method method = methods[i];
			
			if(excudeNames.contains(method.getName())) {
				continue;
			}
			
			copier.copyMethod(method);
		}
	}
	
	/**
	 * Check if <code>type</code> is the object type of <code>clazz</code> 
	 * @param type checked type
	 * @param clazz some class
	 * @return true if <code>type</code> instance and <code>clazz</code> have
	 * same name
	 */
	public static final boolean isSameType(final Type type, final ClassGen clazz) {
		if(! (type instanceof ObjectType)) {
			return false;
		}
		
		final String className = ((ObjectType)type).getClassName();
		
		return Equals.equals(clazz.getClassName(), className);
	}
	
	/**
	 * Return true if <code>fullClassName</code> is the name of "java.lang.Object"
	 *  
	 * @param fullClassName checked class name
	 * @return true if <code>fullClassName</code> is the name of 
	 * "java.lang.Object"
	 */
	public static final boolean isObjectClass(final String fullClassName) {
		return Equals.equals(OBJECT_CLASS_NAME, fullClassName);
	}
	
	/**
	 * Create new class initializator method and add it into class definition
	 * 
	 * @param classGen class definition 
	 * @return new class initializator method
	 */
	public static final MethodGen createClinit(final ClassGen classGen) {
		// The instruction list starts empty and is filled by the caller.
		final MethodGen clinit = 
			new MethodGen(
				Constants.ACC_PUBLIC | Constants.ACC_STATIC,
		        Type.VOID,
		        Type.NO_ARGS,
		        new String[0], 
		        clinit_NAME,
		        classGen.getClassName(),
		        new InstructionList(),
		        classGen.getConstantPool());
		// Only a snapshot of the current MethodGen is added here, so instructions added to the
		// returned MethodGen later must be stored with setMethod.
		classGen.addMethod(clinit.getMethod());
		
		return clinit;
	}
	
	/**
	 * Replace method with the same method name and signature.
	 * Nothing happens if there is no such method.
	 * 
	 * @param classGen class for modification
	 * @param method updated method 
	 */
	public static final void setMethod(final ClassGen classGen, final Method method) {
		final Method[] methods = classGen.getMethods();
		
		for (int i = 0; i < methods.length; i++) {
			final Method existed = methods[i];
			
			// Only the first method with the same name and signature is replaced; if none matches,
			// the class is left unchanged.
			if(existed.getName().equals(method.getName())
					&&
					existed.getSignature().equals(method.getSignature())) {
				classGen.setMethodAt(method, i);
				
				return;
			}
		}
	}

	/**
	 * BCEL computes no StackMapTable, so the frames of a changed method are stale. A class of
	 * version 50 or later is therefore written as version 49 (Java 5), and every StackMapTable is
	 * dropped: the JVM verifies such a class by type inference, without stack maps. Classes that
	 * need version 51 or later (invokedynamic, static or default interface methods) can not be
	 * enhanced.
	 * 
	 * @param classGen class to be written
	 */
	public static final void removeStackMaps(final ClassGen classGen) {
		if (classGen.getMajor() > Const.MAJOR_1_5) {
			classGen.setMajor(Const.MAJOR_1_5);
			classGen.setMinor(0);
		}
		final Method[] methods = classGen.getMethods();
		for (int i = 0; i < methods.length; i++) {
			final Code code = methods[i].getCode();
			if (code == null) {
				continue;
			}
			final List kept = new ArrayList(Arrays.asList(code.getAttributes()));
			for (int j = kept.size() - 1; j >= 0; j--) {
				if (kept.get(j) instanceof StackMap) {
					kept.remove(j);
				}
			}
			code.setAttributes((Attribute[]) kept.toArray(new Attribute[kept.size()]));
		}
	}

	/**
	 * Create unique name of field which correspond to <code>className</code>
	 * class descriptor.
	 * 
	 * @param className full java class name (simple, inner or canonical)
	 * @return name of field which correspond to <code>className</code>
	 * class descriptor.
	 * 
	 * @see ClassUtils#createClassFieldName(ReferenceType)
	 */
	public static final String createClassFieldName(final String className) {
		// Example: "java.lang.String" gives "rflx_class$java$lang$String", the same name as the
		// ReferenceType overload produces.
		return "rflx_class$" + className.replace('.', '$');
	}

	/**
	 * Create unique name of field which correspond to <code>referenceType</code>
	 * class descriptor. To guarantee uniqueness prefix "rflx_class$" is added
	 * before name of class. or "rflx_array$" if type is array.
	 * For example for type java.lang.String name will be 
	 * "rflx_class$java$lang$String" or for int[][] or 
	 * "[[I" name will be "rflx_array$11I" (look "rflx_array$" specific prefix
	 * for arrays)
	 * 
	 * @param referenceType reference type
	 * @return name of field which correspond to <code>className</code>
	 * class descriptor. 
	 */
	public static final String createClassFieldName(final ReferenceType referenceType) {
		
		if(referenceType instanceof ObjectType) {
			return "rflx_class$" + ((ObjectType)referenceType).getClassName().replace('.', '$');
		}
		
		if(referenceType instanceof ArrayType) {
			final String signature = ((ArrayType)referenceType).getSignature();
			// Example: "[Ljava/lang/String;" gives "rflx_array$1Ljava$lang$String$".
			return "rflx_array$" +
				signature.replace('/', '$')
				.replace(';', '$')
				.replace('[', '1');
		}
		
		throw new InternalError("Unknown type: " + referenceType);
		
	}
	/**
	 * Get quantity of class <code>clazz</code> array dimension
	 * @param clazz type of the class 
	 * @return quantity of dimension
	 */
	public static final int getArrayDimension(final Class clazz) {
		// clazz must be an array type, because the loop calls isArray on its component type.
		int result = 1;
		
		// Example: int[][] has component int[], so result becomes 2; int is not an array, so 2 is
		// returned.
		for (Class type = clazz.getComponentType(); type.isArray(); ++result) {
			type = type.getComponentType();
		}
		
		return result;
	}

	/**
	 * Fix constant pool for copying methods or fields into new class
	 * definition.
	 * 
	 */
	public static class Copier {
		final ClassGen source;
		final ClassGen dest;
		
		final ConstantPoolGen sourceCPG;
		final ConstantPoolGen destCPG;
		
		final String sourceClassName;
		final int sourceClassIndex;
		final int sourceSuperClassIndex;
		
		final ObjectType destObjectType;

		Copier(final ClassGen source, final ClassGen dest) {
			 this.source = source;
			 this.dest = dest;
			 
			 sourceCPG = source.getConstantPool();
			 destCPG = dest.getConstantPool(); 
			 
			 // This is the index of source's own class constant, compared later with the class
			 // index of field and method references.
			 sourceClassIndex = source.getClassNameIndex();
			 // -1 when the superclass is Object, so references to Object members are never
			 // redirected to dest.
			 sourceSuperClassIndex =  isObjectClass(source.getSuperclassName()) 
			 	? -1
			 	: source.getSuperclassNameIndex();
			 
			 sourceClassName = getClassNameForClassIndex(sourceClassIndex);
			 
			 destObjectType = new ObjectType(dest.getClassName());

		}
		
		/**
		 * Return class name for specified classe constant index 
		 * @param classIndex constant pool index of class constant
		 * @return class name for specified constant index
		 */
		private final String getClassNameForClassIndex(final int classIndex) {
			// classIndex must refer to a class constant in the source pool; any other constant
			// fails the cast.
			return ((ConstantUtf8)sourceCPG.getConstant(
					((ConstantClass)sourceCPG.getConstant(classIndex))
						.getNameIndex())).getBytes();
		}
		
		
		/**
		 * Copy constant from source class constant pool to dist class constant
		 * pool. In case of access constants with source class name and service
		 * information about fields and methods from source class its data will 
		 * be converted due mapping them to destination class. This possible for
		 * all field and method including superclass when super class has same
		 * name.
		 * 
		 * @param constant constant of source class constant pool which will be
		 * coppied into dest class constant pool.
		 * 
		 * @return index of copied constant in the dest class constant pool 
		 */
		public final int copyConstant(final Constant constant) {
			/* 
			 * correcting constants can map source class and super class
			 * fields and methods elements onto dest class
			 */
			if(constant instanceof ConstantClass) {
				final ConstantClass constantClass = (ConstantClass)constant;
				final int nameIndex = constantClass.getNameIndex();
				
				if(nameIndex == sourceClassIndex) {
					return dest.getClassNameIndex();
				}
				
				final ConstantUtf8 className = 
					(ConstantUtf8)sourceCPG.getConstant(nameIndex);
				
				if(Equals.equals(sourceClassName, className.getBytes())) {
					return dest.getClassNameIndex();
				}
				
			} else if(constant instanceof ConstantCP) {
				final ConstantCP constantCP = (ConstantCP)constant;
				
				int classIndex = constantCP.getClassIndex();
				
				// References are matched first by index and then by name, because the class can
				// also be reached through another class constant.
				boolean needFix = 
					// same index or superclass index  
					classIndex == sourceClassIndex || classIndex == sourceSuperClassIndex;
				
				if(! needFix) {
					final String classNameForClassIndex = 
						getClassNameForClassIndex(classIndex);
					
					// same class name or superclass name
					needFix = 
						Equals.equals(sourceClassName, classNameForClassIndex) ||
						
						sourceSuperClassIndex >= 0 
						&&
						Equals.equals(
								classNameForClassIndex, 
								getClassNameForClassIndex(sourceSuperClassIndex));
				}
				
				if(needFix) {
					final ConstantNameAndType constantNameAndType = 
						(ConstantNameAndType)sourceCPG.getConstant(
								constantCP.getNameAndTypeIndex());
					
					final String signature = 
						((ConstantUtf8)sourceCPG.getConstant(
								constantNameAndType.getSignatureIndex()))
							.getBytes();
					final String name = 
						((ConstantUtf8)sourceCPG.getConstant(
								constantNameAndType.getNameIndex()))
							.getBytes();
					
					// Type.getReturnType reads the type after the last ')', so for a field
					// descriptor it yields the field's own type.
					Type type = Type.getReturnType(signature);
					boolean needCreateSignature = isSameType(type, source);
						
					if(needCreateSignature ) {
						// A member whose type is the source class gets dest's type, so it stays
						// consistent with the retyped fields and arguments.
						type = destObjectType;
					}
					
					Type[] argumentTypes = null;
					
					if(constant instanceof ConstantMethodref) {
						argumentTypes = Type.getArgumentTypes(signature);
						for (int i = 0; i < argumentTypes.length; i++) {
							if(isSameType(argumentTypes[i], source)) {
								needCreateSignature = true;
								
								argumentTypes[i] = destObjectType; 
							}
						}
					}
					
					final String destSignature;
					
					if(needCreateSignature) {
						if(constant instanceof ConstantMethodref) {
							destSignature = 
								Type.getMethodSignature(type, argumentTypes);
						} else {
							// A field whose type was the source class becomes a field of dest's
							// type.
							destSignature = destObjectType.getSignature();
						}

					} else {
						destSignature = signature;
					}
					
					final int result;
					
					if(constant instanceof ConstantMethodref) {
						// The reference is rebuilt against dest's class name, so a matched
						// superclass member must be present in dest after copying.
						result = destCPG.addMethodref(
								dest.getClassName(), name, destSignature);
					} else {
						result = destCPG.addFieldref(
								dest.getClassName(), name, destSignature);
					}
					
					return result;
				}
			} 
			
			// Any other constant is added to dest's pool and its dest index returned.
			return destCPG.addConstant(constant, sourceCPG);
		}
		
		private final void fixArguments(final MethodGen methodGen) {
			final Type[] argumentTypes = methodGen.getArgumentTypes();
			
			for (int i = 0; i < argumentTypes.length; i++) {
				
				if(!isSameType(argumentTypes[i], source) ) {
					continue;
				}
				
				argumentTypes[i] = destObjectType;		
			}
			
			// The retyped array is written back explicitly so the method descriptor names dest
			// instead of source.
			methodGen.setArgumentTypes(argumentTypes);
			
			if(isSameType(methodGen.getReturnType(), source)) {
				methodGen.setReturnType(destObjectType);
			}
		}
		
		private final void fixLocalVariables(final MethodGen methodGen) {
			final LocalVariableGen[] localVariables = methodGen.getLocalVariables();
			
			for (int i = 0; i < localVariables.length; i++) {
				final LocalVariableGen localVariable = localVariables[i];
				
				if(!isSameType(localVariable.getType(), source) ) {
					continue;
				}
				
				// Locals of the source type, such as this, get dest's type.
				localVariable.setType(destObjectType);
				
				methodGen.addLocalVariable(
						localVariable.getName(), 
						localVariable.getType(), 
						i, 
						localVariable.getStart(), 
						localVariable.getEnd());
			}
		}
		
		public final void copyMethod(final Method method) {
			// MethodGen constructor creates a copy of the given method.    
			final MethodGen methodGen = 
				new MethodGen(method, dest.getClassName(), dest.getConstantPool());
			
			boolean needCopy = true;
			
			// native and abstract methods have no code to fix
			if((methodGen.getAccessFlags() & (Constants.ACC_NATIVE | Constants.ACC_ABSTRACT)) != 0) {
				needCopy = false;
			} else {
				fixArguments(methodGen);
				
				fixLocalVariables(methodGen);
				
				// StackMapTable and LocalVariableTypeTable still hold source pool indices.
				methodGen.removeCodeAttributes();
			}
			
			if(needCopy) {
				final InstructionHandle start = methodGen.getInstructionList().getStart();
				final InstructionHandle end = methodGen.getInstructionList().getEnd();
				
				// Constants are looked up in the source pool, because the indices in the
				// instructions are still source indices.
				final ConstantPoolGen srcCPG = sourceCPG;
				
				
				for (InstructionHandle instructionHandle = start; 
					instructionHandle != end; 
					instructionHandle = instructionHandle.getNext()) {

					final Instruction instruction = instructionHandle.getInstruction();
					
					if(instruction instanceof CPInstruction) {
						final CPInstruction fixInstruction = ((CPInstruction)instruction);
							
						final int index = fixInstruction.getIndex();
						
						fixInstruction.setIndex(
								copyConstant(srcCPG.getConstant(index)));
					} 
				}
			}
			
			// getMethod builds the final Method from the retyped arguments and the rewritten
			// instructions.
			dest.addMethod(methodGen.getMethod());
		}
		
		public final void copyField(final Field field) { 
			final FieldGen fieldGen = 
				new FieldGen(field, source.getConstantPool()).copy(dest.getConstantPool());
			
			if(isSameType(fieldGen.getType(), source)) {
				fieldGen.setType(destObjectType);
			}
			
			dest.addField(fieldGen.getField());
		}
	}

}
