/*
 * Sets the initial value of one generated field from initialValue, which must be set through
 * setInitialValue beforehand. Primitive and String fields get a constant value on their FieldGen.
 * Any other type goes to enhanceClassInit, which adds code to the class's static initializer only
 * for arrays. Instances never take children and report Integer.MAX_VALUE from weakCompareTo for
 * any argument.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.Enhancer;
import com.pridevia.jcredo.enhancer.util.PrideviaInstructionFactory;

import java.lang.reflect.Array;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.Type;

/**
 * This enhancer is only suitable for atomic
 * values. Other objects need their own initialization sniplet.
 */
public abstract class JDOFieldEnhancer extends Enhancer {
    protected String name;
    protected Type type;
    FieldGen fg;
    private Object initialValue;

    public final int weakCompareTo(Object obj) {
        return Integer.MAX_VALUE;
    }

    protected final boolean allowChildren() {
        return (false);
    }

    /**
     * The wrapper must match the field type exactly, for example an Integer for an int field; a
     * Long there, or null, makes the cast or unboxing throw. BOOLEAN is matched by identity, the
     * other basic types by equals.
     */
    public final void enhance() {
        if (type instanceof BasicType) {
            if (type == Type.BOOLEAN) {
                fg.setInitValue(((Boolean) initialValue).booleanValue());
            } else
                if (type.equals(Type.CHAR)) {
                    fg.setInitValue(((Character) initialValue).charValue());
                } else
                    if (type.equals(Type.SHORT)) {
                        fg.setInitValue(((Short) initialValue).shortValue());
                    } else
                        if (type.equals(Type.BYTE)) {
                            fg.setInitValue(((Byte) initialValue).byteValue());
                        } else
                            if (type.equals(Type.INT)) {
                                fg.setInitValue(((Integer) initialValue).intValue());
                            } else
                                if (type.equals(Type.FLOAT)) {
                                    fg.setInitValue(((Float) initialValue).floatValue());
                                } else
                                    if (type.equals(Type.DOUBLE)) {
                                        fg.setInitValue(((Double) initialValue).doubleValue());
                                    } else
                                        if (type.equals(Type.LONG)) {
                                            fg.setInitValue(((Long) initialValue).longValue());
                                        }
        } else
            if (type.equals(Type.STRING)) {
                fg.setInitValue((String) initialValue);
            } else {
                // Reached for any reference type other than String, including arrays and plain
                // objects.
                enhanceClassInit();
            }
    }

    protected final void enhanceClassInit() {
        ClassEnhancer owner = (ClassEnhancer) this.owner;
        InstructionList il = owner.getClassInit().getInstructionList();
        PrideviaInstructionFactory rif =
            new PrideviaInstructionFactory(
                owner.getClassGen(),
                owner.getLeastDerivedClassName());
        // For an int[] value of {1, 2, 3}, dim is 3: code creating a three-element array is
        // appended, then code filling it from the value. Array.getLength throws if the value is
        // not an array, and for non-array types nothing is appended.
        if (type instanceof ArrayType) {
            int dim = Array.getLength(getInitialValue());
            rif.createNewArray(il, (ArrayType) type, dim);
            rif.createFillArray(il, getInitialValue());
        }
    }

    /**
     * @return Object return the initialValue.
     */
    protected final Object getInitialValue() {
        return initialValue;
    }

    /**
     * @param initialValue the initialValue to set.
     */
    protected final void setInitialValue(Object initialValue) {
        this.initialValue = initialValue;
    }

}
