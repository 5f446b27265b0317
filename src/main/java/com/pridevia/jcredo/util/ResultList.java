/*
 * Wraps a List of query results as a CollectionResult and a ResultSetList; every collection and
 * list operation goes straight to the backing list. When the wrapped list is itself a
 * ResultSetList, it also answers isSizeKnown and receives close. Closing stores a ClosedException,
 * which checkClosed later turns into the user exception it throws.
 */
package com.pridevia.jcredo.util;

import com.pridevia.jcredo.core.CollectionResult;
import com.pridevia.jcredo.excp.ClosedException;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jdbc.ResultSetList;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class ResultList implements CollectionResult,ResultSetList {
	private final ResultSetList resultSetList;
	private final List backingList;
	private final Object owner;
	private volatile ClosedException closedException;

	public ResultList(List list,Object refPm,boolean isConcurrent) {
		this.owner   =refPm;
		// Null for a plain List; then isSizeKnown always returns true and close only records the
		// closed state.
		this.resultSetList=list instanceof ResultSetList ? (ResultSetList)list : null;
		// With the synchronized wrapper each single call locks on it, but iteration through the
		// returned iterators or subLists still needs the caller to synchronize on the list.
		this.backingList  =! isConcurrent ? list: Collections.synchronizedList(list);		// synchronized wrapper only when concurrent
	}

	public final Object getOwner() {
		return owner;
	}

	public final int size() {
		return backingList.size();
	}

	public final boolean isSizeKnown() {
		return resultSetList!=null ? resultSetList.isSizeKnown() : true;	// non-deferred loading instance
	}

	public final boolean isEmpty() {
		return backingList.isEmpty();
	}

	public final boolean contains(Object o) {
		return backingList.contains(o);
	}

	public final Iterator iterator() {
		return backingList.iterator();
	}

	public final Object[] toArray() {
		return backingList.toArray();
	}

	public final Object[] toArray(Object[] array) {
		return backingList.toArray(array);
	}

	public final boolean add(Object o) {
		return backingList.add(o);
	}

	public final boolean remove(Object o) {
		return backingList.remove(o);
	}

	public final boolean containsAll(Collection c) {
		return backingList.containsAll(c);
	}

	public final boolean addAll(Collection c) {
		return backingList.addAll(c);
	}

	public final boolean removeAll(Collection c) {
		return backingList.removeAll(c);
	}

	public final boolean retainAll(Collection c) {
		return backingList.retainAll(c);
	}

	public final void clear() {
		backingList.clear();
	}

	/**
	 * Equal only to itself, unlike List.equals, which compares elements.
	 */
	public final boolean equals(Object o) {  // identity equality
		return o==this;
	}

	public final void checkClosed() {
		// Throws only after close() was called on this wrapper, whereas isClosed also reports true
		// when the underlying result set list is closed.
		if (closedException!=null) throw closedException.getUserException();
	}

	public final boolean isClosed() {
		return closedException!=null || resultSetList!=null && resultSetList.isClosed();
	}

	public final void close() {
		// Repeated close calls do nothing. The marker is set before the underlying list is closed,
		// so this object reports closed even if that close fails.
		if (!isClosed()) {
			closedException=new ClosedException();
			if (resultSetList!=null) try {
				resultSetList.close();
			}
			catch(SQLException ex) {
				SQLExcp.fatal(ex);		// unexpected
			}
		}
	}

	////// List operations

	public final boolean addAll(int index,Collection c) {
		return backingList.addAll(index,c);
	}

	public final Object get(int index) {
		return backingList.get(index);
	}

	public final Object set(int index,Object element) {
		return backingList.set(index,element);
	}

	public final void add(int index,Object element) {
		backingList.add(index,element);
	}

	public final Object remove(int index) {
		return backingList.remove(index);
	}

	public final int indexOf(Object o) {
		return backingList.indexOf(o);
	}

	public final int lastIndexOf(Object o) {
		return backingList.lastIndexOf(o);
	}

	public final ListIterator listIterator() {
		return backingList.listIterator();
	}

	public final ListIterator listIterator(int index) {
		return backingList.listIterator(index);
	}

	public final java.util.List subList(int fromIndex,int toIndex) {
		return backingList.subList(fromIndex,toIndex);
	}

	public final String toString() {
		// Copies the elements through iterator() into an ArrayList to reuse its "[a, b]"
		// formatting.
		return new ArrayList(this).toString();
	}
}
