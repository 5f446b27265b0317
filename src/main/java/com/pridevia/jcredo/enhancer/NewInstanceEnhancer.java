package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;
import com.pridevia.jcredo.enhancer.util.ClassUtils;
import com.pridevia.jcredo.enhancer.util.PrideviaInstructionFactory;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.AccessFlags;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.Type;

/**
 * Creates an instance of a persistence capable class and connects it to a StateManager.
 * This method is equivalent to the following one:
 * 
 * <pre>
 * public PersistenceCapable jdoNewInstance(StateManager sm) {
 *   PersistenceCapable pc = new XXXXXX();
 *   pc.jdoStateManager = sm;
 *   pc.jdoFlags = LOAD_REQUIRED;
 * 
 *   return pc;
 * }
 * </pre>
 */
public class NewInstanceEnhancer extends MethodEnhancer {
    private static final String METHOD_NAME = "jdoNewInstance";
    private static final String METHOD_SIGNATURE =
        Type.getMethodSignature(
            PrideviaInstructionFactory.PERSISTENCE_CAPABLE_TYPE,
            new Type[] { ClassUtils.STATE_MANAGER_TYPE });


    NewInstanceEnhancer() {
    }

    /**
     * Slot 1 holds sm and slot 2 holds the new instance. The class needs a no-argument
     * constructor. jdoStateManager and jdoFlags are set through the least-derived class name, and
     * jdoFlags gets the constant 1, written as LOAD_REQUIRED in the outline above.
     */
    protected final void createMethod() {
        ClassEnhancer owner = getClassEnhancer();

        // Abstract classes cannot be instantiated, so the generated body only throws
        // JDOFatalInternalException.
        if (((AccessFlags) owner.getClassGen()).isAbstract()) {
            rif.createThrowException(il,
                "javax.jdo.JDOFatalInternalException",
                "Attempt to create abstract class instance");
        } else {
            // new					xxxxxx
            il.append(rif.createNew(className));

            // dup
            il.append(InstructionConstants.DUP);

            // invokespecial			xxxxxx.<init> (desc = ...)V
            il.append(
                rif.createInvoke(
                    className,
                    "<init>",
                    Type.VOID,
                    Type.NO_ARGS,
                    Constants.INVOKESPECIAL));

            // astore_2
            il.append(InstructionConstants.ASTORE_2);

            // aload_2
            il.append(InstructionConstants.ALOAD_2);

            // aload_1
            il.append(InstructionConstants.ALOAD_1);

            // putfield				xxxxxx.jdoStateManager
            il.append(
                rif.createPutField(
                    owner.getLeastDerivedClassName(),
                    "jdoStateManager",
                    ClassUtils.STATE_MANAGER_TYPE));

            // aload_2
            il.append(InstructionConstants.ALOAD_2);

            // iconst_1
            il.append(InstructionConstants.ICONST_1);

            // putfield				xxxxxx.jdoFlags (desc = B)
            il.append(
                rif.createPutField(
                    owner.getLeastDerivedClassName(),
                    "jdoFlags",
                    Type.BYTE));

            // aload_2
            il.append(InstructionConstants.ALOAD_2);

            // areturn
            il.append(InstructionConstants.ARETURN);
        }
    }

    protected final int getAccessFlags() {
        return Constants.ACC_PUBLIC;
    }

    public final String getMethodName() {
        return METHOD_NAME;
    }

    public final String getMethodSignature() {
        return METHOD_SIGNATURE;
    }
}
