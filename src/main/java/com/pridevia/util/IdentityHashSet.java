/*
 * A set backed by an IdentityHashMap, so two elements match only when they are the same object.
 */
package com.pridevia.util;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

public class IdentityHashSet extends MapToSet implements Cloneable {
	public IdentityHashSet() {
	}

	public IdentityHashSet(final int size) {
		super(size);
	}

	public IdentityHashSet(final Collection c) {
		// Adds headroom, so 3 elements give capacity 11 and 20 give 25.
		this(Math.max(c.size() + 5, 11));
		addAll(c);
	}

	protected final Map createMap(final int size) {
		return new IdentityHashMap(size);
	}

	public final Object clone() {
		try {
			final IdentityHashSet clone = (IdentityHashSet) super.clone();
			// super.clone copies only the map reference, so without this copy both sets would
			// share members.
			clone.map = (IdentityHashMap) ((IdentityHashMap) map).clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}
}
