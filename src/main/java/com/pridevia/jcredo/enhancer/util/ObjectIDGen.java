/*
 * Generates, with BCEL, the bytecode of an application-identity object ID class for one persistent
 * class described by a MetaClass. The constructor resolves the ID class name, loads the template
 * class and records the primary-key fields of the persistent class. create() then copies the
 * template, adds public copies of those fields and rewrites toString, the no-argument constructor
 * and the String constructor, and dump() writes the result. toString writes each key field
 * followed by a delimiter, and the String constructor reads the fields back in the same order,
 * because both walk the same unchanged fieldsMap. Whether a field is escaped is decided by
 * toEncode, and both sides use it.
 */
package com.pridevia.jcredo.enhancer.util;

import com.pridevia.jcredo.enhancer.templates.AppIDTemplate;
import com.pridevia.jcredo.enhancer.templates.AppIDTest;
import com.pridevia.jcredo.metadata.MetaAttribute;
import com.pridevia.jcredo.metadata.MetaBase;
import com.pridevia.jcredo.metadata.MetaClass;
import com.pridevia.jcredo.metadata.MetaExtension;
import com.pridevia.jcredo.metadata.MetaField;
import com.pridevia.jcredo.metadata.MetaJDO;
import com.pridevia.jcredo.metadata.MetaPackage;
import com.pridevia.jcredo.metadata.MetaParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.bcel.Constants;
import org.apache.bcel.Repository;
import org.apache.bcel.classfile.AccessFlags;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.FieldOrMethod;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ARETURN;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.FieldGenOrMethodGen;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.LocalVariableInstruction;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

public class ObjectIDGen {
	/**
	 * The class being generated; create() fills it with the template's members before anything
	 * else is added.
	 */
	ClassGen classGen;
	ClassGen template;
	JavaClass declaringClass;
	MetaClass metaClass;
	String className;
	String superClassName = "java.lang.Object";
	/**
	 * Maps each primary-key field name to a FieldGen when the persistent class declares that
	 * field, otherwise to the name itself as a String; every later loop skips the String entries.
	 */
	HashMap fieldsMap = new HashMap();
	/**
	 * Primary-key field name to its MetaField, read by toEncode for the extensions that override
	 * escaping.
	 */
	HashMap metaFields = new HashMap();
	PrideviaInstructionFactory instructionFactory;
	/**
	 * Copied from AppIDTemplate; the instance field delimiter is what createToString writes after
	 * each field.
	 */
	public static char DELIMITER = AppIDTemplate.DELIMITER;
	public static char ESCAPER = AppIDTemplate.ESCAPER;

	private char delimiter = DELIMITER;
	private char escaper = ESCAPER;

	int modifiers;

	// basic types:
	public byte byteField = 1;
	public short shortField = 2;
	public char charField = 'b';
	public boolean booleanField = true;
	public int intField = 3;
	public long longField = 0XfffffffffL;
	public float floatField = 3.4f;
	public double doubleField = 1e99d;
	public String stringField;
	public Date dateField;
	public AppIDTemplate objectField;

	static final String TEMPLATE = "com.pridevia.jcredo.enhancer.templates.AppIDTemplate";
	static final String TO_STRING_SIGNAURE = Type.getMethodSignature(Type.STRING, Type.NO_ARGS);

	/**
	 * Set as the generated class's superclass in create(), replacing superClassName given to the
	 * ClassGen constructor; the rebuilt constructors call this class's no-argument constructor.
	 */
	private String superclassName = "com.pridevia.jcredo.enhancer.templates.AppIDTest";
	private final static Type[] SUBSTRING_ARGS = new Type[] { Type.INT, Type.INT };
	private final static Type[] SLICE_ARGS = new Type[] { Type.STRING, Type.INT };
	private final static ObjectType DATE_TYPE = new ObjectType("java.util.Date");

	/**
	 * Object types whose field values toString writes and the String constructor reads back
	 * without escaping (see toEncode).
	 */
	static HashSet supportedTypes = new HashSet();
	static {
		supportedTypes.add("java.lang.Number");
		supportedTypes.add("java.lang.Boolean");
		supportedTypes.add("java.lang.Byte");
		supportedTypes.add("java.lang.Short");
		supportedTypes.add("java.lang.Integer");
		supportedTypes.add("java.lang.Long");
		supportedTypes.add("java.lang.Float");
		supportedTypes.add("java.lang.Double");
		supportedTypes.add("java.math.BigDecimal");
		supportedTypes.add("java.math.BigInteger");
		supportedTypes.add("java.util.Date");
	}

