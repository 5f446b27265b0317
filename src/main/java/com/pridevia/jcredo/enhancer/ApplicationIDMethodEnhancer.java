/*
 * Generates bytecode bodies for methods that move primary-key field values between a
 * persistence-capable class and the JDO object-id supplier, consumer and manager types declared
 * here. createMethod first calls the same method in the persistence-capable superclass when this
 * class is not the least derived. It then lets a subclass emit instructions for each managed field
 * marked as a primary key, and ends with a return.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;
import com.pridevia.jcredo.metadata.MetaAttribute;
import com.pridevia.jcredo.metadata.MetaBase;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

public abstract class ApplicationIDMethodEnhancer
extends MethodEnhancer {
    protected static final ObjectType ObjectIDFieldSupplier_TYPE = new ObjectType("javax.jdo.spi.PersistenceCapable$ObjectIdFieldSupplier");
    protected static final ObjectType ObjectIDFieldConsumer_TYPE = new ObjectType("javax.jdo.spi.PersistenceCapable$ObjectIdFieldConsumer");
    protected static final ObjectType ObjectIDFieldManager_TYPE = new ObjectType("javax.jdo.spi.PersistenceCapable$ObjectIdFieldManager");

    protected ApplicationIDMethodEnhancer() {
    }

    /**
     * True for the least-derived class, or for a subclass that names its own object-id class;
     * otherwise no key-field code is emitted.
     */
    protected final boolean toEnhance() {
        ClassEnhancer cEnh = this.getClassEnhancer();
        boolean needEnhance = cEnh.isLeastDerived();
        if (!needEnhance) {
            needEnhance = cEnh.getObjectIDClassName() != null;
        }
        return needEnhance;
    }

    @Override
    protected final void createMethod() {
        ClassEnhancer cEnh = this.getClassEnhancer();
        if (!cEnh.isLeastDerived()) {
            Type[] argTypes = this.methodGen.getArgumentTypes();
            // counts local variable slots; long and double take two
            int slot = 0;
            for (int i = 0; i < argTypes.length; ++i) {
                InstructionFactory.createLoad(argTypes[i], i);
                if (argTypes[i] == Type.DOUBLE || argTypes[i] == Type.LONG) {
                    ++slot;
                }
                ++slot;
            }
            // Pushes this and then the arguments for the invokespecial call to the superclass
            // version, so the superclass's key fields are handled before this class's.
            this.il.append(InstructionConstants.ALOAD_0);
            Type[] types = this.methodGen.getArgumentTypes();
            for (int arg = 0; arg < types.length; ++arg) {
                this.il.append(InstructionFactory.createLoad(types[arg], arg + 1));
            }
            this.il.append(this.rif.createInvoke(cEnh.getPersistenceCapableSuperclass(), this.getMethodName(), this.methodGen.getReturnType(), this.methodGen.getArgumentTypes(), Constants.INVOKESPECIAL));
        }
        if (this.toEnhance()) {
            int fCount = cEnh.getManagedFieldsCount();
            // The index passed is the field's position among all managed fields, not among key
            // fields: with fields a, id and b, where only id is a key, handleKeyField gets id and
            // 1.
            for (int i = 0; i < fCount; ++i) {
                ClassEnhancer.ManagedField mf = cEnh.getManagedField(i);
                boolean isKey = this.isKeyField(mf);
                if (!isKey) continue;
                this.handleKeyField(mf, i);
            }
        }
        // The return is appended last, so it follows the superclass call and every key-field
        // block.
        this.il.append(InstructionFactory.createReturn(this.methodGen.getReturnType()));
    }

    protected final boolean isKeyField(ClassEnhancer.ManagedField mf) {
        MetaBase field = mf.mf;
        // An absent or non-Boolean attribute counts as not a key.
        boolean isKeyField = Boolean.TRUE.equals(field.getAttribute(MetaAttribute.ATTR_FIELD_PRIMARY_KEY));
        return isKeyField;
    }

    protected abstract void handleKeyField(ClassEnhancer.ManagedField field, int index);
}
