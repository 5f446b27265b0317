package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;
import com.pridevia.jcredo.enhancer.util.PrideviaInstructionFactory;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.AccessFlags;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.FieldGenOrMethodGen;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.GOTO_W;
import org.apache.bcel.generic.IF_ICMPGE;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LOOKUPSWITCH;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

/**
 * Fieldwise method enhancer.
 * This enhancer maintains the
 * <pre>
 * {
 *   @code
 *   switch(absoluteField - jdoInheritedFieldCount) {
 *     default: 
 *        // call the superclass method or throw IllegalArgumentException
 *        break;
 *     case 0:
 *       // statements specific for field0
 *       break;
 *     ...
 *     case n:
 *       // statements specific for fieldn
 *       break;
 *   }
 * }
 * </pre>
 */
public abstract class FieldwiseMethodEnhancer extends MethodEnhancer {
    /**
     * The local slot index of the absolute field number argument, not the number itself.
     */
    protected int absoluteField;
    protected LocalVariableGen field;
    private static final int[] EMPTY_CASES = new int[0];


    /**
     * createDefaultSniplet derives the slot it loads from this index, so the override must be
     * stable across calls.
     */
    protected abstract int getAbsoluteFieldVarIndex();

    /**
     * Creates the method.
     */
    protected final void createMethod() {
        final int[] extraCases;
        final InstructionHandle[] switchTargets;
        final GOTO_W[] gotoTargets;
        final InstructionHandle end;
        final int numberOfFields;
        int i;
        ClassEnhancer owner = getClassEnhancer();
        absoluteField = getAbsoluteFieldVarIndex();
        field =
            methodGen.addLocalVariable(
                "field",
                Type.INT,
                il.getStart(),
                il.getEnd());

        // load field number
        // iload					absoluteField
        il.append(new ILOAD(absoluteField));

        // subtract jdoInheritedFieldCount and dup for testing.
        // getstatic				jdoInheritedFieldCount (desc=I)
        il.append(
            rif.createGetStatic(
                className,
                "jdoInheritedFieldCount",
                Type.INT));

        // isub
        il.append(InstructionConstants.ISUB);
        // dup
        il.append(InstructionConstants.DUP);
        // istore					field
        il.append(new ISTORE(field.getIndex()));

        // test boundary: this has to cover ONLY the managed fields, since we
        // call the superclass for all others.
        numberOfFields = owner.getManagedFieldsCount();

        // Extra cases are laid out before the field cases, in the order getExtraCases returns
        // them. The same index is used in cases, switchTargets and gotoTargets.
        extraCases = getExtraCases();

        // create object for the case table
        final int[] cases = new int[numberOfFields + extraCases.length];
        switchTargets = new InstructionHandle[numberOfFields + extraCases.length];

        // The switch consumes the relative number left on the stack by the dup; the copy stored in
        // field stays available afterwards.
        final LOOKUPSWITCH def = new LOOKUPSWITCH(cases, switchTargets, null);
        il.append(def);

        // GOTO_W can reach offsets past the 16-bit range of GOTO. The targets stay null until the
        // final return instruction exists.
        gotoTargets = new GOTO_W[numberOfFields + extraCases.length];
        i = 0;
        for (int j = 0; j < extraCases.length; j++ , i++) {
            gotoTargets[i] = new GOTO_W(null);
            cases[i] = extraCases[j];
            switchTargets[i] =
                createExtraSniplet(il, cases[i], gotoTargets[i]);
        }

        for (int j = 0; j < numberOfFields; j++ , i++) {
            gotoTargets[i] = new GOTO_W(null);
            // Field cases use keys 0 to numberOfFields-1, the number after subtracting
            // jdoInheritedFieldCount. For example, with 3 inherited fields, absolute field 5
            // selects case 2.
            cases[i] = j;
            switchTargets[i] = createCaseSniplet(il, cases[i], gotoTargets[i]);
        }

        ((BranchInstruction) def).setTarget(
            createDefaultSniplet(il, def));

        /* the following one is supposed to be appended to the switch
        * instruction...
        */
        end =
            il.append(
                InstructionFactory.createReturn(((FieldGenOrMethodGen) methodGen).getType()));
        // Every case jumps to the single return appended after the default sniplet.
        for (int j = 0; j < gotoTargets.length; j++) {
            ((BranchInstruction) gotoTargets[j]).setTarget(end);
        }

        ((AccessFlags) methodGen).setAccessFlags(getAccessFlags());
    }


