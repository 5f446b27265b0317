/*
 * Emits the bytecode of a static write mediator for one managed field, using the class, field and
 * type names of BasicMediatorEnhancer and the field's ManagedField. The generated method has up to
 * three exits. The first is a direct store guarded by jdoFlags. The second is a call to the state
 * manager's typed set method. The third is a direct store when no state manager is attached.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;
import com.pridevia.jcredo.enhancer.util.ClassUtils;
import com.pridevia.jcredo.enhancer.util.PrideviaInstructionFactory;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.IFNE;
import org.apache.bcel.generic.IFNULL;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

/**
 * Generates a field write mediator, static jdoSet&lt;field&gt;(obj, value). The value is stored
 * directly when there is no state manager or, for a field whose flag has bit 4 (check write), when
 * jdoFlags is 0; otherwise the state manager gets the current and the new value.
 */
public class WriteMediatorEnhancer extends BasicMediatorEnhancer
{
    WriteMediatorEnhancer(ClassEnhancer.ManagedField mf)
    {
        super(mf);
    }

    /**
     * Example: a long or double value fills slots 1 and 2, so the state manager is stored in slot
     * 3; any other value type puts it in slot 2.
     */
    protected final void createMethod()
    {
        // Slot 0 is the instance, the value follows; the state manager goes after the value.
        final int smSlot = 1 + fieldType.getSize();
        BranchInstruction flagsBranch = new IFNE(null);
        // Without the check-write bit the flags test is never appended, and the code starts at the
        // state manager load that the branch would target.
        if((mf.flag & 4) != 0)
        {
            il.append(InstructionConstants.ALOAD_0);
            il.append(rif.createGetField(leastDerivedClassName, "jdoFlags", Type.BYTE));
            // Non-zero jdoFlags jump to the state manager path; zero stores the value and returns
            // without consulting it.
            il.append(flagsBranch);
            il.append(InstructionConstants.ALOAD_0);
            il.append(InstructionFactory.createLoad(fieldType, 1));
            il.append(rif.createPutField(className, fieldName, fieldType));
            il.append(InstructionConstants.RETURN);
        }
        flagsBranch.setTarget(il.append(InstructionConstants.ALOAD_0));
        il.append(rif.createGetField(leastDerivedClassName, "jdoStateManager", ClassUtils.STATE_MANAGER_TYPE));
        il.append(InstructionFactory.createStore(ClassUtils.STATE_MANAGER_TYPE, smSlot));
        il.append(InstructionFactory.createLoad(ClassUtils.STATE_MANAGER_TYPE, smSlot));
        BranchInstruction ifnullSm = new IFNULL(null);
        il.append(ifnullSm);
        il.append(InstructionFactory.createLoad(ClassUtils.STATE_MANAGER_TYPE, smSlot));
        il.append(InstructionConstants.ALOAD_0);
        // The absolute field number is jdoInheritedFieldCount plus the field's relative number;
        // e.g. 3 inherited fields and relative number 1 give 4.
        il.append(rif.createGetStatic(className, "jdoInheritedFieldCount", Type.INT));
        il.append(rif.createLd(mf.relativeNum));
        il.append(InstructionConstants.IADD);
        il.append(InstructionConstants.ALOAD_0);
        // The state manager receives the field's current value first, then the new value from slot
        // 1.
        il.append(rif.createGetField(className, fieldName, fieldType));
        il.append(InstructionFactory.createLoad(fieldType, 1));
        Type fieldOrObjectForManagers = fieldType;
        // Strings and primitives keep their own type in the call descriptor; every other reference
        // type is passed as Object.
        if(fieldType instanceof ReferenceType && !fieldType.equals(Type.STRING))
        {
            fieldOrObjectForManagers = Type.OBJECT;
        }
        Type args[] = {
            PrideviaInstructionFactory.PERSISTENCE_CAPABLE_TYPE, Type.INT, fieldOrObjectForManagers, fieldOrObjectForManagers
        };
        il.append(rif.createInvoke(ClassUtils.STATE_MANAGER_TYPE.getClassName(), MethodEnhancer.makeTypedName(fieldType, "set"), Type.VOID, args,
                Constants.INVOKEINTERFACE));
        il.append(InstructionConstants.RETURN);
        // With no state manager, the value is stored directly.
        ifnullSm.setTarget(il.append(InstructionConstants.ALOAD_0));
        il.append(InstructionFactory.createLoad(fieldType, 1));
        il.append(rif.createPutField(className, fieldName, fieldType));
        il.append(InstructionConstants.RETURN);
    }

    protected final boolean isReading()
    {
        return false;
    }
}
