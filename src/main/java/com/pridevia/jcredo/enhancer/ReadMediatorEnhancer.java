/*
 * Generates the read mediator for one managed field, which returns the field's value and consults
 * the state manager when needed. If the field's flag bit 1 is set, a non-positive jdoFlags returns
 * the field directly. Otherwise the state manager decides. With no state manager, or when it
 * reports the field loaded, the field is returned. Otherwise the state manager's typed get method
 * receives the current value, and its result is returned, cast back for reference types.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;
import com.pridevia.jcredo.enhancer.util.ClassUtils;
import com.pridevia.jcredo.enhancer.util.PrideviaInstructionFactory;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.IFEQ;
import org.apache.bcel.generic.IFGT;
import org.apache.bcel.generic.IFNULL;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

public class ReadMediatorEnhancer extends BasicMediatorEnhancer
{
    private static final Type IS_LOADED_ARGS[] = {
        PrideviaInstructionFactory.PERSISTENCE_CAPABLE_TYPE, Type.INT
    };
	
    ReadMediatorEnhancer(ClassEnhancer.ManagedField mf)
    {
        super(mf);
    }
	
    protected final void createMethod()
    {
        ClassEnhancer classEnhancer = (ClassEnhancer)getClassEnhancer();
        BranchInstruction flagsBranch = new IFGT(null);
        // Only fields with bit 1 set in flag get the jdoFlags shortcut; without it, the method
        // starts at the state manager load.
        if((mf.flag & 1) != 0)
        {
            il.append(InstructionConstants.ALOAD_0);
            il.append(rif.createGetField(leastDerivedClassName, "jdoFlags", Type.BYTE));
            // IFGT jumps to the state manager path when jdoFlags is above zero; zero or a negative
            // value falls through and returns the field as stored.
            il.append(flagsBranch);
            il.append(InstructionConstants.ALOAD_0);
            il.append(rif.createGetField(className, fieldName, fieldType));
            il.append(InstructionFactory.createReturn(fieldType));
        }
        InstructionHandle jdoFlagsIsNotLoadedCommand = il.append(InstructionConstants.ALOAD_0);
        // The branch target can only be set once the first instruction of the state manager path
        // exists.
        flagsBranch.setTarget(jdoFlagsIsNotLoadedCommand);
        il.append(rif.createGetField(leastDerivedClassName, "jdoStateManager", ClassUtils.STATE_MANAGER_TYPE));
        // Local 1 caches the state manager so it is read once and reused by each call below.
        il.append(InstructionConstants.ASTORE_1);
        il.append(InstructionConstants.ALOAD_1);
        BranchInstruction ifnullSm = new IFNULL(null);
        il.append(ifnullSm);
        il.append(InstructionConstants.ALOAD_1);
        il.append(InstructionConstants.ALOAD_0);
        il.append(rif.createGetStatic(className, "jdoInheritedFieldCount", Type.INT));
        // The absolute field number is jdoInheritedFieldCount plus relativeNum; with 3 inherited
        // fields and relativeNum 2 it is 5.
        il.append(rif.createLd(mf.relativeNum));
        il.append(InstructionConstants.IADD);
        il.append(rif.createInvoke(ClassUtils.STATE_MANAGER_TYPE.getClassName(), "isLoaded", Type.BOOLEAN, IS_LOADED_ARGS, Constants.INVOKEINTERFACE));
        BranchInstruction jdoStateManagerLoadedBranch = new IFEQ(null);
        // IFEQ jumps to the fetch path when isLoaded returns false; a loaded field is returned as
        // stored.
        il.append(jdoStateManagerLoadedBranch);
        il.append(InstructionConstants.ALOAD_0);
        il.append(rif.createGetField(className, fieldName, fieldType));
        il.append(InstructionFactory.createReturn(fieldType));
        InstructionHandle afterJdoPersistenceManagerIsLoaded = il.append(InstructionConstants.ALOAD_1);
        jdoStateManagerLoadedBranch.setTarget(afterJdoPersistenceManagerIsLoaded);
        il.append(InstructionConstants.ALOAD_0);
        il.append(rif.createGetStatic(className, "jdoInheritedFieldCount", Type.INT));
        il.append(rif.createLd(mf.relativeNum));
        il.append(InstructionConstants.IADD);
        il.append(InstructionConstants.ALOAD_0);
        // The current value is the third argument of the typed get call.
        il.append(rif.createGetField(className, fieldName, fieldType));
        String getOrSetTyped = MethodEnhancer.makeTypedName(fieldType, "get");
        Type fieldOrObjectForManagers = fieldType;
        if(fieldType instanceof ReferenceType && !fieldType.equals(Type.STRING))
        {
            fieldOrObjectForManagers = Type.OBJECT;
        }
        Type args[] = {
            PrideviaInstructionFactory.PERSISTENCE_CAPABLE_TYPE, Type.INT, fieldOrObjectForManagers
        };
        il.append(rif.createInvoke(ClassUtils.STATE_MANAGER_TYPE.getClassName(), getOrSetTyped, fieldOrObjectForManagers, args, Constants.INVOKEINTERFACE));
        // The state manager returns Object for these types, so a checkcast restores the declared
        // type before the return.
        if(fieldType instanceof ReferenceType && !fieldType.equals(Type.STRING))
        {
            il.append(rif.createCheckCast((ReferenceType)fieldType));
        }
        il.append(InstructionFactory.createReturn(fieldType));
        InstructionHandle jdoPersistenceManagerIsNullCommand = il.append(InstructionConstants.ALOAD_0);
        // With no state manager, the field is returned as stored.
        ifnullSm.setTarget(jdoPersistenceManagerIsNullCommand);
        il.append(rif.createGetField(className, fieldName, fieldType));
        il.append(InstructionFactory.createReturn(fieldOrObjectForManagers));
        methodGen.addLocalVariable("stateManager", ClassUtils.STATE_MANAGER_TYPE, il.getStart(), il.getEnd());
    }
	
    protected final boolean isReading()
    {
        return true;
    }
}
