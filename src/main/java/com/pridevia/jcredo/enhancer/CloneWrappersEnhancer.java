/*
 * Generates protected void rflxjdocloneWrappers(Object). It first delegates to the
 * persistence-capable superclass's version, if there is one, with the same argument. It then
 * replaces each managed object-typed field of this class with the result of the static
 * rflxjdocloneWrapper on the least derived class, cast back to the field's type. Fields of the
 * types in EXCLUDED_TYPES, primitive fields and array fields are left untouched.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;
import com.pridevia.jcredo.enhancer.util.PrideviaInstructionFactory;
import com.pridevia.jcredo.enhancer.util.TypeMapper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.FieldGenOrMethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

public class CloneWrappersEnhancer extends MethodEnhancer {

    /**
     * String, BigDecimal, BigInteger and the primitive wrapper types; fields of these types are
     * never passed to rflxjdocloneWrapper.
     */
    private static final Set EXCLUDED_TYPES = new HashSet(Arrays.asList(new Type[] {
                                                    Type.STRING,
                                                    TypeMapper.BIGDECIMAL_TYPE,
                                                    TypeMapper.BIGINTEGER_TYPE,
                                                    TypeMapper.BOOLEAN_W_TYPE,
                                                    TypeMapper.BYTE_W_TYPE,
                                                    TypeMapper.CHAR_W_TYPE,
                                                    TypeMapper.DOUBLE_W_TYPE,
                                                    TypeMapper.FLOAT_W_TYPE,
                                                    TypeMapper.INTEGER_W_TYPE,
                                                    TypeMapper.LONG_W_TYPE,
                                                    TypeMapper.SHORT_W_TYPE
                                            }));

    protected final void createMethod() {

        ClassEnhancer ce = getClassEnhancer();
        int managedFieldsCount = ce.getManagedFieldsCount();
        String wrapperClassName = ce.getLeastDerivedClassName();

        // INVOKESPECIAL calls the superclass implementation directly, and it runs before this
        // class's fields are processed. Each level therefore handles its ancestors' fields first,
        // starting from the least derived class.
        if(ce.getPersistenceCapableSuperclass() != null) {
            this.il.append(org.apache.bcel.generic.InstructionConstants.ALOAD_0);
            this.il.append(org.apache.bcel.generic.InstructionConstants.ALOAD_1);
            this.il.append(rif.createInvoke(ce
                    .getPersistenceCapableSuperclass(),
                    "rflxjdocloneWrappers", Type.VOID,
                    PrideviaInstructionFactory.OBJECT_METHOD_ARG,
                    org.apache.bcel.Constants.INVOKESPECIAL));
        }

        for (int i = 0; i < managedFieldsCount; i++) {
            ClassEnhancer.ManagedField mf = ce.getManagedField(i);
            // ObjectType excludes arrays and primitives, which BCEL represents with other Type
            // classes.
            if (((FieldGenOrMethodGen) mf.fg).getType() instanceof ObjectType) {
                ObjectType type = (ObjectType) ((FieldGenOrMethodGen)mf.fg).getType();
                if (!EXCLUDED_TYPES.contains(type)) {
                    String fieldName = ((FieldGenOrMethodGen) mf.fg).getName();
                    // The emitted sequence is this, this.f, call, checkcast, putfield, that is
                    // this.f = (T) rflxjdocloneWrapper(this.f). The argument in local 1 is not
                    // used for these fields.
                    this.il
                            .append(org.apache.bcel.generic.InstructionConstants.ALOAD_0);
                    this.il
                            .append(org.apache.bcel.generic.InstructionConstants.ALOAD_0);
                    this.il
                            .append(rif.createGetField(className, fieldName, type));
                    this.il
                            .append(rif.createInvoke(wrapperClassName,
                                    "rflxjdocloneWrapper", Type.OBJECT,
                                    PrideviaInstructionFactory.OBJECT_METHOD_ARG,
                                    Constants.INVOKESTATIC));
                    this.il
                            .append(rif.createCheckCast(type));
                    this.il
                            .append(rif.createPutField(className, fieldName, type));
                }
            }
        }

        // A single RETURN ends the method even when no field qualifies.
        this.il.append(org.apache.bcel.generic.InstructionConstants.RETURN);
    }

    @Override
    protected final int getAccessFlags() {
        return Constants.ACC_PROTECTED;
    }

    @Override
    public final String getMethodSignature() {
        return Type.getMethodSignature(Type.VOID, PrideviaInstructionFactory.OBJECT_METHOD_ARG);
    }

    @Override
    public final String getMethodName() {
        return "rflxjdocloneWrappers";
    }
}
