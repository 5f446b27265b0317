/*
 * Reimplements LinkedList as a circular doubly linked chain of its own Entry nodes around a header
 * sentinel, and keeps its own size and modCount. Every insertion goes through createEntry and
 * every removal through removeEntry, so a subclass can see each element change by overriding those
 * two. The header's next is the first element and its prev is the last; in an empty list the
 * header is linked to itself. ListItr walks the same chain and detects outside changes by
 * comparing modCount with the count it expects.
 */
package com.pridevia.jcredo.wrappers;

import com.pridevia.util.Equals;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;

public class ExtendableLinkedList extends LinkedList {
	public ExtendableLinkedList() {
		this.header = createHeader();
	}
	protected final Entry createHeader() {
		return new Entry();
	}
	/**
	 * Hook for subclasses. addEntryBefore and addAll create their nodes here, and so do clone and
	 * readObject through add.
	 */
	protected Entry createEntry(Object o,Entry next,Entry prev) {
		return new Entry(o,next,prev);
	}
	public ExtendableLinkedList(Collection c) {
		this();
		addAll(c);
	}
	public void addLast(Object o) {
		addEntryBefore(o,header);
	}
	/**
	 * Splices a new node between e1.prev and e1. Passing header appends and passing header.next
	 * prepends; on an empty list both are the header.
	 */
	protected final Entry addEntryBefore(Object o,Entry e1) {
		Entry e = createEntry(o,e1,e1.prev);
		e.prev.next = e;
		e.next.prev = e;
		size++;
		modCount++;
		return e;
	}
	protected final Entry findEntry(Object o) {
		for(Entry e = header.next; e != header; e = e.next) {
			if (Equals.equals(o, e.element)) {
				return e;
			}
		}
		return null;
	}
	protected final void checkNotEmpty() {
		if (isEmpty()) throw new NoSuchElementException();
	}
	public final Object getLast() {
		checkNotEmpty();
		return header.prev.element;
	}
	/**
	 * Builds the chain forward from the predecessor, giving each new node the successor as its
	 * next from the start, then fixes successor.prev once at the end. It bypasses addEntryBefore,
	 * so modCount rises once per call, not once per element. Example: index 2 of a four-element
	 * list makes element 2 the successor and element 1 the predecessor.
	 */
	public boolean addAll(int index,Collection c) {
		int count = c.size();
		if (count == 0) return false;
		modCount++;
		// entryAt rejects index == size, so appending is handled separately by inserting before
		// the header.
		Entry successor = index == size() ? header : entryAt(index);
		Entry predecessor = successor.prev;
		Iterator itr = c.iterator();
		for(int i=0;i<count;i++) {
			Entry e = createEntry(itr.next(),successor,predecessor);
			predecessor.next = e;
			predecessor = e;
		}
		successor.prev = predecessor;
		size += count;
		return true;
	}
	protected Object removeEntry(Entry e) {
		size--;
		modCount++;
		return e.unlink();
	}
	public boolean remove(Object o) {
		Entry e = findEntry(o);
		if (e == null) return false;
		removeEntry(e);
		return true;
	}
	public final Object getFirst() {
		checkNotEmpty();
		return header.next.element;
	}
	public Object set(int index,Object element) {
		Entry e = entryAt(index);
		Object oldVal = e.element;
		e.element = element;
		return oldVal;
	}
	public final boolean addAll(Collection c) {
		return addAll(size(),c);
	}
	public final boolean contains(Object o) {
		return findEntry(o) != null;
	}
	/**
	 * An array that is too small is replaced by one of the same component type; a larger one gets
	 * null just after the last element.
	 */
	public final Object[] toArray(Object arr[]) {
		if (arr.length < size) {
			arr = (Object[])java.lang.reflect.Array.newInstance(arr.getClass().getComponentType(),size);
		}
		int i=0;
		for(Entry e = header.next; e != header; e = e.next) {
			arr[i++] = e.element;
		}
		if (arr.length > size) arr[size] = null;
		return arr;
	}
	private final Entry entryAt(int index) {
		return entryAtIndex(index,false);
	}
	/**
	 * includeHeader lets index == size return the header, which ListItr uses as the position past
	 * the end. The walk starts from the nearer end: in a five-element list, index 1 takes two next
	 * steps from the header, index 3 takes two prev steps, and index 5 takes none.
	 */
	protected final Entry entryAtIndex(int index,boolean includeHeader) {
		int size0 = size();
		if (index < 0 || index > size0 || !includeHeader && index == size0) {
			throw new IndexOutOfBoundsException("Index: "+index+", Size: "+size0);
		}
		Entry e = header;
		if (index < (size0 >> 1)) {
			for(int i=0;i<=index;i++) e = e.next;
		} else {
			for(int i=size;i>index;i--) e = e.prev;
		}
		return e;
	}
	public final int indexOf(Object o) {
		int index = 0;
		for(Entry e = header.next; e != header; e = e.next,index++) {
			if (Equals.equals(o, e.element)) return index;
		}
		return -1;
	}
	public void addFirst(Object o) {
		addEntryBefore(o,header.next);
	}
	public final Object[] toArray() {
		Object[] arr = new Object[size];
		int i=0;
		for(Entry e = header.next; e != header; e = e.next,i++) {
			arr[i] = e.element;
		}
		return arr;
	}
	public final int lastIndexOf(Object o) {
		int index = size() - 1;
		for(Entry e = header.prev; e != header; e = e.prev,index--) {
			if (Equals.equals(o, e.element)) return index;
		}
		return -1;
	}
	public Object remove(int index) {
		return removeEntry(entryAt(index));
	}
	public final int size() {
		return size;
	}
	public void add(int index,Object o) {
		addEntryBefore(o,index == size ? header : entryAt(index));
	}
	public ListIterator listIterator(int index) {
		return new ListItr(index);
	}
	public Object removeFirst() {
		checkNotEmpty();
		return removeEntry(header.next);
	}
	/**
	 * super.clone copies the header reference, so the copy gets its own sentinel and is refilled
	 * through add, which runs any subclass createEntry.
	 */
	public Object clone() {
		ExtendableLinkedList clone = null;
		clone = (ExtendableLinkedList)super.clone();
		clone.header = new Entry();
		clone.size = 0;
		clone.modCount = 0;
		for(Entry e = header.next; e != header; e = e.next) clone.add(e.element);
		return clone;
	}
	public void clear() {
		modCount++;
		size = 0;
		// Only the header is relinked to itself; the old nodes are dropped without being unlinked
		// one by one.
		Entry.initHeader(header);
	}
	public final boolean add(Object o) {
		addLast(o);
		return true;
	}
	public Object removeLast() {
		// On an empty list header.prev is the header, whose element is never set, so null is
		// returned and nothing is removed.
		Object o = header.prev.element;
		if (header.prev != header) removeEntry(header.prev);
		return o;
	}
	public final Object get(int index) {
		return entryAt(index).element;
	}
	/**
	 * LinkedList's own peek, poll, descendingIterator, removeLastOccurrence and spliterator read
	 * its storage, which stays empty here, so these go through this list's members instead.
	 */
	public Object peek() {
		return isEmpty() ? null : getFirst();
	}
	public Object peekFirst() {
		return peek();
	}
	public Object peekLast() {
		return isEmpty() ? null : getLast();
	}
	public Object poll() {
		return isEmpty() ? null : removeFirst();
	}
	public Object pollFirst() {
		return poll();
	}
	public Object pollLast() {
		return isEmpty() ? null : removeLast();
	}
	public boolean removeLastOccurrence(Object o) {
		int index = lastIndexOf(o);
		if (index < 0) return false;
		remove(index);
		return true;
	}
	/**
	 * Counts down by index and fetches each element with get, so every step walks the chain;
	 * remove deletes the index just returned.
	 */
	public Iterator descendingIterator() {
		return new Iterator() {
			int index = size();
			public boolean hasNext() {
				return index > 0;
			}
			public Object next() {
				if (index == 0) throw new NoSuchElementException();
				return get(--index);
			}
			public void remove() {
				ExtendableLinkedList.this.remove(index);
			}
		};
	}
	public Spliterator spliterator() {
		return Spliterators.spliterator(this, Spliterator.ORDERED);
	}
	/**
	 * header, size and modCount are transient, so the count and then each element are written by
	 * hand; readObject rebuilds a fresh header and re-adds the elements in the same order.
	 */
	private final synchronized void writeObject(ObjectOutputStream s) throws java.io.IOException {
		s.defaultWriteObject();
		s.writeInt(size);
		for(Entry e = header.next; e != header; e = e.next) s.writeObject(e.element);
	}
	private final synchronized void readObject(ObjectInputStream s) throws ClassNotFoundException,java.io.IOException {
		s.defaultReadObject();
		int elementCount = s.readInt();
		header = createHeader();
		for(int i=0;i<elementCount;i++) {
			add(s.readObject());
		}
	}
	protected static final class Entry {
		private Entry() {
			prev = next = this;
		}
		protected Entry(Object o,Entry next,Entry prev) {
			element = o;
			this.next = next;
			this.prev = prev;
		}
		private final void linkToSelf() {
			prev = next = this;
		}
		protected Entry next;
		protected Entry prev;
		protected Object element;
		/**
		 * The unlinked node keeps its own next and prev, which ListItr.remove reads afterwards.
		 */
		protected final Object unlink() {
			prev.next = next;
			next.prev = prev;
			return element;
		}
		static final void initHeader(Entry e) {
			e.linkToSelf();
		}
	}
	protected transient Entry header;
	protected transient int size;
	protected transient volatile int modCount;

