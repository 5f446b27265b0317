package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.FieldGenOrMethodGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

/**
 * Copies the name-th key field to the identity object.
 * Generates a method equivalent to:
 * <pre>
 *  public void jdoCopyKeyFieldsToObjectId(ObjectIDFieldSupplier fm, Object oid) {
 *    ((TestEnhancer$CopyKeyFieldsToObjectidPK)oid).key = fm.fetchIntField(0);
 *  }
 * </pre>
 */
public class CopyKeyFieldsToObjectIdEnhancer extends ApplicationIDMethodEnhancer {
    private boolean firstTime = true;
    /**
     * Every fetch method takes only the int ordinal; just the return type changes with the field
     * type.
     */
    private static final Type[] FETCH_ARG_TYPE = {Type.INT};
    private static final String METHOD_NAME = "jdoCopyKeyFieldsToObjectId";
    private static final String METHOD_SIGNATURE =
        Type.getMethodSignature(Type.VOID,
            new Type[] {ObjectIDFieldSupplier_TYPE, Type.OBJECT});


    CopyKeyFieldsToObjectIdEnhancer() {
    }

    /**
     * The cast oid is pushed first so it stays under the fetched value for putfield. fm and the
     * ordinal follow as the receiver and argument of the fetch call. The fetched value has the
     * field's own type, after a cast for fetchObjectField, so the putfield descriptor matches.
     */
    protected void handleKeyField(ClassEnhancer.ManagedField field, int fieldOrdinal) {
        Type type = ((FieldGenOrMethodGen) field.fg).getType();
        String methodName =
            MethodEnhancer.makeTypedName(type, "fetch");
        String oidClassName = getClassEnhancer().getObjectIDClassName();

        //		aload				oid
        il.append(InstructionConstants.ALOAD_2);

        //		checkcast			class $ctpk
        il.append(rif.createCheckCast(oidClassName));

        //		aload				fm
        il.append(InstructionConstants.ALOAD_1);

        //		push				field ordinal
        il.append(rif.createLd(fieldOrdinal));

        //		invokeinterface		fetchIntField (index = 26, i = 2, desc = (I)I)
        // fetchObjectField returns any reference type other than String as Object, cast back below.
        final boolean asObject = methodName.endsWith("ObjectField");
        il.append(
            rif.createInvoke(
                ObjectIDFieldSupplier_TYPE.getClassName(),
                methodName,
                asObject ? Type.OBJECT : type,
                FETCH_ARG_TYPE,
                Constants.INVOKEINTERFACE));
        if (asObject)
            il.append(((InstructionFactory) rif).createCheckCast((ReferenceType) type));

        //		putfield			key (type=I)
        il.append(
            rif.createPutField(
                oidClassName,
                field.mf.getName(),
                type));
    }

    public final String getMethodName() {
        return METHOD_NAME;
    }

    public String getMethodSignature() {
        return METHOD_SIGNATURE;
    }

    protected final int getAccessFlags() {
        return Constants.ACC_PUBLIC;
    }
}
