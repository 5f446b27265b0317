/*
 * Sorted set that type-checks added elements, marks the owning field dirty, and reports each real
 * addition or removal to a CollectionChangeTracker. Removals made through its iterator come back
 * through removeFromOwner, so they are tracked as well.
 */
package com.pridevia.jcredo.wrappers;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

class TrackedTreeSet extends TreeSet implements Wrapper {
	public TrackedTreeSet() {
		tracker.setOwner(this);
	}
	public final boolean add(Object o) {
		// Checked before insertion, so a rejected element never reaches the tree.
		info.checkElement(o);
		boolean tmp = super.add(o);
		if (tmp) {
			info.markDirty();
			tracker.add2(o);
		}
		return tmp;
	}
	public final boolean addAll(Collection c) {
		return super.addAll(c);
	}
	public final SortedSet subSet(Object o1,Object o2) {
		return super.subSet(o1,o2);
	}
	public final boolean remove(Object o) {
		if (super.remove(o)) {
			removeItem(o);
			return true;
		}
		return false;
	}
	private final void removeItem(Object o) {
		info.markDirty();
		tracker.remove2(o);
	}
	public final Iterator iterator() {
		return new TrackedTreeSetIterator(this,super.iterator());
	}
	public final void clear() {
		info.markDirty();
		// Called while the elements are still present.
		tracker.removeAll(this);
		super.clear();
	}
	public final Object clone() {
		return getJavaObject();
	}
	//Wrapper
	public final Object getPersistanceCapableOwner() {
		return info.owner;
	}
	public final String getPersistanceCapableField() {
		return info.fieldName;
	}
	/**
	 * Uses super.add, so the initial contents are type-checked but not marked dirty or tracked.
	 */
	private final void addAllItems(Collection col) {
		for(Iterator i = col.iterator();i.hasNext();) {
			Object o = i.next();
			info.checkElement(o);
			super.add(o);
		}
	}
	public final void init(PersistenceInfo info,Object obj) {
		// info is assigned first because addAllItems checks each element against it.
		this.info = (CollectionInfo)info;
		if (obj != null) addAllItems((Collection)obj);
	}
	public final void kill() {
		info.clear();
	}
	public final Object getJavaObject() {
		return new TreeSet(this);
	}
	protected final Object writeReplace() throws ObjectStreamException {
		return getJavaObject();
	}
	public final CollectionTracker getCollectionTracker() {
		return tracker;
	}
	public final Wrapper newInstance() {
		return new TrackedTreeSet();
	}
	/**
	 * Lets TrackedTreeSetIterator record a removal through the private removeItem.
	 */
	static final void removeFromOwner(TrackedTreeSet tree,Object o) {
		tree.removeItem(o);
	}
	private CollectionInfo info;
	private CollectionChangeTracker tracker = new CollectionChangeTracker();
}
