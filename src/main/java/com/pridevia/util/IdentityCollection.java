/*
 * Gives a collection whose add, remove and contains match elements by reference, by storing each
 * non-null element in an IdentityWrapper and unwrapping it again during iteration.
 */
package com.pridevia.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public class IdentityCollection extends AbstractCollection {
	protected final Collection underlying;

	public IdentityCollection(final Collection underlying) {
		this.underlying = underlying;
	}

	public final int size() {
		return underlying.size();
	}

	/**
	 * Null stays unwrapped, so null elements follow the underlying collection's own rules.
	 */
	protected final Object wrap(Object o) {
		if (o != null) {
			o = new IdentityWrapper(o);
		}
		return o;
	}

	public final boolean add(Object o) {
		o = wrap(o);
		return underlying.add(o);
	}

	public final boolean remove(Object o) {
		o = wrap(o);
		return underlying.remove(o);
	}

	public final boolean contains(Object o) {
		return underlying.contains(wrap(o));
	}

	public final Iterator iterator() {
		return new IdentityWrapper.Iterator(underlying.iterator());
	}
}
