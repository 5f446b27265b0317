/*
 * Supplies the per-field cases for the generated jdoReplaceField(int) method, which asks the state
 * manager for a new value of the field with the given absolute number and stores it. Each case
 * pushes this as the store target, then calls the state manager's typed replacing method with this
 * and the field number. It casts reference results back, writes the field and jumps to the shared
 * end. A detachable least derived class gets one extra case that stores into
 * rlfxDetachedVersionInfo$.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;
import com.pridevia.jcredo.enhancer.util.ClassUtils;
import com.pridevia.jcredo.enhancer.util.PrideviaInstructionFactory;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.FieldGenOrMethodGen;
import org.apache.bcel.generic.GOTO_W;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.Type;

public class ReplaceFieldEnhancer extends FieldwiseMethodEnhancer
{
    private static final String METHOD_NAME = "jdoReplaceField";
    private static final String METHOD_SIGNATURE;
	
    protected ReplaceFieldEnhancer()
    {
    }
	
    protected final int getAbsoluteFieldVarIndex()
    {
        // Local 1 holds the int argument, the absolute field number.
        return 1;
    }
	
    protected final InstructionHandle createCaseSniplet(InstructionList instructionList, int fieldNum, GOTO_W gotoEnd)
    {
        ClassEnhancer classEnhancer = (ClassEnhancer)getClassEnhancer();
        ClassEnhancer.ManagedField managedField = classEnhancer.getManagedField(fieldNum);
        Type fieldType = ((FieldGenOrMethodGen)managedField.fg).getType();
        Type targetType = ((FieldGenOrMethodGen)managedField.fg).getType();
        // Reference types other than String come back from the state manager as Object, so the
        // call is declared to return Object and a checkcast follows.
        if(fieldType instanceof ReferenceType && !fieldType.equals(Type.STRING))
        {
            targetType = Type.OBJECT;
        }
        String fieldName = managedField.mf.getName();
        // This first reference to this stays under the call's result and becomes the target object
        // of the PUTFIELD.
        InstructionHandle entry = il.append(InstructionConstants.ALOAD_0);
        il.append(InstructionConstants.ALOAD_0);
        il.append(rif.createGetField(classEnhancer.getLeastDerivedClassName(), "jdoStateManager", ClassUtils.STATE_MANAGER_TYPE));
        il.append(InstructionConstants.ALOAD_0);
        il.append(InstructionConstants.ILOAD_1);
        Type args[] = {
            PrideviaInstructionFactory.PERSISTENCE_CAPABLE_TYPE, Type.INT
        };
        String methodName = MethodEnhancer.makeTypedName(fieldType, "replacing");
        // The arguments are this and the field number from local 1; the result is the new value.
        il.append(rif.createInvoke("javax.jdo.spi.StateManager", methodName, targetType, args, Constants.INVOKEINTERFACE));
        if(fieldType instanceof ReferenceType && !fieldType.equals(Type.STRING))
        {
            il.append(rif.createCheckCast((ReferenceType)fieldType));
        }
        il.append(rif.createPutField(className, fieldName, fieldType));
        // Jumping to the shared end keeps cases from falling through.
        il.append(gotoEnd);
        return entry;
    }
	
    protected final int getAccessFlags()
    {
        return 1;
    }
	
    public final String getMethodName()
    {
        return "jdoReplaceField";
    }
	
    public final String getMethodSignature()
    {
        return METHOD_SIGNATURE;
    }
	
    protected final int[] getExtraCases()
    {
        // Only a detachable least derived class gets the extra case; other classes use the
        // parent's list.
        return ((ClassEnhancer)owner).isDetachableAndLeastDerived() ? DETACH_INFO : super.getExtraCases();
    }
	
    protected final InstructionHandle createExtraSniplet(InstructionList instructionList, int index, GOTO_W gotoEnd)
    {
        log(new StringBuffer().append("___ Adding detachable enhancing for ").append(className).append(" enhancer:").append(getClass().getName()).toString());
        ClassEnhancer classEnhancer = (ClassEnhancer)getClassEnhancer();
        ObjectType fieldType = Type.OBJECT;
        ObjectType targetType = Type.OBJECT;
        // The extra case stores an Object into this field rather than into a managed field.
        String fieldName = "rlfxDetachedVersionInfo$";
        String methodName = MethodEnhancer.makeTypedName(fieldType, "replacing");
        InstructionHandle entry = il.append(InstructionConstants.ALOAD_0);
        il.append(InstructionConstants.ALOAD_0);
        il.append(rif.createGetField(classEnhancer.getLeastDerivedClassName(), "jdoStateManager", ClassUtils.STATE_MANAGER_TYPE));
        il.append(InstructionConstants.ALOAD_0);
        il.append(InstructionConstants.ILOAD_1);
        Type args[] = {
            PrideviaInstructionFactory.PERSISTENCE_CAPABLE_TYPE, Type.INT
        };
        il.append(rif.createInvoke("javax.jdo.spi.StateManager", methodName, targetType, args, Constants.INVOKEINTERFACE));
        // No checkcast is needed because the field is stored as Object, the type the call returns.
        il.append(rif.createPutField(className, fieldName, fieldType));
        il.append(gotoEnd);
        return entry;
    }
	
    static
    {
        METHOD_SIGNATURE = Type.getMethodSignature(Type.VOID, new Type[] {
            Type.INT
        });
    }
	
    /**
     * The single case number handled by the extra snippet.
     */
    private static final int DETACH_INFO[] = {
        -1073741824
    };
}
