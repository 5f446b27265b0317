/*
 * Base for generating the jdoGet and jdoSet mediator methods of one managed field. The constructor
 * caches the field's type and name, and preload records the least-derived class name. The
 * subclass's isReading decides both the name prefix and the signature.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.MethodEnhancer;

import org.apache.bcel.classfile.AccessFlags;
import org.apache.bcel.generic.FieldGenOrMethodGen;
import org.apache.bcel.generic.Type;

public abstract class BasicMediatorEnhancer
extends MethodEnhancer {
    ClassEnhancer.ManagedField mf;
    Type fieldType;
    String fieldName;
    String leastDerivedClassName;
    private static final String GET_NAME_BASE = "jdoGet";
    private static final String SET_NAME_BASE = "jdoSet";

    public BasicMediatorEnhancer(ClassEnhancer.ManagedField mf) {
        this.mf = mf;
        this.fieldType = ((FieldGenOrMethodGen)mf.fg).getType();
        this.fieldName = ((FieldGenOrMethodGen)mf.fg).getName();
    }

    @Override
    public final void preload() {
        super.preload();
        this.leastDerivedClassName = this.getClassEnhancer().getLeastDerivedClassName();
    }

    /**
     * Starts from the field's own flags and adds ACC_STATIC (8) and ACC_FINAL (16) when they are
     * missing; for example, a private field (2) yields 26, which is private static final.
     */
    @Override
    protected final int getAccessFlags() {
        int accessFlags = ((AccessFlags)this.mf.fg).getAccessFlags();
        if (!((AccessFlags)this.mf.fg).isStatic()) {
            accessFlags += 8;
        }
        if (!((AccessFlags)this.mf.fg).isFinal()) {
            accessFlags += 16;
        }
        return accessFlags;
    }

    @Override
    public final String getMethodName() {
        String prefix;
        if (this.mf != null) {
            // For a field named age this gives jdoGetage or jdoSetage; the field name is appended
            // unchanged.
            prefix = this.isReading() ? "jdoGet" : "jdoSet";
            return new StringBuilder(String.valueOf(prefix)).append(((FieldGenOrMethodGen)this.mf.fg).getName()).toString();
        }
        return super.toString();
    }

    protected abstract boolean isReading();

    public final String getMethodSignature() {
        ClassEnhancer cEnh = this.getClassEnhancer();
        Type fieldType = ((FieldGenOrMethodGen)this.mf.fg).getType();
        Type[] parmsT = this.isReading() ? new Type[]{cEnh.getClassType()} : new Type[]{cEnh.getClassType(), fieldType};
        String signature = Type.getMethodSignature(this.isReading() ? ((FieldGenOrMethodGen)this.mf.fg).getType() : Type.VOID, parmsT);
        return signature;
    }
}
