/*
 * Maps keys to values held through soft or weak references, so the garbage collector may drop
 * values that nothing else holds, while keeping strong hold of the most recently used values and
 * of pinned ones. Each key maps to an Entry: a SoftEntry or WeakEntry normally, or a HardEntry
 * when pinned. The recent collection holds strong references to up to keepRecent values, so those
 * stay alive. Before it reads or writes, each public path calls expungeStale, which drains the
 * reference queue and removes mappings whose referent was collected. All writes go through doPut,
 * which replaces the entry, invalidates the old one and updates recent.
 */
package com.pridevia.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RefMap {
	/**
	 * Values are Entry objects. A key whose referent was collected stays here until its entry
	 * comes off the queue in expungeStale.
	 */
	protected final Map map = new HashMap();
	/**
	 * Soft and weak entries are registered here and arrive here once the collector clears them.
	 * Entries made before clear() stay tied to the replaced queue.
	 */
	private ReferenceQueue queue = new ReferenceQueue();
	/**
	 * Holds values, not keys, so each listed value stays strongly reachable. removeOldest drops
	 * whichever element the iterator yields first.
	 */
	protected final Collection recent;
	private int keepRecent;
	private boolean soft;

	public RefMap() {
		this(15, true);
	}

	/**
	 * keepRecent is set before createRecent runs because createRecent, and SoftCache's override of
	 * it, read it.
	 */
	public RefMap(int keepRecent, boolean softRefs) {
		setKeepRecent(keepRecent);
		setSoft(softRefs);
		recent = createRecent();
	}

	protected Collection createRecent() {
		// The capacity is never below 2, so keepRecent 0 gives a capacity of 2.
		return new LinkedIdentityHashSet(Math.max(keepRecent, 2), 0.8f);
	}

	/**
	 * The soft flag is read at each creation, so setSoft affects only entries made after the call.
	 */
	protected final Entry createReference(final Object key, final Object referent, final ReferenceQueue queue) {
		return soft ? new SoftEntry(key, referent, queue)
				: new WeakEntry(key, referent, queue);
	}

	/**
	 * The queue is ignored: a hard entry is never enqueued, so only an explicit remove or unpin
	 * takes it out.
	 */
	protected final Entry createPinReference(final Object key, final Object referent, final ReferenceQueue queue) {
		return new HardEntry(key, referent);
	}

	public final void setKeepRecent(int i) {
		// A lower value takes effect at the next trimRecent, which runs from doPut or touchRecent,
		// not here.
		keepRecent = i;
	}

	public final int getKeepRecent() {
		return keepRecent;
	}

	public final void setSoft(boolean b) {
		soft = b;
	}

	public final boolean isSoft() {
		return soft;
	}

	/**
	 * A null key marks an entry that doPut invalidated after a newer put or a remove. Skipping it
	 * keeps a newer mapping under the same key from being deleted.
	 */
	private final void expungeStale() {
		Entry ref;
		while ((ref = (Entry)queue.poll()) != null) {
			if (ref.getKey() != null) {
				map.remove(ref.getKey());
			}
		}
	}

	public final synchronized boolean pin(final Object key) {
		return doPin(key, true);
	}

	public final synchronized void pinAll(final Collection c) {
		for (Iterator i = c.iterator(); i.hasNext();) {
			doPin((Object) i.next(), true);
		}
	}

	public final synchronized boolean unpin(final Object key) {
		return doPin(key, false);
	}

	public final synchronized void unpinAll(final Collection c) {
		for (Iterator i = c.iterator(); i.hasNext();) {
			doPin((Object) i.next(), false);
		}
	}

	/**
	 * Pins or unpins by removing the mapping and putting the same value back with force set. It
	 * returns false when the key is absent or its value was already collected. On pinning, the
	 * value leaves recent and stays out of it; on unpinning, it returns to recent as the newest.
	 */
	protected final boolean doPin(final Object key, final boolean val) {
		Object removed = remove(key);
		if (removed == null) {
			return false;
		} else {
			doPut(key, removed, val ? Boolean.TRUE : Boolean.FALSE);
			return true;
		}
	}

	/**
	 * A missing key or a collected value does nothing; otherwise the value becomes the newest in
	 * recent.
	 */
	public final synchronized void hit(final Object key) {
		touchRecent(get(key));
	}

	private final void touchRecent(Object ref) {
		if (ref != null) {
			// Removing before adding moves a value that is already present to the end of the
			// iteration order.
			recent.remove(ref);
			recent.add(ref);
			trimRecent();
		}
	}

	/**
	 * Drops the oldest of recent down to keepRecent; with keepRecent at 0 or below, recent is
	 * emptied.
	 */
	private final void trimRecent() {
		while (!recent.isEmpty() && recent.size() > keepRecent) {
			removeOldest();
		}
	}

	/**
	 * A null referent means removal in doPut, so this map can never store null as a value.
	 */
	public final Object remove(final Object key) {
		return put(key, null);
	}

	public final synchronized Object put(final Object key, final Object referent) {
		return doPut(key, referent, null);
	}

	public final synchronized void removeAll(final Collection keys) {
		for (Iterator it = keys.iterator(); it.hasNext();) {
			doPut(it.next(), null, null);
		}
	}

	/**
	 * When force is null, the current pin state is kept; TRUE pins and FALSE unpins. Returns the
	 * previous live value, or null if there was none or it was collected.
	 */
	protected final Object doPut(
			final Object key,
			final Object referent,
			final Boolean force) {

		expungeStale();
		Object old = null;
		boolean toPin = false;
		Entry entry;

		// Add new reference if one given, always yield old one returned
		if (referent == null) {
			entry = (Entry)map.remove(key);
		} else {
			// For example, if key "a" is pinned and put("a", v) is called, force is null, map.get
			// finds a HardEntry, and v is stored pinned as well.
			toPin = force == null ? map.get(key) instanceof HardEntry
					: force.booleanValue();
			entry = toPin ? createPinReference(key, referent, queue)
					: createReference(key, referent, queue);
			entry = (Entry)map.put(key, entry);
		}

		if (entry != null) {
			old = entry.get();
			// Clearing the key lets a later poll of the old soft or weak entry be skipped by
			// expungeStale instead of deleting the new mapping.
			entry.invalidate();
		}

		// Evict old value and add new value to recent items
		if (old != null) {
			recent.remove(old);
		}
		// A pinned value is already held by its HardEntry, so it takes no slot in recent.
		if (referent != null && !toPin) {
			recent.add(referent);
		}
		trimRecent();

		return old;
	}

	protected final void removeOldest() {
		// Removes just the first element the iterator yields; the break stops after one.
		for (Iterator it = recent.iterator(); it.hasNext();) {
			it.next();
			it.remove();
			break;
		}
	}

	/**
	 * containsKey passes touch false, so checking for a key does not change recency.
	 */
	public final synchronized Object get(Object key, boolean touch) {
		expungeStale();
		Entry ref = (Entry)map.get(key);
		Object o = ref == null ? null : ref.get();

		if (touch && (o != null)) {
			touchRecent(o);
		}

		return o;
	}

	/**
	 * A key whose value was collected but not yet expunged reports false.
	 */
	public final boolean containsKey(final Object key) {
		return get(key, false) != null;
	}

	public final boolean isEmpty() {
		return size() == 0;
	}

	public final synchronized Object get(final Object key) {
		return get(key, true);
	}

	public final synchronized int size() {
		expungeStale();
		return map.size();
	}

	public final synchronized void clear() {
		map.clear();
		recent.clear();
		// Drains the old queue before replacing it so no stale entries stay listed there.
		while (queue.poll() != null)
			;
		queue = new ReferenceQueue();
	}

	public final void putAll(final java.util.Map m) {
		for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
			final Map.Entry e = (Map.Entry)i.next();
			put(e.getKey(), e.getValue());
		}
	}

	/**
	 * A given dest is cleared and reused. Collected values are skipped, so the list can be shorter
	 * than size().
	 */
	public final synchronized List getValuesCopy(List dest) {
		int size = size();
		if (dest == null) {
			dest = new ArrayList(size);
		} else {
			dest.clear();
			if (dest instanceof ArrayList) {
				((ArrayList)dest).ensureCapacity(size);
			}
		}
		for (Iterator i = map.values().iterator(); i.hasNext();) {
			Object val = ((Entry)i.next()).get();
			if (val != null) {
				dest.add(val);
			}
		}
		return dest;
	}

	public final synchronized Set getKeys() {
		// Returns the HashMap's own key view, which can include keys whose values were collected
		// but not yet expunged.
		return map.keySet();
	}

	public final synchronized int getRecentSize() {
		return recent.size();
	}

	private static class WeakEntry extends WeakReference implements Entry {
		/**
		 * The key is kept so that expungeStale can find the mapping once this reference is
		 * enqueued.
		 */
		Object key;

		WeakEntry(Object key, final Object referent, final ReferenceQueue queue) {
			super(referent, queue);
			this.key = key;
		}

		public final void invalidate() {
			key = null;
			super.clear();
		}

		public final Object getKey() {
			return key;
		};
	}

	private static class SoftEntry extends SoftReference implements Entry {
		Object key;

		SoftEntry(Object key, final Object referent, final ReferenceQueue queue) {
			super(referent, queue);
			this.key = key;
		}

		public final void invalidate() {
			key = null;
			super.clear();
		}

		public final Object getKey() {
			return key;
		};
	}

	private static class HardEntry implements Entry {
		/**
		 * Holds the value strongly and is never enqueued, which is what pinning means here.
		 */
		final Object value;

		Object key;

		HardEntry(Object key, final Object value) {
			this.key = key;
			this.value = value;
		}

		public final void invalidate() {
			key = null;
		}

		public final Object getKey() {
			return key;
		};

		public final Object get() {
			return value;
		}
	}

	public interface Entry {
		void invalidate();

		Object get();

		Object getKey();
	}
}
