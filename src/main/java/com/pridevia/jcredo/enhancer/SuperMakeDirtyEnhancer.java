/*
 * Produces a private one-argument method for detachable classes only; createMethod appends its
 * bytecode to the inherited instruction list il through the instruction factory rif.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.Type;

/**
 * Generates rflxjdoSuperMakeDirty(String), which rflxjdoMakeDirty$ calls for a field name that is
 * not one of the class's own: a subclass hands the name to its persistence capable superclass's
 * rflxjdoMakeDirty$, the least-derived class ignores it. The method is private, so that each class
 * of the hierarchy calls its own. Classes that are not detachable lose both methods.
 */
public class SuperMakeDirtyEnhancer extends MethodEnhancer {

    private static final String METHOD_SIGNATURE = Type.getMethodSignature(Type.VOID, new Type[] { Type.STRING });

    SuperMakeDirtyEnhancer() {
    }

    protected final boolean needGenerate() {
        return getClassEnhancer().isDetachable();
    }

    protected final void createMethod() {
        final ClassEnhancer ce = getClassEnhancer();
        // In a subclass the body calls rflxjdoMakeDirty$(name) with INVOKESPECIAL on the
        // persistence capable superclass, so that class's own version runs rather than an
        // override; the least-derived class gets only RETURN.
        if (!ce.isLeastDerived()) {
            il.append(InstructionConstants.ALOAD_0);
            il.append(InstructionConstants.ALOAD_1);
            il.append(rif.createInvoke(ce.getPersistenceCapableSuperclass(), "rflxjdoMakeDirty$", Type.VOID, new Type[] { Type.STRING },
                    Constants.INVOKESPECIAL));
        }
        il.append(InstructionConstants.RETURN);
    }

    protected final int getAccessFlags() {
        return Constants.ACC_PRIVATE;
    }

    public final String getMethodName() {
        return "rflxjdoSuperMakeDirty";
    }

    /**
     * The same as rflxjdoMakeDirty$'s; needs no owner.
     */
    public final String getMethodSignature() {
        return METHOD_SIGNATURE;
    }
}
