/*
 * An ArrayList that stores each element wrapped in a WeakRef, or a SoftRef when soft is set; null
 * is stored as NULL_MARKER. Reads unwrap the stored value, so an element can turn null once it is
 * collected. The wrappers' equals compares referents, so indexOf and remove(Object) find elements
 * with a fresh wrapper. addStrong and setStrong store objects unwrapped, which holds them
 * strongly. fastRemove nulls a slot without shifting, and addRandom refills the first slot that
 * reads as null.
 */
package com.pridevia.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class WeakList extends ArrayList {
	private final static Object NULL_MARKER = new Object();

	private final boolean soft;

	/**
	 * Identity matches first. A Reference argument is compared by its referent, and anything else
	 * is compared directly. A cleared referent never matches, except by identity.
	 */
	private static final boolean referentEquals(final Reference r,
			final Object o) {
		if (r == o) {
			return true;
		}
		final Object referent = r.get();
		if (o instanceof Reference) {
			return referent != null && referent.equals(((Reference)o).get());
		} else {
			return referent != null && referent.equals(o);
		}
	}

	public WeakList() {
		this(16, false);
	}

	public WeakList(final int initialCap, final boolean soft) {
		super(initialCap);
		this.soft = soft;
	}

	public final Object get(final int index) {
		return unwrap(super.get(index));
	}

	public final boolean add(final Object o) {
		return super.add(wrap(o));
	}

	public final boolean addStrong(final Object o) {
		return super.add(o);
	}

	public final boolean remove(final Object o) {
		// ArrayList calls the argument's equals, so the fresh wrapper compares referents and finds
		// both wrapped and strong elements. It removes only the first match.
		return super.remove(wrap(o));
	}

	public final Object remove(final int index) {
		return unwrap(super.remove(index));
	}

	public final boolean setStrong(final Object o) {
		// The first element equal to o is replaced by o itself, unwrapped, which keeps it strongly
		// reachable.
		final int i = indexOf(o);
		if (i >= 0) {
			super.set(i, o);
		}
		return i >= 0;
	}

	public final int indexOf(final Object o) {
		// indexOf(null) wraps to NULL_MARKER, which matches only by identity. It finds slots set
		// to null, not slots whose referent was collected.
		return super.indexOf(wrap(o));
	}

	public final int lastIndexOf(final Object o) {
		return super.lastIndexOf(wrap(o));
	}

	public final boolean addAll(final Collection c) {
		boolean b = false;
		for (Iterator i = c.iterator(); i.hasNext();) {
			final Object obj = i.next();
			b |= add(obj);
		}
		return b;
	}

	public final boolean addAll(final int index, final Collection c) {
		final Object[] arr = c.toArray();
		for (int i = 0; i < arr.length; i++) {
			arr[i] = wrap(arr[i]);
		}
		return super.addAll(index, Arrays.asList(arr));
	}

	public final int addRandom(final Object o) {
		final int s = size();
		for (int i = 0; i < s; i++) {
			// Both explicitly nulled slots and collected referents read as null here, so either
			// kind can be reused.
			if (get(i) == null) {
				set(i, o);
				return i;
			}
		}
		add(o);
		return s;
	}

	/**
	 * Setting the slot to null keeps every other index stable, unlike remove, which shifts later
	 * elements left.
	 */
	public final boolean fastRemove(final Object o) {
		final int i = indexOf(o);
		if (i >= 0) {
			set(i, null);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Iterates through get, so elements come out unwrapped (ArrayList's own iterator reads the
	 * stored references directly).
	 */
	public final Iterator iterator() {
		return new Iterator() {
			private int cursor, last = -1;

			public boolean hasNext() {
				return cursor < size();
			}

			public Object next() {
				if (cursor >= size()) {
					throw new NoSuchElementException();
				}
				return get(last = cursor++);
			}

			public void remove() {
				if (last < 0) {
					throw new IllegalStateException();
				}
				// Calls ArrayList's remove(int) directly. Resetting the cursor to last means the
				// element that shifted into that slot is not skipped.
				WeakList.super.remove(last);
				cursor = last;
				last = -1;
			}
		};
	}

	public final Iterator safeIterator() {
		return new ForwardCondIterator(iterator()) {
			protected final boolean accept() {
				// Skips slots that are null or whose referent was collected.
				return lookedForward != null;
			}

			public final void remove() {
				underlying.remove();
			}
		};
	}

	protected final Object wrap(final Object o) {
		if (o == null) {
			return NULL_MARKER;
		} else {
			// No queue is given, so cleared wrappers stay in the list until they are removed or
			// overwritten.
			final Reference ref = soft ? (Reference)new SoftRef(o, null)
					: (Reference)new WeakRef(o, null);
			return ref;
		}
	}

	protected final Object unwrap(final Object o) {
		if (o instanceof Reference) {
			return ((Reference)o).get();
		} else if (o == NULL_MARKER) {
			return null;
		} else {
			// Strong elements added by addStrong or setStrong come back as stored.
			return o;
		}
	}

	public final Object set(final int index, final Object o) {
		return unwrap(super.set(index, wrap(o)));
	}

	public final void add(final int index, final Object o) {
		super.add(index, wrap(o));
	}

	/**
	 * A given list is cleared and refilled with the live, non-null elements in index order.
	 */
	public final java.util.List getCopy(List l) {
		int size = size();
		if (l == null) {
			l = new ArrayList(size);
		}
		l.clear();
		for (int i = 0; i < size; i++) {
			Object o = get(i);
			if (o != null) {
				l.add(o);
			}
		}
		return l;
	}

	public final Object[] toArray() {
		// The array holds only live elements, so its length can be less than size().
		return getCopy(null).toArray();
	}

	public final Object[] toArray(Object[] o) {
		return getCopy(null).toArray(o);
	}

	static final boolean referentEqualsOf(final Reference r, final Object o) {
		return referentEquals(r, o);
	}

	private static class WeakRef extends WeakReference {
		WeakRef(final Object o, final ReferenceQueue queue) {
			super(o, queue);
		}

		public final boolean equals(final Object o) {
			return WeakList.referentEqualsOf(this, o);
		}
	}

	private static class SoftRef extends SoftReference {
		SoftRef(final Object o, final ReferenceQueue queue) {
			super(o, queue);
		}

		public final boolean equals(final Object o) {
			return WeakList.referentEqualsOf(this, o);
		}
	}
}
