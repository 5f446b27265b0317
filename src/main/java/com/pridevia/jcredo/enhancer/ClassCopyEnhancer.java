/*
 * Loads a template class from the templates package through the BCEL repository. On enhance, it
 * copies that class into the owning class enhancer's class under construction, then logs the
 * resulting constant pool at FINEST. createInstance builds the full name and attaches the factory,
 * preload does nothing, and allowChildren returns false.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.Enhancer;
import com.pridevia.jcredo.enhancer.model.EnhancerFactory;
import com.pridevia.jcredo.enhancer.util.ClassUtils;
import com.pridevia.jcredo.excp.FatalEnhancerException;

import java.util.logging.Level;

import javax.jdo.JDOUserException;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;

public class ClassCopyEnhancer
extends ClassEnhancer {
    Throwable initCause;
    String className;
    private static final String PRIDEVIA_TEMPLATES_PACKAGE = "com.pridevia.jcredo.enhancer.templates.";

    ClassCopyEnhancer(String className) {
        this.className = className;
        // A lookup failure is kept in initCause and rethrown as a JDOUserException, so
        // constructing with an unknown name fails at once.
        try {
            this.clazz = Repository.lookupClass(className);
            this.classGen = new ClassGen(this.clazz);
        }
        catch (ClassNotFoundException e) {
            this.initCause = e;
            throw new JDOUserException(e.getMessage(), (Throwable)e);
        }
    }

    @Override
    public final void preload() {
    }

    @Override
    protected final boolean allowChildren() {
        return false;
    }

    @Override
    public final void enhance() {
        // Aborts with a FatalEnhancerException when a lookup failure was recorded.
        if (this.initCause != null) {
            throw new FatalEnhancerException("Can not find class; aborting", this.initCause);
        }
        // The owner must be a ClassEnhancer, since its ClassGen is the copy target; the trace
        // below then reads that same owner's pool after the copy.
        ClassEnhancer owner = (ClassEnhancer)this.owner;
        ClassUtils.copyClass(this.classGen, owner.getClassGen());
        this.traceConstancePool(Level.FINEST);
    }

    private final void traceConstancePool(Level level) {
        // Returns before walking the pool when the level is not loggable, so the per-entry strings
        // are built only when they will be logged.
        if (!this.getLogger().isLoggable(level)) {
            return;
        }
        ConstantPoolGen pool = ((ClassEnhancer)this.owner).getClassGen().getConstantPool();
        int size = pool.getSize();
        for (int i = 0; i < size; ++i) {
            Constant c = pool.getConstant(i);
            String s = new StringBuilder("ClassCopyEnhancer finds at position [").append(i).append("]").append(c).toString();
            this.getLogger().finest(s);
        }
    }

    /**
     * Resolves the simple template name against the templates package. Example: "Foo" becomes
     * "com.pridevia.jcredo.enhancer.templates.Foo".
     */
    public static final Enhancer createInstance(EnhancerFactory enhFactory, Object enhanceableClassName) {
        // The argument must be a String; any other object makes the cast throw ClassCastException.
        String TEMPLATES_PKG = ClassCopyEnhancer.getPackageForClass((String)enhanceableClassName);
        String fullClassName = new StringBuilder(String.valueOf(TEMPLATES_PKG)).append((String)enhanceableClassName).toString();
        ClassCopyEnhancer enhancer = new ClassCopyEnhancer(fullClassName);
        // Set after construction, so a failed lookup in the constructor throws before any factory
        // is attached.
        enhancer.enhancerFactory = enhFactory;
        return enhancer;
    }

    /**
     * Returns the same package for every name; the argument is not read.
     */
    protected static final String getPackageForClass(String enhanceableClassName) {
        return PRIDEVIA_TEMPLATES_PACKAGE;
    }
}
