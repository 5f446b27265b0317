/*
 * Builds the class's static initializer. It first strips a trailing return from the existing
 * static code, then puts the jdoFieldFlags, jdoInheritedFieldCount and
 * jdoPersistenceCapableSuperclass assignments in front of that code. After the code it appends the
 * remaining jdo and rflxjdo statics, the helper registration, the class resolution call, subclass
 * class loads and a final return. createMethod fixes this order, and the helpers write through rif
 * into the inherited instruction list il. Several helpers also add private static Class cache
 * fields, the serialVersionUID field or a no-arg constructor to the ClassGen held by the class
 * enhancer.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;
import com.pridevia.jcredo.enhancer.util.ClassUtils;
import com.pridevia.jcredo.enhancer.util.PrideviaInstructionFactory;

import java.util.Iterator;
import java.util.Map;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InstructionTargeter;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.TargetLostException;
import org.apache.bcel.generic.Type;

public class ClinitEnhancer extends MethodEnhancer {

    public static final String serialVersionUID_NAME = "serialVersionUID";

    private static Type[] REGISTERCLASS_ARGS = { PrideviaInstructionFactory.CLASS_TYPE, // Class
            PrideviaInstructionFactory.STRING_ARRAY_1, // String[]
            PrideviaInstructionFactory.CLASS_ARRAY_1, // Class[]
            PrideviaInstructionFactory.BYTE_ARRAY_1, // byte[]
            PrideviaInstructionFactory.CLASS_TYPE, // Class
            PrideviaInstructionFactory.PERSISTENCE_CAPABLE_TYPE };

    /**
     * Name and descriptor ()V identify the JVM static initializer.
     */
    private static final String   METHOD_NAME      = "<clinit>";
    private static final String   METHOD_SIGNATURE = Type
                                                           .getMethodSignature(
                                                                   Type.VOID,
                                                                   Type.NO_ARGS);

    ClinitEnhancer() {
        super();
    }

    public static final ClinitEnhancer createInstance() {
        return new ClinitEnhancer();
    }

    @Override
    public final int weakCompareTo(final Object other) {
        // Returns Integer.MAX_VALUE for every argument, without inspecting other.
        return Integer.MAX_VALUE;
    }

    /**
     * Builds the jdoInheritedFieldCount and jdoPersistenceCapableSuperclass assignments in a
     * separate list and splices it into il right after start. For a subclass, the count comes from
     * the superclass's static jdoGetManagedFieldCount() and the superclass Class is loaded, after
     * adding its private static cache field if absent. For the least derived class the count is 0
     * and the superclass is null.
     */
    private final void initPersistenceCapableSuperclass(InstructionHandle start) {
        ClassEnhancer ce = getClassEnhancer();
        InstructionList il = new InstructionList();
        if (!ce.isLeastDerived()) {
            String superclassName = ce.getPersistenceCapableSuperclass();

            il.append(rif.createInvoke(superclassName,
                    "jdoGetManagedFieldCount", Type.INT, Type.NO_ARGS,
                    Constants.INVOKESTATIC));
            il.append(rif.createPutStatic(className,
                    "jdoInheritedFieldCount", Type.INT));

            // private static Class field holding the superclass
            String classFieldName = ClassUtils
                    .createClassFieldName(superclassName);
            if (ce.classGen.containsField(classFieldName) == null) {
                FieldGen fg = new FieldGen(Constants.ACC_PRIVATE | Constants.ACC_STATIC,
                        PrideviaInstructionFactory.CLASS_TYPE, classFieldName,
                        ce.classGen.getConstantPool());
                ce.classGen.addField(fg.getField());
            }
            rif.createLdClass(il, superclassName, true);
        }
        else { // the class is the least derived in hierarchy
            il.append(InstructionConstants.ICONST_0);
            il.append(rif.createPutStatic(className,
                    "jdoInheritedFieldCount", Type.INT));
            il.append(org.apache.bcel.generic.InstructionConstants.ACONST_NULL);
        }
        // Both branches leave exactly one reference on the stack, either the Class or null, which
        // this single putstatic consumes.
        il.append(rif.createPutStatic(className,
                "jdoPersistenceCapableSuperclass", PrideviaInstructionFactory.CLASS_TYPE));

        // createMethod passes the handle returned by initFieldFlags, so these assignments run
        // right after jdoFieldFlags is set.
        if (start == null) {
            start = this.il.getEnd();
        }
        this.il.append(start, il);
    }

    private final void initFieldNames() {
        ClassEnhancer ce = getClassEnhancer();
        // Names come from the keys of ce.fields in map iteration order, and an empty map yields a
        // zero-length array. initFieldTypes walks the values of the same map, so entry i of
        // jdoFieldNames and jdoFieldTypes describes the same field when key and value views
        // iterate alike, as in the standard java.util maps.
        String[] fn = new String[ce.fields.size()];
        fn = (String[]) ce.fields.keySet().toArray(fn);
        rif.createFillArray(il, fn);
        il.append(rif.createPutStatic(className, "jdoFieldNames",
                PrideviaInstructionFactory.STRING_ARRAY_1));
    }

    /**
     * Collects each field's BCEL type and makes sure private static Class fields exist for
     * rflxjdoThisClass and for each reference field type. It then emits code that fills a Class[]
     * from those types and stores it in jdoFieldTypes.
     */
    private final void initFieldTypes() {
        ClassEnhancer ce = getClassEnhancer();
        Map fieldgens = ce.fields;
        Type[] fieldtypes = new Type[fieldgens.size()];
        int counter = 0;
        for (Iterator i = fieldgens.values().iterator(); i.hasNext();) {
            FieldGen fg = (FieldGen) i.next();
            Type somehowLoadedType = fg.getType();
            fieldtypes[counter++] = somehowLoadedType;
        }

        final String nameOfThisClass = "rflxjdoThisClass";
        if (ce.classGen.containsField(nameOfThisClass) == null) {
            FieldGen classFG = new FieldGen(Constants.ACC_PRIVATE | Constants.ACC_STATIC,
                    PrideviaInstructionFactory.CLASS_TYPE, nameOfThisClass,
                    ce.classGen.getConstantPool());
            ce.classGen.addField(classFG.getField());
        }

        for (int i = 0; i < fieldtypes.length; i++) {
            Type type = fieldtypes[i];
            // Primitive types get no cache field, and a field name is only added once, so two
            // fields of the same type share one cache field.
            if (type instanceof ReferenceType) {
                ReferenceType ref = (ReferenceType) type;
                String classFieldName = ClassUtils.createClassFieldName(ref);
                if (ce.classGen.containsField(classFieldName) == null) {
                    FieldGen fg = new FieldGen(Constants.ACC_PRIVATE | Constants.ACC_STATIC,
                            PrideviaInstructionFactory.CLASS_TYPE,
                            classFieldName, ce.classGen.getConstantPool());
                    ce.classGen.addField(fg.getField());
                }
            }
        }

        rif.createFillClassArray(il, fieldtypes, ce);
        il.append(rif.createPutStatic(className, "jdoFieldTypes",
                PrideviaInstructionFactory.CLASS_ARRAY_1));

    }

    /**
     * Builds jdoFieldFlags from the flag of each managed field in index order; for example, three
     * managed fields give a three-byte array. The code is inserted before before, or appended when
     * before is null (empty method). Returns the putstatic handle so later code can be spliced
     * right after it.
     */
    private final InstructionHandle initFieldFlags(InstructionHandle before) {
        ClassEnhancer ce = getClassEnhancer();
        int managedFieldsCount = ce.getManagedFieldsCount();
        byte[] flags = new byte[managedFieldsCount];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = ce.getManagedField(i).flag;
        }
        InstructionList il = new InstructionList();
        rif.createFillByteArray(il, flags);
        InstructionHandle rhandle = il
                .append(rif.createPutStatic(className,
                        "jdoFieldFlags",
                        PrideviaInstructionFactory.BYTE_ARRAY_1));
        if (before != null) {
            this.il.insert(before, il);
        }
        else {
            this.il.append(il);
        }
        return rhandle;
    }

    private final void initSerialVersionUID() {
        ClassEnhancer ce = getClassEnhancer();
        if (ce.classGen.containsField(serialVersionUID_NAME) != null) {
            // serialVersionUID field is already defined
            return;
        }
        // setInitValue gives the field a constant value attribute, so no initializer bytecode is
        // emitted for it.
        FieldGen fg = new FieldGen(Constants.ACC_PRIVATE + Constants.ACC_STATIC + Constants.ACC_FINAL, Type.LONG,
                serialVersionUID_NAME, ce.classGen.getConstantPool());
        fg.setInitValue(calcSerVerGen());
        ce.addFieldGen(fg);
    }

    private final long calcSerVerGen() {
        // fixed value, not computed from the class
        return 123456789L;
    }

    /**
     * For each persistence-capable subclass name, adds a private static Class cache field if
     * missing and emits a class load whose result is popped. With no subclasses, nothing is
     * emitted.
     */
    protected final void initPersistenceCapableSubClasses() {
        ClassEnhancer ce = getClassEnhancer();
        String[] psc = ce.getPersistenceCapableSubclasses();
        for (int i = 0; i < psc.length; i++) {
            String subclassName = psc[i];
            String classFieldName = ClassUtils
                    .createClassFieldName(subclassName);

            if (ce.classGen.containsField(classFieldName) == null) {
                FieldGen cfg = new FieldGen(Constants.ACC_PRIVATE | Constants.ACC_STATIC,
                        PrideviaInstructionFactory.CLASS_TYPE, classFieldName,
                        ce.classGen.getConstantPool());
                ce.classGen.addField(cfg.getField());
            }
            rif.createLdClass(il, subclassName, false);
            // only the cache field is wanted: the Class left on the stack is dropped
            il.append(InstructionConstants.POP);
        }
    }

    private final void glueCode() {
        // Remove the trailing instruction so that further code can be appended
        InstructionHandle ret_handle = il.getEnd();
        // Nothing is removed when il is empty or does not end in RETURN.
        if (ret_handle == null) return;
        if (!ret_handle.getInstruction().equals(InstructionConstants.RETURN)) return;
        // Targeters are captured before the delete so they can be moved to the NOP if the delete
        // throws.
        InstructionTargeter[] targeters = ret_handle.getTargeters();
        try {
            il.delete(ret_handle);
        }
        catch (TargetLostException e) {
            // The return was a jump target. An appended NOP takes its place, and the collected
            // targeters are moved to it.
            InstructionHandle handle = il.append(InstructionConstants.NOP);
            if (targeters != null) {
                for (int i = 0; i < targeters.length; i++) {
                    targeters[i].updateTarget(ret_handle, handle);
                }
            }
        }
    }

    /**
     * When the class has no ()V constructor, adds a protected one that only calls the superclass's
     * no-arg constructor. registerInHelper relies on it to instantiate non-abstract classes.
     */
    private final void initDefaultConstructor() {
        ClassGen cg = this.getClassEnhancer().classGen;
        if (cg.containsMethod("<init>", "()V") != null) {
            return; // default constructor already exists.
        }
        InstructionList il;
        MethodGen mg = new MethodGen(Constants.ACC_PROTECTED, Type.VOID, Type.NO_ARGS, new String[0],
                "<init>", cg.getClassName(), il = new InstructionList(), cg
                        .getConstantPool());
        // invoke super constructor
        il.append(InstructionConstants.ALOAD_0);
        il.append(rif.createInvoke(cg.getSuperclassName(), "<init>", Type.VOID,
                Type.NO_ARGS, Constants.INVOKESPECIAL));
        // return
        il.append(InstructionConstants.RETURN);
        mg.setMaxStack();
        cg.addMethod(mg.getMethod());
    }

    /**
     * glueCode must run first so the trailing return is gone before anything is appended, and
     * RETURN is appended only after every other step. initFieldFlags inserts at the start of the
     * existing code and initPersistenceCapableSuperclass splices right after it, so both run
     * before the class's own static code; everything else runs after it.
     */
    protected final void createMethod() {
        ClassEnhancer ce = getClassEnhancer();

        glueCode();

        InstructionHandle before = initFieldFlags(il.getStart());
        initPersistenceCapableSuperclass(before);

        if (ce.isLeastDerived()) {
            // load the Wrapper class
            rif.createLdClass(il, "com.pridevia.jcredo.wrappers.Wrapper", false);
            il.append(InstructionConstants.POP);
        }
        initDefaultConstructor(); // initializes the default constructor, if
                                  // needed
        // rflxjdoThisClass = MyClass.class
        rif.createLdClass(il, className, true, "rflxjdoThisClass");
        il.append(InstructionConstants.POP);
        initFieldNames();
        initFieldTypes();
        initSerialVersionUID();

        registerInHelper();

        this.resolvePCClasses();

        initPersistenceCapableSubClasses();

        il.append(org.apache.bcel.generic.InstructionConstants.RETURN);
    }

    /**
     * Calls the generated rflxjdoDoResolveClasses() from the static initializer.
     */
    private final void resolvePCClasses() {
        il.append(rif.createInvoke(className, "rflxjdoDoResolveClasses",
                Type.VOID, Type.NO_ARGS, Constants.INVOKESTATIC));
    }

    /**
     * Pushes the argument for the static rflxjdoRegisterInHelper call. An abstract class, which
     * cannot be instantiated, passes null. Otherwise NEW, DUP and INVOKESPECIAL of the no-arg
     * constructor leave one initialized instance on the stack.
     */
    private final void registerInHelper() {
        ClassEnhancer ce = getClassEnhancer();
        boolean isAbstract = (ce.classGen.getAccessFlags() & Constants.ACC_ABSTRACT) != 0;
        if (isAbstract) {
            // call rflxjdoRegisterInHelper(null)
            il.append(InstructionConstants.ACONST_NULL);
        }
        else {
            // call rflxjdoRegisterInHelper(new <classname>())
            il.append(rif.createNew(ce.getClassType()));
            il.append(InstructionConstants.DUP);
            il.append(rif.createInvoke(className, "<init>", Type.VOID, Type.NO_ARGS,
                    Constants.INVOKESPECIAL));
        }
        il.append(rif.createInvoke(className, "rflxjdoRegisterInHelper",
                Type.VOID, new Type[] { PrideviaInstructionFactory.PERSISTENCE_CAPABLE_TYPE },
                Constants.INVOKESTATIC));
    }

    public final String getMethodName() {
        return METHOD_NAME;
    }

    public final String getMethodSignature() {
        return METHOD_SIGNATURE;
    }

    @Override
    protected final int getAccessFlags() {
        // The static initializer carries only the static bit, with no visibility bits.
        return Constants.ACC_STATIC;
    }
}
