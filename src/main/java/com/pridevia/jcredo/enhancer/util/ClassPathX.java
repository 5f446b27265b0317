package com.pridevia.jcredo.enhancer.util;

import com.pridevia.util.Equals;

import org.apache.bcel.util.ClassPath;

public class ClassPathX extends ClassPath{

    private final Object tag;

    public ClassPathX(final String path, final Object tag) {
        super(path);

        this.tag = tag;
    }

    /**
     * Two paths with the same path string but different tags are not equal.
     */
    public final boolean equals(final Object o) {
        if(super.equals(o) && o instanceof ClassPathX) {
            final ClassPathX classPathX = (ClassPathX)o;

            return Equals.equals(tag, classPathX.tag);
        }
        return false;
    }

    /**
     * Mixes the tag into the hash so that it stays consistent with equals.
     */
    public final int hashCode() {
        return super.hashCode() + Equals.hashCode(tag, null, null);
    }
}
