package com.pridevia.jcredo.enhancer;

import java.util.Comparator;

import org.apache.bcel.generic.FieldGenOrMethodGen;

/**
 * Compares managed fields by their names only.
 */
public class FieldComparator implements Comparator {
    /**
     * Instances come only from getComparator, which returns a new one on every call.
     */
    private FieldComparator() {
        super();
    }

    /**
     * Retrieve the comparator for this class.
     * @return the comparator.
     */
    public static final FieldComparator getComparator() {
        return new FieldComparator();
    }

    /**
     *
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public final int compare(Object o1, Object o2) {
        // Any argument that is not a ManagedField throws ClassCastException. Fields with equal
        // names compare as 0, so a sorted set keeps only one of them.
        FieldGenOrMethodGen left = ((ClassEnhancer.ManagedField) o1).fg;
        FieldGenOrMethodGen right = ((ClassEnhancer.ManagedField) o2).fg;

        return left.getName().compareTo(right.getName());
    }
}
