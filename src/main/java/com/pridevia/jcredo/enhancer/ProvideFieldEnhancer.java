/*
 * Supplies the per-field cases for the generated jdoProvideField(int) method, which hands the
 * current value of the field with the given absolute number to the state manager. Each case pushes
 * the state manager, this, the field number and the field's value. It then calls the state
 * manager's typed provided method and jumps to the shared end. When the class is detachable and
 * least derived, one extra case passes the value returned by rflxjdoGetDetachedVersionInfo instead
 * of a field.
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

public class ProvideFieldEnhancer extends FieldwiseMethodEnhancer
{
	private static final String METHOD_NAME = "jdoProvideField";
	private static final String METHOD_SIGNATURE;

	ProvideFieldEnhancer()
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
		ClassEnhancer.ManagedField field = classEnhancer.getManagedField(fieldNum);
		Type fieldType = ((FieldGenOrMethodGen)field.fg).getType();
		Type targetType = fieldType;
		// Reference types other than String are passed as Object. A Date field therefore uses the
		// Object variant, while String and int fields keep their own types in the call.
		if(fieldType instanceof ReferenceType && !fieldType.equals(Type.STRING))
		{
			targetType = Type.OBJECT;
		}

		String fieldName = field.mf.getName();
		InstructionHandle entry = il.append(InstructionConstants.ALOAD_0);
		il.append(rif.createGetField(classEnhancer.getLeastDerivedClassName(), "jdoStateManager", ClassUtils.STATE_MANAGER_TYPE));
		il.append(InstructionConstants.ALOAD_0);
		// The field number argument of the call is reloaded from local 1.
		il.append(InstructionConstants.ILOAD_1);
		il.append(InstructionConstants.ALOAD_0);
		il.append(rif.createGetField(this.className, fieldName, fieldType));
		Type args[] = {
			PrideviaInstructionFactory.PERSISTENCE_CAPABLE_TYPE, Type.INT, targetType
		};
		String methodName = MethodEnhancer.makeTypedName(targetType, "provided");
		il.append(rif.createInvoke("javax.jdo.spi.StateManager", methodName, Type.VOID, args, Constants.INVOKEINTERFACE));
		// Every case ends with the shared jump so that cases do not fall through into one another.
		il.append(gotoEnd);
		return entry;
	}

	protected final int getAccessFlags()
	{
		return 1;
	}

	public final String getMethodName()
	{
		return "jdoProvideField";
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
		log(new StringBuffer().append("__ Adding detachable enhancing for ").append(className).append(" enhancer:")
				.append(getClass().getName()).toString());
		ClassEnhancer classEnhancer = (ClassEnhancer)getClassEnhancer();
		ObjectType targetType = Type.OBJECT;
		InstructionHandle entry = il.append(InstructionConstants.ALOAD_0);
		il.append(rif.createGetField(className, "jdoStateManager", ClassUtils.STATE_MANAGER_TYPE));
		il.append(InstructionConstants.ALOAD_0);
		il.append(InstructionConstants.ILOAD_1);
		il.append(InstructionConstants.ALOAD_0);
		// invokespecial calls the helper in this class without virtual dispatch.
		il.append(rif.createInvoke(this.className, "rflxjdoGetDetachedVersionInfo", Type.OBJECT, Type.NO_ARGS, Constants.INVOKESPECIAL));
		Type args[] = {
			PrideviaInstructionFactory.PERSISTENCE_CAPABLE_TYPE, Type.INT, targetType
		};
		String methodName = MethodEnhancer.makeTypedName(targetType, "provided");
		il.append(rif.createInvoke("javax.jdo.spi.StateManager", methodName, Type.VOID, args, Constants.INVOKEINTERFACE));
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
		-1073741824, 
	};
}
