/*
 * Generates the single-field-identity variant of the key copy. It is a protected method taking
 * only the identity object. For each key field it casts that object to the identity class and
 * copies its same-named field straight into this instance. The method name comes from the parent,
 * where getMethodName is final. Only the signature, the access flags and the per-field bytecode
 * differ.
 */
package com.pridevia.jcredo.enhancer;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.FieldGenOrMethodGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.Type;

/**
 * The SingleFieldIdentity version of copyKeyFieldsFromObjectIdEnhancer.
 * The generated jdo<name>PK.copyKeyFieldsFromObjectId() method.
 * 
 * Generates a method which is equivalent to:
 * 
 * <pre>
 * void copyKeyFieldsFromObjectId(Object oid) {
 *   key = ((SingleFieldIdentity)oid).key;
 * }
 * </pre>
 */
public class CopyKeyFieldsFromObjectIdSimpleEnhancer extends CopyKeyFieldsFromObjectIdEnhancer {
    private static final String METHOD_SIGNATURE =
        Type.getMethodSignature(Type.VOID, new Type[] { Type.OBJECT });


    CopyKeyFieldsFromObjectIdSimpleEnhancer() {}

    /**
     * this is pushed before the cast oid so that it lies under the fetched value when putfield
     * runs. The oid is in local 1 here because the signature has no consumer argument.
     */
    protected final void handleKeyField(ClassEnhancer.ManagedField field, int fieldOrdinal) {
        Type type = ((FieldGenOrMethodGen) field.fg).getType();
        String oidClassName = getClassEnhancer().getObjectIDClassName();

        //		aload_0
        il.append(InstructionConstants.ALOAD_0);
                //		aload_1
        il.append(InstructionConstants.ALOAD_1);

        //		checkcast
        il.append(rif.createCheckCast(oidClassName));

        //		getfield
        il.append(
            rif.createGetField(
                oidClassName,
                field.mf.getName(),
                type));

        //		putfield
        il.append(
            rif.createPutField(
                className,
                field.mf.getName(),
                type));
    }

    public final String getMethodSignature() {
        return METHOD_SIGNATURE;
    }

    protected final int getAccessFlags() {
        return Constants.ACC_PROTECTED;
    }
}
