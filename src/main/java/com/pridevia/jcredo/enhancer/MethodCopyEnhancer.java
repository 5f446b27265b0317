package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.metadata.MetaMethod;
import com.pridevia.jcredo.enhancer.model.Enhancer;
import com.pridevia.jcredo.metadata.MetaBase;

import java.util.HashMap;

/**
 * This enhancer works by simply copying the annotated method into the class being enhanced.
 */
public class MethodCopyEnhancer extends Enhancer {
    /**
     * A static cache keyed by qualified method name and shared by all callers. A later request
     * with the same name reuses the first instance and its metadata.
     */
    private static HashMap instances = new HashMap();


    MethodCopyEnhancer() {
    }

    /**
     * Not supported by this enhancer.
     * @throws UnsupportedOperationException always.
     */
    public final Class getMetadataClass() {
        throw new UnsupportedOperationException();
    }

    protected final boolean allowChildren() {
        return (false);
    }

    /**
     * All MethodCopyEnhancer instances compare as 0 to each other, whatever method they copy.
     */
    public final int weakCompareTo(Object enhancer) {
        int ret = Integer.MAX_VALUE;
        if (enhancer instanceof MethodCopyEnhancer) {
            ret = 0;
        }
        return ret;
    }

    public static final Enhancer createInstance(MetaBase metadata) {
        // as per the contract if the metadata isn't acceptable I ought to throw the exception.
        if (!(metadata instanceof MetaMethod)) throw new IllegalArgumentException();

        String name = ((MetaMethod) metadata).getQualifiedName();
        Enhancer ret = (Enhancer) instances.get(name);
        if (ret == null) {
            ret = new MethodCopyEnhancer();
            ret.setMetadata(metadata);
            instances.put(name, ret);
        }
        return (ret);
    }

    /* (non-Javadoc)
     * @see com.pridevia.jcredo.enhancer.model.Enhancer#preload()
     */
    public final void preload() {
        // test for existence of the method.
        ClassEnhancer owner = (ClassEnhancer) this.owner;
        owner.getClassGen().containsMethod(
            ((MetaMethod) metaData).getName(), ((MetaMethod) metaData).getSignature());
    }
}
