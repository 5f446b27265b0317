/*
 * Emits the no-argument jdoNewObjectIdInstance, which returns a new object id built with the id
 * class's no-argument constructor, or null when the class names no object id class.
 */
package com.pridevia.jcredo.enhancer;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.Type;

public class NewObjectIDInstance extends NewObjectIDAbstractEnhancer
{
    private static final String METHOD_NAME = "jdoNewObjectIdInstance";
    private static final String METHOD_SIGNATURE;
	
    static
    {
        METHOD_SIGNATURE = Type.getMethodSignature(Type.OBJECT, Type.NO_ARGS);
    }
	
    protected final void createMethod()
    {
        String oidClassName = getClassEnhancer().getObjectIDClassName();
        if(oidClassName != null)
        {
            // DUP leaves one reference on the stack after invokespecial consumes the other, so
            // ARETURN returns the new object.
            il.append(rif.createNew(oidClassName));
            il.append(InstructionConstants.DUP);
            il.append(rif.createInvoke(oidClassName, "<init>", Type.VOID, Type.NO_ARGS, Constants.INVOKESPECIAL));
        } else
        {
            // Without an id class the method still exists and returns null.
            il.append(InstructionConstants.ACONST_NULL);
        }
        il.append(InstructionConstants.ARETURN);
    }
	
    public final String getMethodName()
    {
        return "jdoNewObjectIdInstance";
    }
	
    public final String getMethodSignature()
    {
        return METHOD_SIGNATURE;
    }
}
