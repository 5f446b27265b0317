/*
 * Holds two values in public final fields and compares, hashes and prints them by value.
 */
package com.pridevia.util;

import java.io.Serializable;

/**
 * An immutable pair of values. Equality is by value and null-safe; subclasses that add values
 * override equals and hashCode.
 */
public class Pair implements Serializable, Cloneable {
	public final Object first;
	public final Object second;

	public Pair(Object first_, Object second_) {
		first = first_;
		second = second_;
	}

	public int hashCode() {
		// Example: a null first and a second of "x" hash to "x".hashCode(), because a null side
		// counts as 0.
		return ((first == null) ? 0 : first.hashCode()) * 31
				+ ((second == null) ? 0 : second.hashCode());
	}

	public boolean equals(final Object o) {
		return o == this
				|| (o instanceof Pair && Equals.equals(first, ((Pair)o).first)
						&& Equals.equals(second, ((Pair)o).second));
	}

	public Object clone() {
		// The copy shares the same two values; the values themselves are not cloned.
		return new Pair(first, second);
	}

	public String toString() {
		return new StringBuffer("Pair[ ").append(first).append(", ")
				.append(second).append(" ]").toString();
	}
}
