/*
 * Generates public void jdoCopyFields(Object other, int[] fieldNumbers). It is a counted loop that
 * casts other to this class and calls jdoCopyField for each entry of fieldNumbers in order.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.IF_ICMPGE;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

public class CopyFieldsEnhancer extends MethodEnhancer {

    /**
     * Local slot 3 holds the loop counter; slots 0 to 2 are this, other and fieldNumbers.
     */
    final static ISTORE ISTORE_3   = new ISTORE(3);

    final static ILOAD  ILOAD_3    = new ILOAD(3);

    final static IINC   IINC_3_1   = new IINC(3, 1);

    private static final String METHOD_NAME = "jdoCopyFields";
    private static final String METHOD_SIGNATURE = Type.getMethodSignature(
            Type.VOID, new Type[] { Type.OBJECT, new ArrayType(Type.INT, 1) });

    protected final void createMethod() {
        // Both branches are created without a target and patched once the target handles exist:
        // the loop head for the GOTO and the final RETURN for the exit test.
        BranchInstruction ifCmp = new IF_ICMPGE(null);
        BranchInstruction gotoLoopStart = new GOTO(null);
        // for (int i = 0; i < fieldNumbers.length; i++)
        //     jdoCopyField((ThisClass) other, fieldNumbers[i]);
        ClassEnhancer ce = getClassEnhancer();
        // init variable
        il.append(InstructionConstants.ICONST_0); // push 0
        il.append(ISTORE_3); // store 0 to index 3
        // loop start: load i
        gotoLoopStart.setTarget(il.append(ILOAD_3));
        // compare with the array length
        il.append(InstructionConstants.ALOAD_2);
        il.append(InstructionConstants.ARRAYLENGTH);
        // Exits when i >= fieldNumbers.length, so an empty array returns at once. For example, {4,
        // 7} copies field 4, then field 7, then leaves when i reaches 2.
        il.append(ifCmp);
        // copy field
        il.append(InstructionConstants.ALOAD_0);
        il.append(InstructionConstants.ALOAD_1);
        // Throws ClassCastException when other is non-null and not an instance of this class.
        il.append(this.rif.createCheckCast(ce.getClassName()));
        il.append(InstructionConstants.ALOAD_2);
        il.append(ILOAD_3);
        il.append(InstructionConstants.IALOAD);
        Type[] tparams = {
                new ObjectType(ce.getClassName()),
                Type.INT };
        il.append(rif.createInvoke(ce.getClassName(),
                "jdoCopyField", Type.VOID, tparams,
                Constants.INVOKEVIRTUAL));
        il.append(IINC_3_1);
        // jump back to the loop start
        il.append(gotoLoopStart);
        ifCmp.setTarget(il.append(InstructionConstants.RETURN));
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
