/*
 * A MapToSet backed by a WeakHashMap, so members can be collected when nothing else holds them.
 * The collection constructor sizes the map to at least 11.
 */
package com.pridevia.util;

import java.util.Map;
import java.util.WeakHashMap;

public class WeakHashSet extends MapToSet {
	public WeakHashSet() {
	}

	public WeakHashSet(int initialCapacity) {
		super(initialCapacity);
	}

	public WeakHashSet(final java.util.Collection c) {
		this(Math.max(c.size() + 5, 11));
		addAll(c);
	}

	protected final Map createMap(final int initialCapacity) {
		return new WeakHashMap(initialCapacity);
	}
}
