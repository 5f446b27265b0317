/*
 * Extends RefMap with map-style views: keySet, values and entrySet are each built on first use and
 * cached in volatile fields. Every view iterates the backing HashMap through EntrySetIterator,
 * whose accept admits only entries whose referent is still live. Size, clear, contains and remove
 * on the views delegate to the owning RefMap, so the same expunging and recency rules apply.
 * equals compares entry by entry against any java.util.Map.
 */
package com.pridevia.util;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RefMapX extends RefMap implements PinnableMap {
	private transient volatile Set entrySetCache;

	private transient volatile Set keySetCache;

	private transient volatile Collection valuesCache;

	public RefMapX() {
	}

	public RefMapX(int keepRecent, final boolean softRefs) {
		super(keepRecent, softRefs);
	}

	public final boolean containsValue(final Object value) {
		return values().contains(value);
	}

	public final Set keySet() {
		if (keySetCache == null) {
			keySetCache = new AbstractSet() {
				private final RefMapX owner = RefMapX.this;

				public final Iterator iterator() {
					return owner.new KeyValueIterator(true);
				}

				public final int size() {
					return owner.size();
				}

				public final boolean remove(final Object o) {
					// A key whose value was already collected counts as not removed.
					return owner.remove(o) != null;
				}

				public final boolean contains(final Object o) {
					// containsKey does not touch recency, so membership tests leave recent
					// unchanged.
					return owner.containsKey(o);
				}

				public final void clear() {
					owner.clear();
				}
			};
		}
		return keySetCache;
	}

	public final Collection values() {
		if (valuesCache == null) {
			valuesCache = new AbstractCollection() {
				private final RefMapX owner = RefMapX.this;

				public final Iterator iterator() {
					return owner.new KeyValueIterator(false);
				}

				public final int size() {
					return owner.size();
				}

				public final void clear() {
					owner.clear();
				}
			};
		}
		return valuesCache;
	}

	public final Set entrySet() {
		return (entrySetCache != null) ? entrySetCache
				: (entrySetCache = new EntrySet());
	}

	/**
	 * Sizes are compared first. A ClassCastException or NullPointerException from the other map's
	 * lookups counts as "not equal" rather than propagating.
	 */
	public final boolean equals(final Object o) {
		if (o == this) {
			return true;
		}

		if (!(o instanceof java.util.Map)) {
			return false;
		}
		java.util.Map m = (java.util.Map)o;
		if (m.size() != size()) {
			return false;
		}

		try {
			Iterator i = entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry e = (Map.Entry)i.next();
				Object key = e.getKey();
				Object value = e.getValue();
				if (value == null) {
					if (!((m.get(key) == null) && m.containsKey(key))) {
						return false;
					}
				} else {
					Object mValue = m.get(key);
					if (!value.equals(mValue)) {
						return false;
					}
				}
			}
		} catch (ClassCastException e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		}

		return true;
	}

	private class EntrySet extends AbstractSet {
		private final RefMapX owner = RefMapX.this;

		public final Iterator iterator() {
			// Each entry is wrapped as an immutable snapshot, so setValue throws and later changes
			// to the map are not reflected.
			final Iterator it = new EntrySetIterator(owner.map.entrySet().iterator());
			return new Iterator() {
				public boolean hasNext() {
					return it.hasNext();
				}

				public Object next() {
					Map.Entry e = (Map.Entry)it.next();
					// The referent is read again here, after accept saw it live.
					return new AbstractMap.SimpleImmutableEntry(e.getKey(),
							((RefMap.Entry)e.getValue()).get());
				}

				public void remove() {
					// Removes the mapping from the backing HashMap directly, bypassing doPut.
					it.remove();
				}
			};
		}

		public final boolean contains(final Object o) {
			if (!(o instanceof Map.Entry)) {
				return false;
			}
			Map.Entry e = (Map.Entry)o;
			// Null keys and null values are never live mappings here, so they are rejected without
			// a lookup. The get call below also touches recency.
			if (e.getKey() == null) {
				return false;
			}
			if (e.getValue() == null) {
				return false;
			}
			Object val = owner.get(e.getKey());
			return Equals.equals(val, e.getValue());
		}

		public final boolean remove(final Object o) {
			// Locking the owner makes the contains check and the removal one step with respect to
			// RefMap's synchronized methods.
			synchronized (owner) {
				if (contains(o)) {
					return owner.remove(((Map.Entry)o).getKey()) != null;
				} else {
					return false;
				}
			}
		}

		public final int size() {
			return owner.size();
		}

		public final void clear() {
			owner.clear();
		}
	}

	private static class EntrySetIterator extends ForwardCondIterator {
		EntrySetIterator(Iterator it) {
			super(it);
		}

		protected final boolean accept() {
			Map.Entry val = (Map.Entry)lookedForward;
			// Rejects entries whose soft or weak referent has been cleared. A HardEntry always
			// passes.
			return (val != null) && (((RefMap.Entry)val.getValue()).get() != null);
		}

		public final void remove() {
			underlying.remove();
		}
	}

	private class KeyValueIterator extends WrappedIterator {
		final boolean returnKeys;

		KeyValueIterator(boolean returnKeys) {
			super(new EntrySetIterator(RefMapX.this.map.entrySet().iterator()));
			this.returnKeys = returnKeys;
		}

		public final Object next() {
			Map.Entry val = (Map.Entry)super.next();
			// For values, the Entry is dereferenced again to return the live object rather than
			// the wrapper.
			return returnKeys ? val.getKey()
					: ((RefMap.Entry)val.getValue()).get();
		}
	}
}
