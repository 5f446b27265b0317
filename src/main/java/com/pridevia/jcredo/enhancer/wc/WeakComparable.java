package com.pridevia.jcredo.enhancer.wc;

/**
 * Objects that are ordered only within their own group. weakCompareTo returns INVALID across
 * groups instead of throwing.
 */
public interface WeakComparable {

    /**
     * This value should be returned if objects cannot be compared
     */
    int INVALID = Integer.MAX_VALUE;

    boolean equals(Object object);

    int hashCode();

    /**
     * Compares this <code>WeakComparable</code> with <code>other</code> and returns a negative
     * integer, zero, or a positive integer if this is less than, equal to,
     * or greater than <code>other</code>, or {@link #INVALID} if the two
     * objects cannot be compared.
     */
    int weakCompareTo(Object other);

}
