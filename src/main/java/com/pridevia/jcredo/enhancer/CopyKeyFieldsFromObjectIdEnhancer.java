package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.FieldGenOrMethodGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.Type;

/**
 * Sets the key fields to the valued of an identity object.
 * Generates a method equivalent to:
 * <pre>
 * public void jdoCopyKeyFieldsFromObjectId(ObjectIDFieldConsumer fm, Object oid) {
 *   fm.storeIntField(0, ((TestEnhancer$CopyKeyFieldsFromObjectoidPK)oid).key);
 * }
 * </pre>
 */
public class CopyKeyFieldsFromObjectIdEnhancer extends ApplicationIDMethodEnhancer {
    private boolean firstTime = true;
    private static final String METHOD_NAME = "jdoCopyKeyFieldsFromObjectId";
    private static final String METHOD_SIGNATURE =
        Type.getMethodSignature(
            Type.VOID,
            new Type[] { ObjectIDFieldConsumer_TYPE, Type.OBJECT });


    CopyKeyFieldsFromObjectIdEnhancer() {
    }

    /**
     * Appends the store call for one key field. Slot 1 holds fm and slot 2 holds oid, as
     * METHOD_SIGNATURE declares; slot 0 is this. The consumer and the ordinal are pushed before
     * the value so the stack matches the store method's (int, value) arguments.
     */
    protected void handleKeyField(ClassEnhancer.ManagedField field, int fieldOrdinal) {
        Type type = ((FieldGenOrMethodGen) field.fg).getType();
        String methodName =
            MethodEnhancer.makeTypedName(type, "store");

        // The checkcast and getfield both use this class, so the object ID class must declare a
        // field with the same name and type as the key field.
        String oidClassName = getClassEnhancer().getObjectIDClassName();

        //		aload				fm
        il.append(InstructionConstants.ALOAD_1);

        //		push				field ordinal
        il.append(rif.createLd(fieldOrdinal));

        //		aload				oid
        il.append(InstructionConstants.ALOAD_2);
        
                //		checkcast			class $ctpk
        il.append(rif.createCheckCast(oidClassName));

        //		getfield			key (type = I)
        il.append(
            rif.createGetField(
                oidClassName,
                field.mf.getName(),
                type));

        //		invokeinterface		storeIntField (index = 21, i = 2, desc = (II)V)
        il.append(
            rif.createInvoke(
                ObjectIDFieldConsumer_TYPE.getClassName(),
                methodName,
                Type.VOID,
                // storeObjectField takes any reference type other than String as Object.
                new Type[] { Type.INT, methodName.endsWith("ObjectField") ? Type.OBJECT : type },
                Constants.INVOKEINTERFACE));
    }

    protected int getAccessFlags() {
        return Constants.ACC_PUBLIC;
    }

    public final String getMethodName() {
        return METHOD_NAME;
    }

    public String getMethodSignature() {
        return METHOD_SIGNATURE;
    }
}
