/*
 * A set that matches elements by reference and iterates them in insertion order, by storing
 * IdentityWrapper objects in a LinkedHashSet and unwrapping them in its iterator.
 */
package com.pridevia.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class LinkedIdentityHashSet extends AbstractSet {
	protected final Set underlying;

	public LinkedIdentityHashSet() {
		this(new LinkedHashSet());
	}

	public LinkedIdentityHashSet(final int initialCapacity,
			final float loadFactor) {
		this(new LinkedHashSet(initialCapacity, loadFactor));
	}

	protected LinkedIdentityHashSet(final Set underlying) {
		// An element already present would not be wrapped, so the iterator's cast to
		// IdentityWrapper would fail on it.
		if (!underlying.isEmpty()) {
			throw new IllegalArgumentException("underlying set must be empty");
		}
		this.underlying = underlying;
	}

	/**
	 * Null is stored as itself, so the underlying set treats it as one ordinary element.
	 */
	protected Object wrap(final Object element) {
		if (element == null)
			return element;
		return new IdentityWrapper(element);
	}

	public final boolean add(final Object element) {
		return underlying.add(wrap(element));
	}

	public final boolean remove(final Object element) {
		return underlying.remove(wrap(element));
	}

	public final boolean contains(final Object element) {
		return underlying.contains(wrap(element));
	}

	public final void clear() {
		underlying.clear();
	}

	public final int size() {
		return underlying.size();
	}

	public final Iterator iterator() {
		return new IdentityWrapper.Iterator(underlying.iterator());
	}
}
