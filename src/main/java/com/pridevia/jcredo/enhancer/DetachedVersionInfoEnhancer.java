/*
 * Never generates its method. During deletion it either makes a detachable least-derived class
 * declare Serializable, or strips the detached-version support from other classes. For those other
 * classes, after the inherited deletion, it removes the field named by fieldDetachedVersionInfo
 * and the rflxjdoFieldChanged(int) and rflxjdoGetJDOObjectId$ methods. When the class is not
 * detachable, it also removes rflxjdoMakeDirty$.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;
import com.pridevia.jcredo.enhancer.util.PrideviaInstructionFactory;

import java.io.Externalizable;
import java.io.Serializable;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.Type;

class DetachedVersionInfoEnhancer extends MethodEnhancer {
    /** Field rlfxDetachedVersionInfo$ */
    static final String fieldDetachedVersionInfo =
        "rlfxDetachedVersionInfo$";
    /** Method rflxjdoFieldChanged */
    static final String rflxjdoFieldChanged = "rflxjdoFieldChanged";

    public final String getMethodName() {
        return "rflxjdoGetDetachedVersionInfo";
    }

    protected final int getAccessFlags() {
        return Constants.ACC_PRIVATE;
    }

    public final String getMethodSignature() {
        return Type.getMethodSignature(Type.OBJECT, Type.NO_ARGS);
    }

    /**
     * Always false, and createMethod below is empty, so deleteMethod carries all of this
     * enhancer's effect.
     */
    protected final boolean needGenerate() {
        return false;
    }

    protected final void deleteMethod() {
        ClassEnhancer owner = getClassEnhancer();
        ClassGen clazz = owner.getClassGen();

        // A detachable least-derived class keeps every member. The only change is adding
        // Serializable when containsInterfaces reports the two names as not present, and only the
        // first name is added.
        if (owner.isDetachableAndLeastDerived()) {
            String[] interfaces =
                new String[] { Serializable.class.getName(), Externalizable.class.getName()};
            if (!owner.containsInterfaces(interfaces)) {
                // add interfaces
                clazz.addInterface(interfaces[0]);
    
                return;
            }
    
            return;
        }

        super.deleteMethod();

        // The make-dirty helper is looked up with the signature from SuperMakeDirtyEnhancer, so
        // the two must stay in step.
        if (!owner.isDetachable()) {
            clazz.removeMethod(
                clazz.containsMethod(
                    "rflxjdoMakeDirty$",
                    new SuperMakeDirtyEnhancer().getMethodSignature()));
        }
        clazz.removeField(clazz.containsField(fieldDetachedVersionInfo));
        clazz.removeMethod(
            clazz.containsMethod(
                rflxjdoFieldChanged,
                Type.getMethodSignature(
                    Type.VOID,
                    PrideviaInstructionFactory.INT_METHOD_ARG)));
        clazz.removeMethod(
            clazz.containsMethod(
                "rflxjdoGetJDOObjectId$",
                Type.getMethodSignature(Type.OBJECT, Type.NO_ARGS)));
    }

    protected final void createMethod() {
        // no op
    }

}
