package com.pridevia.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * A set made of the keys of a map that the subclass chooses. That map decides how elements
 * compare.
 */
public abstract class MapToSet extends AbstractSet {
	// Dummy value to associate with an Object in the backing Map
	protected static final Object PRESENT = new Object();

	/**
	 * The map is transient and is rebuilt by readObject from the element list that writeObject
	 * stores.
	 */
	protected transient Map map;

	protected abstract Map createMap(final int capacity);

	public MapToSet() {
		this(11);
	}

	/**
	 * createMap runs inside the constructor, before subclass fields are set, so implementations
	 * must not depend on instance state.
	 */
	public MapToSet(final int i) {
		map = createMap(i);
	}

	public MapToSet(final Collection c) {
		this(Math.max(c.size() + 5, 11));
		addAll(c);
	}

	public final Iterator iterator() {
		return map.keySet().iterator();
	}

	public final int size() {
		return map.size();
	}

	public final boolean isEmpty() {
		return map.isEmpty();
	}

	public final boolean contains(final Object o) {
		return map.containsKey(o);
	}

	public final boolean add(final Object o) {
		// Values are always PRESENT, so put returns null only for a new key.
		return map.put(o, PRESENT) == null;
	}

	public final boolean remove(final Object o) {
		// The result is true only when the key was present, since every value is PRESENT.
		return map.remove(o) == PRESENT;
	}

	public final void clear() {
		map.clear();
	}

	private synchronized final void writeObject(ObjectOutputStream s)
			throws IOException {
		// Write out any hidden stuff
		s.defaultWriteObject();

		// The count goes first so readObject knows how many elements follow.
		int size = size();
		// Write out element count, then all elements in iteration order.
		s.writeInt(size);
		for (java.util.Iterator i = iterator(); i.hasNext();)
			s.writeObject(i.next());
	}

	private synchronized final void readObject(ObjectInputStream s)
			throws ClassNotFoundException, IOException {
		// Read in any hidden stuff
		s.defaultReadObject();

		// Read in size
		int size = s.readInt();
		// The map is null after defaultReadObject. It is recreated with the stored count as its
		// capacity before elements are added.
		map = createMap(size);

		// Read in all elements
		for (int i = 0; i < size; i++)
			add(s.readObject());
	}
}
