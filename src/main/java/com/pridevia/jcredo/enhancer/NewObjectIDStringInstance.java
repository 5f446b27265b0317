/*
 * Emits the overload of jdoNewObjectIdInstance that takes a String and passes it to the object id
 * class's String constructor. The method returns the new id, or null when the class names no
 * object id class.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.util.PrideviaInstructionFactory;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.Type;

public class NewObjectIDStringInstance extends NewObjectIDAbstractEnhancer
{
   private static final String METHOD_NAME = "jdoNewObjectIdInstance";
   private static final String METHOD_SIGNATURE;
   static {
      METHOD_SIGNATURE = Type.getMethodSignature(Type.OBJECT, PrideviaInstructionFactory.STRING_METHOD_ARG);
   }
	
   protected final void createMethod() {
      String oidClassName = this.getClassEnhancer().getObjectIDClassName();
      if(oidClassName != null) {
         this.il.append(this.rif.createNew(oidClassName));
         this.il.append(InstructionConstants.DUP);
         // Local 1 is the String argument; it sits above the two copies of the new reference, so
         // invokespecial consumes it and one copy.
         this.il.append(InstructionConstants.ALOAD_1);
         this.il.append(this.rif.createInvoke(oidClassName, "<init>", Type.VOID, PrideviaInstructionFactory.STRING_METHOD_ARG, Constants.INVOKESPECIAL));
      } else {
         // The String argument goes unused in this case.
         this.il.append(InstructionConstants.ACONST_NULL);
      }
      this.il.append(InstructionConstants.ARETURN);
   }

   public final String getMethodName() {
      return "jdoNewObjectIdInstance";
   }

   public final String getMethodSignature() {
      return METHOD_SIGNATURE;
   }
}