	/**
	 * Throws IllegalArgumentException unless the class uses application identity, and
	 * ClassNotFoundException when the template or the persistent class cannot be loaded through
	 * the BCEL Repository. Order matters: className must be known before the ClassGen is built,
	 * and classGen must exist before initDeclaringClass, whose FieldGens use its constant pool.
	 */
	public ObjectIDGen(final MetaClass metaClass) throws ClassNotFoundException {
		this.metaClass = metaClass;

		if (metaClass.getAttribute(MetaAttribute.ATTR_CLASS_IDENTITY_TYPE) != MetaClass.IDENTITY_TYPE_APPLICATION) {
			throw new IllegalArgumentException();
		}
		initClassName();
		JavaClass jc = Repository.lookupClass(TEMPLATE);
		this.template = new ClassGen(jc);
		initModifiers();
		this.classGen = new ClassGen(className, superClassName, "", modifiers, ClassUtils.EMPTY_STRING_ARRAY);
		initDeclaringClass();
		instructionFactory = new PrideviaInstructionFactory(classGen, null);
	}

	/**
	 * The objectid-class attribute is required. A name without a package is placed in the owner's
	 * package, so "Key" in package "a.b" becomes "a.b.Key"; a name with '$' past its first
	 * character is rejected as an inner class.
	 */
	private final void initClassName() {
		Object attribute = metaClass.getAttribute(MetaAttribute.ATTR_CLASS_OBJECTID_CLASS);
		String name = attribute == null ? null : attribute.toString();
		if (name == null) {
			throw new IllegalArgumentException();
		}
		if (name.indexOf('$') > 0) {
			throw new UnsupportedOperationException("Object ID as inner class is not supported");
		}
		if (name.indexOf('.') < 0) {
			name = metaClass.getOwner().getName() + '.' + name;
		}
		this.className = name;
	}

	private final void initModifiers() {
		this.modifiers = Constants.ACC_PUBLIC;
	}

