/*
 * Produces the clone() method of an enhanced class so that the copy passes through rflxjdoFixClone
 * together with the original. When the class has no clone body, a new one returning
 * rflxjdoFixClone(super.clone(), this) is generated; otherwise each ARETURN of the existing body
 * is preceded by that call. getAccessFlags first runs isThrowing, which searches the superclass
 * chain for the inherited clone() and copies its access flags and whether it declares exceptions.
 * createNewMethod reads the resulting throwing flag, so getAccessFlags must run before
 * createMethod for the throws clause to be added.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;
import com.pridevia.jcredo.enhancer.util.ClassUtils;

import java.lang.reflect.Method;

import org.apache.bcel.Constants;
import org.apache.bcel.Repository;
import org.apache.bcel.classfile.ExceptionTable;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionTargeter;
import org.apache.bcel.generic.Type;

public class CloneEnhancer extends MethodEnhancer {

    private static final Class[]      EMPTY_CLASS_ARRAY       = new Class[0];
    /**
     * Set only by isThrowing; when true, a newly generated clone() declares
     * CloneNotSupportedException.
     */
    private boolean                   throwing                = false;

    /**
     * Starts as protected; isThrowing overwrites it with the flags of the inherited clone() it
     * finds.
     */
    private int                       accessFlags             = Constants.ACC_PROTECTED;

    /**
     * Parameter types of rflxjdoFixClone: the copy and the original object.
     */
    private static final Type[]       rflxjdoFixClone_ARGS = new Type[] {
            Type.OBJECT, Type.OBJECT                         };
    private static final String       SIGNATURE               = Type
                                                                      .getMethodSignature(
                                                                              Type.OBJECT,
                                                                              Type.NO_ARGS);

    public CloneEnhancer() {
        super();
    }

    protected final void createMethod() {
        if (this.il.isEmpty()) {
            createNewMethod();
        }
        else {
            enhanceExistingMethod();
        }
    }

    /**
     * This method searches for the given method using java reflection, first among the public
     * methods and then among the declared methods up the class hierarchy.
     * 
     * @param c
     *            the class to start the search in, this can be <code>null</code>.
     * @param name
     *            the name of the method to search for.
     * @param types
     *            the parameter types of the method to search for.
     * @return the method called <i>name</i> or <code>null</code> if not found.
     */
    private static final Method getMethod(Class c, String name, Class[] types) {
        Object result = null;
        try {
            // getMethod only finds public methods, inherited ones included, so a protected clone
            // such as Object's is reached only by the declared-method walk below. A null c makes
            // this call throw, which is caught; the loop then never runs, so null is returned.
            result = c.getMethod(name, types);
        }
        catch (Exception e) {
            // nothing to do
        }
        if (result == null) {
            while (result == null && c != null) {
                try {
                    result = c.getDeclaredMethod(name, types);
                }
                catch (Exception e) {
                    // not declared here, continue with the superclass
                }
                c = c.getSuperclass();
            }
        }
        return (Method) result;
    }

    /**
     * Walks from the superclass upward through the BCEL repository until it finds a method named
     * clone with the ()Ljava/lang/Object; descriptor. It then copies that method's access flags
     * and sets throwing if its exception table names any exception.
     */
    private final void isThrowing() {
        String classname = getClassEnhancer().getClassGen().getSuperclassName();
        Method reflectedMethod = null;
        JavaClass jc;
        ExceptionTable exTab;
        while (classname != null) {
            try {
                jc = Repository.lookupClass(classname);
                org.apache.bcel.classfile.Method[] methods = jc.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    org.apache.bcel.classfile.Method m = methods[i];
                    if (m.getName().equals(getMethodName())
                            && m.getSignature().equals(getMethodSignature())) {
                        this.accessFlags = m.getAccessFlags();
                        exTab = m.getExceptionTable();
                        if (exTab != null && exTab.getExceptionNames() != null
                                && exTab.getExceptionNames().length > 0) {
                            this.throwing = true;
                        }
                        return;
                    }
                }
                classname = jc.getSuperclassName();
            }
            catch (ClassNotFoundException e) {
                // class not found in the repository: fall back to reflection
                try {
                    // The class is loaded without initialization through this enhancer's class
                    // loader. Reflection modifiers use the same bit values as class-file access
                    // flags for public, protected, private, final and native.
                    Class c = Class.forName(classname, false, this.getClass()
                            .getClassLoader());
                    reflectedMethod = getMethod(c, "clone",
                            CloneEnhancer.EMPTY_CLASS_ARRAY);
                    if (reflectedMethod != null) {
                        this.accessFlags = reflectedMethod.getModifiers();
                        this.throwing = reflectedMethod.getExceptionTypes().length > 0;
                        classname = reflectedMethod.getDeclaringClass()
                                .getName();
                        return;
                    }
                    throw new InternalError("no clone() method found!");

                }
                catch (Exception ex) {
                    // On failure the flags fall back to public and throwing, and the next pass of
                    // the loop continues from java.lang.Object.
                    this.enhancerFactory.getConfiguration().getLogger()
                            .warning(
                                    "Can not find class " + classname
                                            + "; defaulting clone method!");
                    this.accessFlags = Constants.ACC_PUBLIC;
                    this.throwing = true;
                    classname = ClassUtils.OBJECT_CLASS_NAME;
                }
            }
        }
    }

    /**
     * The generated body pushes this, and super.clone() replaces it with the copy. this is pushed
     * again, rflxjdoFixClone(copy, this) replaces both with its result, and ARETURN hands that
     * back. The static helper is called on the persistence-capable superclass when there is one,
     * else on this class.
     */
    private final void createNewMethod() {
        ClassEnhancer ce = getClassEnhancer();

        String pcClassName = ce.getPersistenceCapableSuperclass();
        if (pcClassName == null) {
            pcClassName = this.className;
        }

        if (throwing) {
            // add exception.
            this.methodGen.addException("java.lang.CloneNotSupportedException");
        }
        // return rflxjdoFixClone(super.clone(), this);

        this.il.append(org.apache.bcel.generic.InstructionConstants.ALOAD_0);
        this.il.append(rif.createInvoke(ce.getClassGen().getSuperclassName(),
                "clone", Type.OBJECT, Type.NO_ARGS, Constants.INVOKESPECIAL));
        this.il.append(org.apache.bcel.generic.InstructionConstants.ALOAD_0);
        this.il.append(rif.createInvoke(pcClassName, "rflxjdoFixClone",
                Type.OBJECT, rflxjdoFixClone_ARGS, Constants.INVOKESTATIC));
        this.il.append(org.apache.bcel.generic.InstructionConstants.ARETURN);

    }

    /**
     * The loop variable stays on the original ARETURN while new instructions go before it, so
     * getNext moves past them and each original ARETURN is handled once. The value on the stack
     * becomes the first argument and this the second, so return copy; becomes return
     * rflxjdoFixClone(copy, this);.
     */
    private final void enhanceExistingMethod() {
        ClassEnhancer ce = getClassEnhancer();
        String pcClassName = ce.getLeastDerivedClassName();
        InstructionTargeter[] targeters;
        if (pcClassName == null) {
            pcClassName = this.className;
        }

        InstructionHandle currentHandle;
        InstructionHandle newHandle;
        for (currentHandle = this.il.getStart(); currentHandle != null; currentHandle = currentHandle
                .getNext()) {
            if (currentHandle.getInstruction().equals(
                    InstructionConstants.ARETURN)) {
                // insert "aload_0; invokestatic rflxjdoFixClone" before each
                // areturn and add the areturn's targeters to the new first
                // instruction.
                targeters = currentHandle.getTargeters();
                newHandle = il.insert(currentHandle,
                        InstructionConstants.ALOAD_0);
                if (targeters != null) {
                    for (int i = 0; i < targeters.length; i++) {
                        newHandle.addTargeter(targeters[i]);
                    }
                }
                il.append(newHandle, rif.createInvoke(pcClassName,
                        "rflxjdoFixClone", Type.OBJECT, rflxjdoFixClone_ARGS,
                        Constants.INVOKESTATIC));
            }
        }
    }

    @Override
    protected final int getAccessFlags() {
        // Abstract and native are cleared because the generated method has a body; Object.clone(),
        // for instance, is native. A newly generated method takes the inherited flags, while an
        // existing body keeps the flags already on its MethodGen.
        isThrowing();
        // clear abstract and native
        this.accessFlags &= ~(Constants.ACC_ABSTRACT | Constants.ACC_NATIVE);
        return this.il.isEmpty() ? this.accessFlags : methodGen.getAccessFlags();
    }

    @Override
    public final String getMethodName() {
        return "clone";
    }

    @Override
    public final String getMethodSignature() {
        return SIGNATURE;
    }
}
