/*
 * A Pair with a third field. The hash adds third's hash to Pair's, and equality requires a
 * Triplet, Pair equality and an equal third. clone makes a new Triplet that shares the same three
 * objects.
 */
package com.pridevia.util;

public class Triplet extends Pair {
	public final Object third;

	public Triplet(Object first_, Object second_, Object third_) {
		super(first_, second_);
		third = third_;
	}

	public final int hashCode() {
		return super.hashCode() + ((third == null) ? 0 : third.hashCode());
	}

	public final boolean equals(final Object o) {
		return o == this
				|| (o instanceof Triplet && super.equals(o) && com.pridevia.util.Equals
						.equals(third, ((com.pridevia.util.Triplet)o).third));
	}

	public final Object clone() {
		return new Triplet(first, second, third);
	}

	public final String toString() {
		return new StringBuffer("Triplet[ ").append(first).append(", ")
				.append(second).append(", ").append(third).append(" ]")
				.toString();
	}
}