	/**
	 * Two passes: the metadata gives the primary-key names, then only fields that the persistent
	 * class itself declares under those names get a FieldGen, keeping their access flags and type.
	 * A key name with no matching declared field stays a String in fieldsMap and is left out of
	 * the generated class.
	 */
	private final void initDeclaringClass() throws ClassNotFoundException {
		declaringClass = Repository.lookupClass(metaClass.getQualifiedName());
		for (Iterator it = metaClass.getMembersIterator(); it.hasNext();) {
			MetaField metaField = (MetaField) it.next();
			if (metaField.getAttribute(MetaAttribute.ATTR_FIELD_PRIMARY_KEY) == null) {
				continue;
			}
			fieldsMap.put(metaField.getName(), metaField.getName());
			metaFields.put(metaField.getName(), metaField);
		}
		Field[] fields = declaringClass.getFields();
		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i].getName();
			if (fieldsMap.get(fieldName) == null) {
				continue;
			}
			FieldGen fg = new FieldGen(fields[i].getAccessFlags(), Type.getType(fields[i].getSignature()), fieldName, classGen.getConstantPool());
			fieldsMap.put(fieldName, fg);
		}
	}

	/**
	 * The steps depend on order: the superclass must be set before the constructors are rebuilt,
	 * since they invoke the current superclass's no-argument constructor, and the fields must
	 * exist before toString and the String constructor reference them.
	 */
	public final void create() {
		ClassUtils.copyClass(template, classGen, Collections.EMPTY_LIST);
		classGen.setSuperclassName(superclassName);
		createFields();
		createToString();
		createDefaultConstructor();
		createStringConstructor();
	}

	private final void createFields() {
		for (Iterator fit = fieldsMap.values().iterator(); fit.hasNext();) {
			Object o = fit.next();
			if (!(o instanceof FieldGen)) {
				continue;
			}
			FieldGen fg = (FieldGen) o;
			// The copies are always public, whatever access the persistent class gives the field.
			FieldGen copy = new FieldGen(Constants.ACC_PUBLIC, fg.getType(), fg.getName(), classGen.getConstantPool());
			classGen.addField(copy.getField());
			System.out.println("createFields: copy field: " + fg);
		}
	}

	private final void createToString() {
		PrideviaInstructionFactory factory = new PrideviaInstructionFactory(classGen, null);
		// Starts from the template's toString and clears ACC_ABSTRACT; an abstract method has no
		// code, so a fresh instruction list is attached below.
		MethodGen mg = new MethodGen(classGen.containsMethod("toString", TO_STRING_SIGNAURE), className, classGen.getConstantPool());
		mg.setAccessFlags(mg.getAccessFlags() & ~Constants.ACC_ABSTRACT);
		InstructionList il = mg.getInstructionList();
		if (il == null) {
			il = new InstructionList();
			mg.setInstructionList(il);
		}

		boolean firstField = true;

		for (Iterator it = fieldsMap.values().iterator(); it.hasNext();) {
			Object o = it.next();
			if (!(o instanceof FieldGen)) {
				continue;
			}
			FieldGen fg = (FieldGen) o;
			System.out.println("createToString: toString field: " + fg);

			// The StringBuffer is created once, before the first field; every later append works
			// on the buffer left on the stack by the previous step.
			if (firstField) {
				il.append(factory.createNew(Type.STRINGBUFFER));
				il.append(InstructionConstants.DUP);
				il.append(factory.createInvoke("java.lang.StringBuffer", Constants.CONSTRUCTOR_NAME, Type.VOID, Type.NO_ARGS, Constants.INVOKESPECIAL));
				firstField = false;
			}
			Type fieldType = fg.getType();

			// The stack here is the buffer, then the field value after getfield. Each branch
			// leaves only the buffer: appendDate and appendObject take (buffer, value) and return
			// the buffer, while encode turns the value into a String that is then appended.
			il.append(InstructionConstants.ALOAD_0);
			il.append(factory.createFieldAccess(classGen.getClassName(), fg.getName(), fieldType, Constants.GETFIELD));
			if (fieldType.equals(DATE_TYPE)) {
				il.append(factory.createInvoke(classGen.getClassName(), "appendDate", Type.STRINGBUFFER, new Type[] { Type.STRINGBUFFER, DATE_TYPE }, Constants.INVOKESTATIC));
			} else if (fieldType.equals(Type.STRING) && toEncode(fg)) {
				il.append(factory.createInvoke(classGen.getClassName(), "encode", Type.STRING, PrideviaInstructionFactory.OBJECT_METHOD_ARG, Constants.INVOKESTATIC));
				il.append(factory.createAppend(Type.STRING));
			} else if (fieldType instanceof BasicType) {
				il.append(factory.createAppend(fieldType));
			} else {
				il.append(factory.createInvoke(classGen.getClassName(), "appendObject", Type.STRINGBUFFER, new Type[] { Type.STRINGBUFFER, Type.OBJECT }, Constants.INVOKESTATIC));
			}
			// The delimiter follows every field, the last one included; an int 12 and a String
			// "ab" give 12, delimiter, the encoded form of ab, delimiter.
			il.append(factory.createLd(delimiter));
			il.append(factory.createAppend(Type.CHAR));
		}
		il.append(factory.createInvoke("java.lang.StringBuffer", "toString", Type.STRING, Type.NO_ARGS, Constants.INVOKEVIRTUAL));
		il.append(new ARETURN());

		// Max locals and stack are recomputed because the instruction list was built or extended
		// here.
		mg.setMaxLocals();
		mg.setMaxStack();
		System.out.println(il);
		ClassUtils.setMethod(classGen, mg.getMethod());
	}

	/**
	 * Replaces the template's no-argument constructor body with only a call to the superclass's
	 * no-argument constructor, so no field is initialized.
	 */
	private final void createDefaultConstructor() {
		Method oldDefaultConstructor = classGen.containsMethod(Constants.CONSTRUCTOR_NAME, Type.getMethodSignature(Type.VOID, Type.NO_ARGS));
		MethodGen mg = new MethodGen(oldDefaultConstructor, classGen.getClassName(), classGen.getConstantPool());
		InstructionList il = new InstructionList();
		mg.setInstructionList(il);
		il.append(InstructionConstants.ALOAD_0);
		il.append(instructionFactory.createInvoke(classGen.getSuperclassName(), Constants.CONSTRUCTOR_NAME, Type.VOID, Type.NO_ARGS, Constants.INVOKESPECIAL));
		il.append(InstructionConstants.RETURN);
		mg.setMaxLocals();
		mg.setMaxStack();

		// The old Method is matched by identity and the new one is written into its slot, so the
		// order of methods in the class is kept.
		Method[] methods = classGen.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i] == oldDefaultConstructor) {
				classGen.setMethodAt(mg.getMethod(), i);
			}
		}
	}

	/**
	 * Rebuilds the template's String constructor so it parses what toString produces. The input
	 * is the constructor's argument, local 1. Each field
	 * does newDelimIndex = getNext*Slice(source, lastDelimIndex), then field =
	 * parse(source.substring(lastDelimIndex, newDelimIndex)), then lastDelimIndex = newDelimIndex
	 * + 1. For example, "12;ab;" yields "12" (0..2), then "ab" (3..5).
	 */
	private final void createStringConstructor() {
		// Works on the template's (String) constructor, so local 1 already holds the source
		// string.
		Method oldStringConstructor = classGen.containsMethod(Constants.CONSTRUCTOR_NAME, Type.getMethodSignature(Type.VOID, new Type[] { Type.STRING }));
		MethodGen mg = new MethodGen(oldStringConstructor, classGen.getClassName(), classGen.getConstantPool());
		InstructionList il = new InstructionList();
		mg.setInstructionList(il);
		il.append(InstructionConstants.ALOAD_0);
		il.append(instructionFactory.createInvoke(classGen.getSuperclassName(), Constants.CONSTRUCTOR_NAME, Type.VOID, Type.NO_ARGS, Constants.INVOKESPECIAL));
		// Both int locals are added after this and the String argument; the loop below then finds
		// the argument's LocalVariableGen by its index 1.
		LocalVariableGen lastDelimIndex = mg.addLocalVariable("lastDelimIndex", Type.INT, il.getStart(), il.getEnd());
		LocalVariableGen newDelimIndex = mg.addLocalVariable("newDelimIndex", Type.INT, il.getStart(), il.getEnd());
		LocalVariableGen source = null;

		LocalVariableGen[] lgs = mg.getLocalVariables();
		for (int i = 0; i < lgs.length; i++) {
			if (lgs[i].getIndex() == 1) {
				source = lgs[i];
				break;
			}
		}
		// These loads and stores are built once and appended again for each field.
		LocalVariableInstruction lastDelimIndexStore = (LocalVariableInstruction) InstructionFactory.createStore(Type.INT, lastDelimIndex.getIndex());
		LocalVariableInstruction newDelimIndexStore = (LocalVariableInstruction) InstructionFactory.createStore(Type.INT, newDelimIndex.getIndex());

		LocalVariableInstruction lastDelimIndexLoad = (LocalVariableInstruction) InstructionFactory.createLoad(Type.INT, lastDelimIndex.getIndex());
		LocalVariableInstruction newDelimIndexLoad = (LocalVariableInstruction) InstructionFactory.createLoad(Type.INT, newDelimIndex.getIndex());
		LocalVariableInstruction sourceLoad = (LocalVariableInstruction) InstructionFactory.createLoad(Type.STRING, source.getIndex());

		InvokeInstruction getNextEncodedSliceInvoke = instructionFactory.createInvoke(classGen.getClassName(), "getNextEncodedSlice", Type.INT, SLICE_ARGS, Constants.INVOKESTATIC);
		InvokeInstruction getNextSimpleSliceInvoke = instructionFactory.createInvoke(classGen.getClassName(), "getNextSimpleSlice", Type.INT, SLICE_ARGS, Constants.INVOKESTATIC);
		// Caches the parse call for each primitive type, indexed by BCEL's type code, so each is
		// created at most once per constructor.
		Instruction[] instructions = new Instruction[Constants.TYPE_NAMES.length];
		InvokeInstruction substring = instructionFactory.createInvoke("java.lang.String", "substring", Type.STRING, SUBSTRING_ARGS, Constants.INVOKEVIRTUAL);
		// lastDelimIndex = 0: the first field starts at the beginning of the string.
		il.append(InstructionConstants.ICONST_0);
		il.append(lastDelimIndexStore);
		for (Iterator fit = fieldsMap.values().iterator(); fit.hasNext();) {
			Object o = fit.next();
			if (!(o instanceof FieldGen)) {
				continue;
			}
			FieldGen fg = (FieldGen) o;
			il.append(sourceLoad);
			il.append(lastDelimIndexLoad);
			// The same toEncode test as in toString picks the helper that finds the end of the
			// field, so encoded and plain fields are scanned the way they were written.
			if (!toEncode(fg)) {
				il.append(getNextSimpleSliceInvoke);
			} else {
				il.append(getNextEncodedSliceInvoke);
			}
			il.append(newDelimIndexStore);

			// Pushes this for the putfield at the end of the field's sequence.
			il.append(InstructionConstants.ALOAD_0);
			Type fieldType = fg.getType();

			// Types other than String and Date are built through their String constructor. NEW and DUP
			// must come before the substring so the stack reads this, obj, obj, str; invokespecial
			// then leaves this, obj for putfield.
			if (fieldType instanceof ObjectType && !fieldType.equals(Type.STRING)) {
				ObjectType objType = (ObjectType) fieldType;
				if (!objType.equals(DATE_TYPE)) {
					il.append(instructionFactory.createNew(objType.getClassName()));
					il.append(InstructionConstants.DUP);
				}
			}
			il.append(sourceLoad);
			il.append(lastDelimIndexLoad);
			il.append(newDelimIndexLoad);
			// Pushes source.substring(lastDelimIndex, newDelimIndex), the field's text without its
			// delimiter.
			il.append(substring);
			// An encoded slice is decoded back to the value toString appended.
			if (toEncode(fg)) {
				il.append(instructionFactory.createInvoke(classGen.getClassName(), "decode", Type.STRING, PrideviaInstructionFactory.STRING_METHOD_ARG, Constants.INVOKESTATIC));
			}
			if (fieldType.equals(Type.STRING)) {
				il.append(instructionFactory.createPutField(classGen.getClassName(), fg.getName(), Type.STRING));
			} else if (fg.getType() instanceof BasicType) {
				byte type = fieldType.getType();
				if (instructions[type] == null) {
					if (fieldType.equals(Type.INT)) {
						instructions[type] = instructionFactory.createInvoke("java.lang.Integer", "parseInt", fieldType, PrideviaInstructionFactory.STRING_METHOD_ARG,
								Constants.INVOKESTATIC);
					} else if (fieldType.equals(Type.CHAR)) {
						instructions[type] = instructionFactory.createInvoke("java.lang.String", "charAt", fieldType, PrideviaInstructionFactory.INT_METHOD_ARG, Constants.INVOKEVIRTUAL);
					} else if (fieldType.equals(Type.BOOLEAN)) {
						// parseBoolean is invoked as a static of the generated class, so it must
						// be present in the copied template members or a superclass.
						instructions[type] = instructionFactory.createInvoke(classGen.getClassName(), "parseBoolean", fieldType, PrideviaInstructionFactory.STRING_METHOD_ARG,
								Constants.INVOKESTATIC);
					} else {
						// Other primitives use the wrapper's parse method: for long, TYPE_NAMES
						// gives "long", which becomes Long.parseLong(String) returning long.
						String fieldTypeName = Constants.TYPE_NAMES[type];
						String capitalizedFieldTypeName = Character.toUpperCase(fieldTypeName.charAt(0)) + fieldTypeName.substring(1);
						instructions[type] = instructionFactory.createInvoke("java.lang." + capitalizedFieldTypeName, "parse" + capitalizedFieldTypeName, fieldType,
								PrideviaInstructionFactory.STRING_METHOD_ARG, Constants.INVOKESTATIC);
					}
				}
				// charAt needs an int index after the string; index 0 reads the slice's first
				// character.
				if (fieldType == Type.CHAR) {
					il.append(InstructionConstants.ICONST_0);
				}
				il.append(instructions[type]);
				il.append(instructionFactory.createPutField(classGen.getClassName(), fg.getName(), fieldType));
			} else if (fieldType.equals(DATE_TYPE)) {
				// Dates are read by the generated class's static parseDate, which takes the
				// slice's text.
				il.append(instructionFactory.createInvoke(classGen.getClassName(), "parseDate", DATE_TYPE, PrideviaInstructionFactory.STRING_METHOD_ARG, Constants.INVOKESTATIC));
				il.append(instructionFactory.createPutField(classGen.getClassName(), fg.getName(), fieldType));
			} else {
				// Completes the NEW and DUP pushed before the substring by invoking the type's
				// (String) constructor; putfield then stores the new object.
				il.append(instructionFactory.createInvoke(((ObjectType) fieldType).getClassName(), Constants.CONSTRUCTOR_NAME, Type.VOID, PrideviaInstructionFactory.STRING_METHOD_ARG,
						Constants.INVOKESPECIAL));
				il.append(instructionFactory.createPutField(classGen.getClassName(), fg.getName(), fieldType));
			}
			// newDelimIndex + 1 skips the delimiter, so the next field starts just after it, e.g.
			// at 3 after a delimiter at 2.
			il.append(new IINC(newDelimIndex.getIndex(), 1));
			il.append(newDelimIndexLoad);
			il.append(lastDelimIndexStore);
		}

		il.append(InstructionConstants.RETURN);
		mg.setMaxLocals();
		mg.setMaxStack();

		// As with the no-argument constructor, the rebuilt method takes the old one's slot.
		Method[] methods = classGen.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i] == oldStringConstructor) {
				classGen.setMethodAt(mg.getMethod(), i);
			}
		}
	}

	public final void dump() throws IOException {
		String fileName = getOutFileName();
		classGen.getJavaClass().dump(fileName);
	}

	/**
	 * The path is relative to the working directory: "a.b.Key" gives "classes/a/b/Key.class".
	 */
	public final String getOutFileName() {
		return "classes/" + classGen.getClassName().replace('.', '/') + ".class";
	}

	final boolean isSupportedType(ObjectType objType) {
		return supportedTypes.contains(objType.getClassName());
	}

	/**
	 * Primitives and supportedTypes are not escaped, while every other type (String included) is.
	 * The first pridevia "no-escaping" extension of true or false overrides this. metaFields holds
	 * every name that has a FieldGen, since both maps are filled from the same primary-key fields.
	 */
	final boolean toEncode(final FieldGen fieldGen) {
		MetaField metaField = (MetaField) metaFields.get(fieldGen.getName());

		Type type = fieldGen.getType();
		boolean result;
		// Array types are neither BasicType nor ObjectType, so they reach the last branch and are
		// escaped.
		if (type instanceof BasicType) {
			result = false;
		} else if (type instanceof ObjectType) {
			result = !isSupportedType((ObjectType) type);
		} else {
			result = true;
		}
		for (Iterator it = metaField.getExtensionsIterator(); it.hasNext();) {
			MetaExtension ext = (MetaExtension) it.next();

			if (ext.matches("pridevia", "no-escaping", "true")) {
				result = false;
				break;
			}
			if (ext.matches("pridevia", "no-escaping", "false")) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Generates and dumps an ID class for every metaclass in a metadata file read from the working
	 * directory. It then round-trips one named test class: its toString result is passed to its
	 * String constructor, and the copy is printed and compared with equals, followed by the
	 * elapsed milliseconds. An exception stops the generation loop and is printed, after which the
	 * round trip is still attempted.
	 */
	public static final void main(String[] args) {
		MetaPackage mp = null;
		ArrayList classesList = new ArrayList();
		try {
			MetaParser mps = new MetaParser(new File("cheffotest.xml"));
			MetaJDO mj = new MetaJDO(mps.parse());
			for (Iterator it = mj.getMembersIterator(); it.hasNext();) {
				mp = (MetaPackage) it.next();
				for (Iterator mci = mp.getMetaClassIterator(); mci.hasNext();) {
					MetaClass metaClass = (MetaClass) mci.next();
					ObjectIDGen objectIDGen = new ObjectIDGen(metaClass);
					objectIDGen.create();
					objectIDGen.dump();
					// Keeps the class file path relative to the classes/ directory.
					String fileName = objectIDGen.getOutFileName().substring("classes/".length());
					classesList.add(fileName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		System.out.println();
		try {
			Class clazz = Class.forName("com.pridevia.jcredo.enhancer.test.genclass");
			long t = System.currentTimeMillis();
			// stringClass is looked up once and cached in the static field.
			Constructor constructor = clazz.getConstructor(new Class[] { stringClass == null ? (stringClass = ObjectIDGen.classForName("java.lang.String")) : stringClass });
			Object[] params = new Object[1];
			AppIDTest test = (AppIDTest) clazz.newInstance();
			for (int i = 0; i < 1; i++) {
				params[0] = test.toString();
				System.out.println(params[0]);
				AppIDTest copy = (AppIDTest) constructor.newInstance(params);
				System.out.println(copy);
				System.out.println(copy.equals(test));
			}
			System.out.println(System.currentTimeMillis() - t);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can be used
	 * inside an expression.
	 */
	final static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class stringClass;
}
