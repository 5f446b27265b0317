/*
 * Supplies the per-field case code for jdoCopyField(ThisClass other, int fieldNumber). The
 * FieldwiseMethodEnhancer base is given the local slot of the field number. For each case value it
 * also gets a snippet that copies one managed field from other into this and then jumps to brGoto.
 */
package com.pridevia.jcredo.enhancer;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.FieldGenOrMethodGen;
import org.apache.bcel.generic.GOTO_W;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

public class CopyFieldEnhancer extends FieldwiseMethodEnhancer {

    private static final String METHOD_NAME = "jdoCopyField";

    protected final int getAbsoluteFieldVarIndex() {
        // Slot 0 is this, slot 1 is other, and slot 2 is the int field number.
        return 2;
    }

    protected final InstructionHandle createCaseSniplet(InstructionList caseList,
            int caseValue, GOTO_W brGoto) {
        InstructionHandle retLoad = null;
        ClassEnhancer.ManagedField mf = getClassEnhancer()
                .getManagedField(caseValue);
        String fieldName = mf.mf.getName();
        Type fieldignificantType = ((FieldGenOrMethodGen) mf.fg).getType();

        // This first handle is returned so the case can be targeted. The stack goes this, other,
        // other.field, and PUTFIELD then stores the value into this.field.
        retLoad = il.append(InstructionConstants.ALOAD_0);
        il.append(InstructionConstants.ALOAD_1);

        // this.field = other.field
        il.append(rif.createFieldAccess(className, fieldName,
                fieldignificantType, Constants.GETFIELD));
        il.append(rif.createFieldAccess(className, fieldName,
                fieldignificantType, Constants.PUTFIELD));

        il.append(brGoto);

        return retLoad;

    }

    protected final int getAccessFlags() {
        return Constants.ACC_PROTECTED | Constants.ACC_FINAL;
    }

    public final String getMethodName() {
        return METHOD_NAME;
    }

    public final String getMethodSignature() {
        // The signature is built once on the first call and cached in methodSignature.
        if (methodSignature == null) {
            Type[] tparams = { new ObjectType(getClassEnhancer().getClassName()),
                    Type.INT };
            this.methodSignature = Type.getMethodSignature(Type.VOID, tparams);
        }
        return methodSignature;
    }
}
