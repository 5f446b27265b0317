/*
 * Linked list that checks each new element against its CollectionInfo, marks the owning field
 * dirty, and reports every insertion and removal with its index to an OperationTracker. init fills
 * the list with its starting contents before info is assigned, so those elements are neither
 * checked nor marked dirty; it then hands them to the tracker as the initial state. clone and
 * serialization both hand out a plain LinkedList copy instead of the wrapper.
 */
package com.pridevia.jcredo.wrappers;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

class TrackedLinkedList extends ExtendableLinkedList implements Wrapper {
	public TrackedLinkedList() {}
	protected final Entry createEntry(Object o,Entry next,Entry prev) {
		Entry e = super.createEntry(o,next,prev);
		// info is still null while init loads the starting elements.
		if (info != null) {
			info.checkElement(o);
			info.markDirty();
		}
		return e;
	}
	protected final Object removeEntry(Entry e) {
		Object removed = super.removeEntry(e);
		info.markDirty();
		return removed;
	}
	public final boolean remove(Object o) {
		// The index is taken before removal. indexOf and findEntry both stop at the first equal
		// element, so this index is the position of the node that gets removed.
		int index = indexOf(o);
		if (index < 0 || !super.remove(o)) return false;
		tracker.recordRemoval(index,o);
		return true;
	}
	public final Object set(int index,Object element) {
		info.checkElement(element);
		Object old = super.set(index,element);
		// This is a reference comparison: storing the same object again records nothing and leaves
		// the field clean.
		if (old != element) {
			tracker.recordRemoval(index,old);
			tracker.recordInsertion(index,element);
			info.markDirty();
		}
		return old;
	}
	public final Object removeLast() {
		Object o = super.removeLast();
		// After the removal, size() equals the removed element's old index, e.g. 2 when a
		// three-element list loses its last element.
		tracker.recordRemoval(size(),o);
		return o;
	}
	public final boolean addAll(int index,Collection c) {
		boolean ret = super.addAll(index,c);
		if (ret) {
			int i = index;
			for(Iterator it = c.iterator();it.hasNext();i++) {
				tracker.recordInsertion(i,it.next());
			}
		}
		return ret;
	}
	public final ListIterator listIterator(int index) {
		return new Iter(index);
	}
	public final void addFirst(Object o) {
		super.addFirst(o);
		tracker.recordInsertion(0,o);
	}
	public final Object remove(int index) {
		Object removed = super.remove(index);
		tracker.recordRemoval(index,removed);
		return removed;
	}
	public final Object removeFirst() {
		Object o = super.removeFirst();
		tracker.recordRemoval(0,o);
		return o;
	}
	public final Object clone() {
		return getJavaObject();
	}
	public final void clear() {
		tracker.recordClear(this);
		super.clear();
		info.markDirty();
	}
	public final void addLast(Object o) {
		super.addLast(o);
		// After appending, size()-1 is the new element's index.
		tracker.recordInsertion(size()-1,o);
	}
	public final void add(int index,Object o) {
		super.add(index,o);
		tracker.recordInsertion(index,o);
	}

	//Wrapper
	public final Object getPersistanceCapableOwner() {
		return info.owner;
	}
	public final String getPersistanceCapableField() {
		return info.fieldName;
	}
	public final void init(PersistenceInfo info,Object obj) {
		if (info == null) return;
		if (obj != null) {
			super.addAll(0,(Collection)obj);
			tracker.loadInitial(this);
		}
		this.info = (CollectionInfo)info;
	}
	public final void kill() {
		info.clear();
	}
	public final Object getJavaObject() {
		return new LinkedList(this);
	}
	public final CollectionTracker getCollectionTracker() {
		return tracker;
	}
	private OperationTracker tracker = new OperationTracker();
	private CollectionInfo info;
	protected class Iter extends ListItr {
		private final TrackedLinkedList owner = TrackedLinkedList.this;
		Iter(int index) {
			super(index);
		}
		public final void set(Object o) {
			getInfo(owner).checkElement(o);
			Object old = super.lastReturned.element;
			super.set(o);
			// After next, previousIndex is the index of the element just returned, e.g. 2 when
			// next returned the third element.
			int pos = previousIndex();
			getTracker(owner).recordRemoval(pos,old);
			getTracker(owner).recordInsertion(pos,o);
			getInfo(owner).markDirty();
		}
		public final void remove() {
			// Read before super.remove, which may lower nextIndex.
			int pos = previousIndex();
			Object o = super.lastReturned.element;
			super.remove();
			getTracker(owner).recordRemoval(pos,o);
		}
		public final void add(Object o) {
			super.add(o);
			// add raised nextIndex, so previousIndex is now the position of the inserted element.
			int pos = previousIndex();
			getTracker(owner).recordInsertion(pos,o);
		}
	}
	static final CollectionInfo getInfo(TrackedLinkedList me) {return me.info;}
	static final OperationTracker getTracker(TrackedLinkedList me) {return me.tracker;}
	protected final Object writeReplace() throws ObjectStreamException {
		return getJavaObject();
	}
	public final Wrapper newInstance() {
		return new TrackedLinkedList();
	}
}