	protected class ListItr implements ListIterator {
		/**
		 * Holds header whenever no element may be removed or set: at the start and after remove or
		 * add.
		 */
		protected Entry lastReturned = header;

	    private Entry next;

		private int nextIndex;

		private int expectedModCount = modCount;
		private final ExtendableLinkedList list = ExtendableLinkedList.this;
	    ListItr(int index) {
			next = entryAtIndex(index,true);
			nextIndex = index;
		}
		public final boolean hasNext() {
			return nextIndex != list.size();
		}

		public final Object next() {
			checkModCount();
			if (!hasNext()) throw new NoSuchElementException();
			lastReturned = next;
			next = next.next;
			nextIndex++;
			return lastReturned.element;
		}
		public final boolean hasPrevious() {
			return nextIndex != 0;
		}

		public final Object previous() {
			if (nextIndex == 0) throw new NoSuchElementException();
			lastReturned = next = next.prev;
			nextIndex--;
			checkModCount();
			return lastReturned.element;
		}
		public final int nextIndex() {
			return nextIndex;
		}
		public final int previousIndex() {
			return nextIndex-1;
		}
		public void remove() {
			if (lastReturned == header) throw new IllegalStateException();
			checkModCount();
			try {
				list.removeEntry(lastReturned);
			} catch (NoSuchElementException e) {
				throw new IllegalStateException();
			}
			// After next, the removed node lies before the cursor, so nextIndex drops by one.
			// After previous, next and lastReturned are the same node, so the cursor moves to its
			// successor and the index stays.
			if (next==lastReturned) next = lastReturned.next;
			else nextIndex--;
			lastReturned = header;
			// Matches the single modCount increment that removeEntry makes, so the iterator stays
			// valid after its own change.
			expectedModCount++;			
		}
		public void set(Object o) {
			if (lastReturned == header) throw new IllegalStateException();
			checkModCount();
			lastReturned.element = o;
		}
		public void add(Object o) {
			checkModCount();
			lastReturned = header;
			// The new node goes before the cursor, so a following next is unaffected and previous
			// would return the new element.
			list.addEntryBefore(o,next);
			nextIndex++;
			expectedModCount++;
		}
		final void checkModCount() {
			if (list.modCount != expectedModCount) throw new ConcurrentModificationException();
		}
	}
}
