/*
 * Wraps a TrackedTreeSet's iterator so that each removal made through it is also reported to the
 * owning set.
 */
package com.pridevia.jcredo.wrappers;

import com.pridevia.util.WrappedIterator;

import java.util.Iterator;

class TrackedTreeSetIterator extends WrappedIterator {
	private final TrackedTreeSet owner;
	TrackedTreeSetIterator(TrackedTreeSet owner,Iterator it) {
		super(it);
		this.owner = owner;
	}
	public final void remove() {		
		Object o = last;
		super.remove();
		if (o != null) TrackedTreeSet.removeFromOwner(owner,o);
	}
}