    /**
     * Retrieve the array with individual cases.
     * Used to provide the cases that won't be handled
     * by the common default sniplet. The default for
     * NON-leastDerived classes appends the delegating
     * method call.
     * @return the array of extra cases.
     */
    protected int[] getExtraCases() {
        // By default there are no extra cases. The shared empty array is never written to.
        return EMPTY_CASES;
    }

    /**
     * Creates a case sniplet.
     * @param il the instruction list to which the sniplet will
     * be appended.
     * @param constant the case key.
     * @param gotoInstr the instruction that jumps to the end of
     * the switch statement.
     * @return the entry for the handler.
     */
    protected abstract InstructionHandle createCaseSniplet(
        InstructionList il,
        int constant,
        GOTO_W gotoInstr);

    /**
     * Creates the sniplet for extra cases.
     * @param il <code>InstructionList</code> where appended.
     * May be modified.
     * @param constant the case key.
     * @param gotoInstr the instruction that jumps to the end of
     * the switch statement.
     * @return the instruction handle for the new sniplet or
     * <code>null</code> if no extra sniplet is needed.
     */
    protected InstructionHandle createExtraSniplet(
        InstructionList il,
        int constant,
        GOTO_W gotoInstr) {
        // The default adds no code and leaves the switch target null.
        return (null);
    }


    /**
     * Creates the endgame for this fieldwise enhancer.
     * @param il the <code>InstructionList</code> where the
     * sniplet will be appended.
     * @param def the default switch jumper instruction.
     * @return the handle for the first instruction.
     */
    protected final InstructionHandle createDefaultSniplet(
        InstructionList il,
        LOOKUPSWITCH def) {
        ClassEnhancer owner = getClassEnhancer();
        InstructionHandle ih;
        // The caller sets def to target this NOP, which falls through into the code below. The
        // setTarget calls inside this method are overridden by that.
        ih = il.append(InstructionConstants.NOP);
        // The least-derived class has no superclass to delegate to, so any unmatched number throws
        // IllegalArgumentException.
        if (owner.isLeastDerived()) {
            ((BranchInstruction) def).setTarget(il.append(InstructionConstants.NOP));
            rif.createThrowException(il,
                PrideviaInstructionFactory.ILLEGALARGUMENTEXCEPTION_TYPE,
                "Wrong fieldNumber");
        } else {
            // Loads slot getAbsoluteFieldVarIndex() + 1; with index 1 that is slot 2.
            final int iUpperBound = getAbsoluteFieldVarIndex() - 1;
            // load (iUpperBound+2)
            ((BranchInstruction) def).setTarget(
                il.append(
                    InstructionFactory.createLoad(Type.INT, iUpperBound + 2)));
            // const_0
            il.append(InstructionConstants.ICONST_0);
            // if_icmpge				super.XXXXX
            BranchInstruction cond = new IF_ICMPGE(null);
            // A value of zero or more jumps to the throw; only a negative value reaches the
            // superclass call.
            il.append(cond);
            // aload_0
            il.append(InstructionConstants.ALOAD_0);

            // for each argument load the variable
            final Type[] argTypes = methodGen.getArgumentTypes();
            for (int i = 0; i < argTypes.length; i++) {
                // Arguments typed as this class are redeclared as the persistence-capable
                // superclass, so the invokespecial descriptor matches the superclass method.
                if (argTypes[i].equals(owner.getClassType()))
                    argTypes[i] =
                        new ObjectType(owner.getPersistenceCapableSuperclass());
                // Arguments start at slot 1, after this.
                il.append(InstructionFactory.createLoad(argTypes[i], i + 1));
            }

            // invokespecial			super.XXXXXXX
            il.append(
                rif.createInvoke(
                    owner.getPersistenceCapableSuperclass(),
                    ((FieldGenOrMethodGen) methodGen).getName(),
                    Type.VOID,
                    argTypes,
                    Constants.INVOKESPECIAL));

            // goto					end
            BranchInstruction gotoEnd = new GOTO(null);
            // The delegating path ends with a plain void RETURN, not with the shared end
            // instruction.
            il.append(gotoEnd);

            // throw new IllegalArgumentException
            cond.setTarget(il.append(InstructionConstants.NOP));
            rif.createThrowException(il,
                PrideviaInstructionFactory.ILLEGALARGUMENTEXCEPTION_TYPE,
                "Wrong fieldNumber");

            // return					void
            gotoEnd.setTarget(il.append(InstructionConstants.RETURN));
        }
        return ih;
    }


    /**
     * Applied after the whole body is built, in createMethod.
     */
    protected abstract int getAccessFlags();
}
