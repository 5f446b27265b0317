/*
 * Decides whether a class gets a generated object-id factory method, and makes that method public.
 * The least derived class always gets one. A subclass gets one only when it names an object id
 * class that is not abstract. If that class cannot be looked up, the failure is logged and the
 * method is generated anyway.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.AccessFlags;
import org.apache.bcel.classfile.JavaClass;

public abstract class NewObjectIDAbstractEnhancer extends MethodEnhancer
{
    protected final boolean needGenerate()
    {
        ClassEnhancer owner = (ClassEnhancer)getClassEnhancer();
        boolean result;
        if(owner.isLeastDerived())
        {
            result = true;
        } else
        {
            String oidClassName = owner.getObjectIDClassName();
            // Without an object id class there is nothing to construct, so no method is generated.
            if(oidClassName == null)
            {
                result = false;
            } else
            {
                try
                {
                    JavaClass objectIDClass = Repository.lookupClass(oidClassName);
                    // The generated code runs NEW on the id class, which cannot work for an
                    // abstract class, so abstract id classes are skipped.
                    result = !((AccessFlags)objectIDClass).isAbstract();
                }
                catch(ClassNotFoundException e)
                {
                    this.log(new StringBuffer().append("Cannot find ObjectID class: ")
                    	.append(oidClassName).append("; assuming it is ok")	.toString());
                    result = true;
                }
            }
        }

        return result;
    }

    protected final int getAccessFlags()
    {
        return 1;
    }
}
