/*
 * Generates the jdoNewInstance method, which builds a fresh instance of the enhanced class for a
 * given state manager and object id. For an abstract class the body only throws, because no
 * instance can be created. Otherwise the body constructs the object with its no-argument
 * constructor and keeps it in a local. It then sets the state manager and flags fields on the
 * object, copies key fields from the id and returns it.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;
import com.pridevia.jcredo.enhancer.util.ClassUtils;
import com.pridevia.jcredo.enhancer.util.PrideviaInstructionFactory;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.AccessFlags;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.Type;

public class NewInstanceOIDEnhancer extends MethodEnhancer {
   private static final String METHOD_NAME = "jdoNewInstance";
   private static final String METHOD_SIGNATURE;
   static {
      // The generated method takes a state manager in local 1 and an object id in local 2, and
      // returns a PersistenceCapable.
      METHOD_SIGNATURE = Type.getMethodSignature(PrideviaInstructionFactory.PERSISTENCE_CAPABLE_TYPE, 
          new Type[]{ClassUtils.STATE_MANAGER_TYPE, Type.OBJECT});
   }
	
   protected final void createMethod() {
      ClassEnhancer owner = (ClassEnhancer)this.getClassEnhancer();
      // Slot 3 is the first free local: 0 is this, and 1 and 2 are the two arguments.
      ALOAD loadInstance = new ALOAD(3);
      ASTORE storeInstance = new ASTORE(3);
      // NEW cannot create an abstract class, so only the throwing body is produced.
      if(((AccessFlags)owner.getClassGen()).isAbstract()) {
         this.rif.createThrowException(this.il, "javax.jdo.JDOFatalInternalException", "Attempt to create abstract class instance");
      } else {
         this.il.append(this.rif.createNew(this.className));
         this.il.append(InstructionConstants.DUP);
         this.il.append(this.rif.createInvoke(this.className, "<init>", Type.VOID, Type.NO_ARGS, Constants.INVOKESPECIAL));
         // The constructor call consumes the DUP copy, so the remaining reference is saved here to
         // be reloaded for each field write and for the return.
         this.il.append(storeInstance);
         this.il.append(loadInstance);
         this.il.append(InstructionConstants.ALOAD_1);
         this.il.append(this.rif.createPutField(owner.getLeastDerivedClassName(), "jdoStateManager", ClassUtils.STATE_MANAGER_TYPE));
         this.il.append(loadInstance);
         this.il.append(InstructionConstants.ICONST_1);
         this.il.append(this.rif.createPutField(owner.getLeastDerivedClassName(), "jdoFlags", Type.BYTE));
         this.il.append(loadInstance);
         this.il.append(InstructionConstants.ALOAD_2);
         // The object id from local 2 fills the key fields through a virtual call on the new
         // instance.
         this.il.append(this.rif.createInvoke(this.className, "jdoCopyKeyFieldsFromObjectId", Type.VOID, PrideviaInstructionFactory.OBJECT_METHOD_ARG, Constants.INVOKEVIRTUAL));
         this.il.append(loadInstance);
         this.il.append(InstructionConstants.ARETURN);
      }

   }

   /**
    * 1 is ACC_PUBLIC, so the generated method is public and not static.
    */
   protected final int getAccessFlags() {
      return 1;
   }

   public final String getMethodName() {
      return "jdoNewInstance";
   }

   public final String getMethodSignature() {
      return METHOD_SIGNATURE;
   }
}
