/*
 * Wraps an object so that hashing and equality use its identity, which lets equals-based
 * collections hold it by reference; the nested Iterator hands back the wrapped objects.
 */
package com.pridevia.util;

import java.io.Serializable;

public class IdentityWrapper implements Serializable {
	private final Object wrapped;

	public IdentityWrapper(final Object wrapped) {
		this.wrapped = wrapped;
	}

	public int hashCode() {
		return System.identityHashCode(wrapped);
	}

	public boolean equals(final Object o) {
		return o instanceof IdentityWrapper && wrapped == ((IdentityWrapper) o).wrapped;
	}

	public Object get() {
		return wrapped;
	}

	public final String toString() {
		return String.valueOf(wrapped);
	}

	public static class Iterator extends WrappedIterator {
		public Iterator(final java.util.Iterator i) {
			super(i);
		}

		/**
		 * Null entries pass through, because null is stored unwrapped.
		 */
		public final Object next() {
			Object o = super.next();
			if (o != null) {
				o = ((IdentityWrapper) o).get();
			}
			return o;
		}
	}
}
