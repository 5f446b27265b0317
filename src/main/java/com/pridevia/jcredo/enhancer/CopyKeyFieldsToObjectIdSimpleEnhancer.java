/*
 * Generates the single-field-identity variant of copying keys to an identity object. It is a
 * method taking only that object, which casts it to the identity class and writes each key field
 * of this instance into the same-named field there. The name and the public access flags come from
 * the parent, where both getters are final.
 */
package com.pridevia.jcredo.enhancer;

import org.apache.bcel.generic.FieldGenOrMethodGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.Type;

/**
 * The SingleFieldIdentity version of copyKeyFieldsToObjectIdEnhancer.
 * The generated jdo<name>PK.copyKeyFieldsToObjectId() method.
 * 
 * Generates a method which is equivalent to:
 * 
 * <pre>
 * void copyKeyFieldsToObjectId(Object oid) {
 *   ((SingleFieldIdentity)oid).key = key;
 * }
 * </pre>
 */
public class CopyKeyFieldsToObjectIdSimpleEnhancer extends CopyKeyFieldsToObjectIdEnhancer {
    private static final String METHOD_SIGNATURE =
        Type.getMethodSignature(Type.VOID, new Type[] { Type.OBJECT });

    CopyKeyFieldsToObjectIdSimpleEnhancer() {}

    /**
     * The cast oid goes first so it stays under this instance's field value for putfield. The oid
     * is in local 1, as the signature has no supplier argument.
     */
    protected final void handleKeyField(ClassEnhancer.ManagedField field, int fieldOrdinal) {
        Type type = ((FieldGenOrMethodGen) field.fg).getType();
        String oidClassName = getClassEnhancer().getObjectIDClassName();

        //		aload_1
        il.append(InstructionConstants.ALOAD_1);

        //		checkcast
        il.append(rif.createCheckCast(oidClassName));

        //		aload_0
        il.append(InstructionConstants.ALOAD_0);

        //		getfield
        il.append(
            rif.createGetField(
                className,
                field.mf.getName(),
                type));

        //		putfield
        il.append(
            rif.createPutField(
                oidClassName,
                field.mf.getName(),
                type));
    }

    public final String getMethodSignature() {
        return METHOD_SIGNATURE;
    }
}
