/*
 * Makes serialization of an enhanced class run jdoPreSerialize first. needGenerate checks whether
 * il already holds an existing writeObject body. createMethod either puts the call in front of
 * that method's current code or builds a whole body in il. getAccessFlags keeps the existing
 * method's flags or makes the generated one private.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;

import org.apache.bcel.Constants;
import org.apache.bcel.Repository;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

/**
 * Makes a serializable class call jdoPreSerialize() before it is written. An existing
 * writeObject(ObjectOutputStream) gets the call in front of its code; otherwise one is generated:
 * <pre>
 * private void writeObject(ObjectOutputStream out) throws IOException {
 *   jdoPreSerialize();
 *   out.defaultWriteObject();
 * }
 * </pre>
 */
public class WriteObjectEnhancer extends MethodEnhancer {

    private static final ObjectType OUTPUT_STREAM_TYPE = new ObjectType("java.io.ObjectOutputStream");

    private static final String METHOD_SIGNATURE = Type.getMethodSignature(Type.VOID, new Type[] { OUTPUT_STREAM_TYPE });

    WriteObjectEnhancer() {
    }

    /**
     * True for an existing writeObject, and for a class that is Serializable or is made so as a
     * detachable least-derived class.
     */
    protected final boolean needGenerate() {
        // A non-empty il means the class already declares writeObject; a class that cannot be
        // found is treated as not serializable.
        if (!this.il.isEmpty() || getClassEnhancer().isDetachableAndLeastDerived())
            return true;
        try {
            return Repository.implementationOf(this.className, "java.io.Serializable");
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    protected final void createMethod() {
        final InstructionList preSerialize = new InstructionList();
        preSerialize.append(InstructionConstants.ALOAD_0);
        // The call is virtual on this class, so an override of jdoPreSerialize is the one that
        // runs.
        preSerialize.append(rif.createInvoke(this.className, "jdoPreSerialize", Type.VOID, Type.NO_ARGS, Constants.INVOKEVIRTUAL));
        if (!this.il.isEmpty()) {
            // The method as the field access mediation left it, not the copy taken at preload.
            this.methodGen = new MethodGen(getClassGen().containsMethod(getMethodName(), METHOD_SIGNATURE), this.className,
                    getClassGen().getConstantPool());
            // containsMethod fetches the method with this name and signature from the class being
            // enhanced, and the call is inserted before its first instruction.
            this.methodGen.getInstructionList().insert(preSerialize);
            return;
        }
        this.il.append(preSerialize);
        // Slot 1 holds the ObjectOutputStream parameter, whose defaultWriteObject writes the
        // non-transient fields.
        this.il.append(InstructionConstants.ALOAD_1);
        this.il.append(rif.createInvoke(OUTPUT_STREAM_TYPE.getClassName(), "defaultWriteObject", Type.VOID, Type.NO_ARGS,
                Constants.INVOKEVIRTUAL));
        this.il.append(InstructionConstants.RETURN);
        // defaultWriteObject can throw IOException, so the generated method declares it.
        this.methodGen.addException("java.io.IOException");
    }

    /**
     * An existing method keeps its flags; a generated one is private.
     */
    protected final int getAccessFlags() {
        return this.il.isEmpty() ? Constants.ACC_PRIVATE : this.methodGen.getAccessFlags();
    }

    public final String getMethodName() {
        return "writeObject";
    }

    public final String getMethodSignature() {
        return METHOD_SIGNATURE;
    }
}
