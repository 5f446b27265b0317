/*
 * An iterator that delegates to another and records the last element returned in last, clearing it
 * on remove. Subclasses override next to transform what is returned.
 */
package com.pridevia.util;

import java.util.Iterator;

public class WrappedIterator implements java.util.Iterator {
	protected final Iterator it;
	protected Object last;

	public WrappedIterator(final Iterator it) {
		this.it = it;
	}

	public final boolean hasNext() {
		return it.hasNext();
	}

	public Object next() {
		return (last = it.next());
	}

	public void remove() {
		it.remove();
		last = null;
	}
}
