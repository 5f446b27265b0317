/*
 * Array-backed heap ordered by an optional Comparator, or otherwise by the elements' natural
 * Comparable order. push appends an element, and siftUp moves it toward index 0 past parents it
 * compares greater than. pop returns index 0, and siftDown reinserts the last element from the
 * top. sort builds a heap from a list and drains it back into the same list in pop order.
 */
package com.pridevia.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class Heap{

	private Object[] elements;
	private int size;
	private Comparator comparator;
	
	public Heap(int initialSize){
		// At least 2 slots, because grow doubles the length and could not grow an array of length
		// 0.
		elements=new Object[Math.max(2, initialSize)];
	}
	
	public Heap(){
		this(16);
	}
	
	public Heap(Collection coll){
		this(coll.size());
		for (Iterator i = coll.iterator(); i.hasNext();)
			push(i.next());
	}
	
	public Heap(int size, Comparator cmp){
		this(size);
		comparator=cmp;
	}
	
	public final int size(){
		return size;
	}
	
	public final boolean add(Object elem){
		push(elem);
		return true;
	}
	
	public final boolean addAll(Collection coll){
		boolean changed=false;
		for (Iterator i = coll.iterator(); i.hasNext();)
			changed|=add(i.next());
		return changed;
	}
	
	private final void grow(){
		Object[] newElems=new Object[elements.length*2];
		System.arraycopy(elements, 0, newElems, 0, elements.length);
		elements=newElems;
	}

	public final void push(Object elem){
		if (elements.length==size)
			grow();
		elements[size++]=elem;
		siftUp();
	}
	
	public final Object pop(){
		if (size==0) throw new NoSuchElementException("heap is empty");
		Object elem=elements[0];
		// siftDown reads the last element while size still counts it; the next line then clears
		// the slot that element was moved from.
		siftDown();
		elements[--size]=null;
		return elem;
	}
	
	public final boolean isEmpty(){
		return size==0;
	}
	
	public final void clear(){
		Arrays.fill(elements, null);
		size=0;
	}
	
	private final void siftUp(){
		// The parent index is child/2, so child 5 has parent 2.
		int child=size-1, parent=child/2;
		Object elem=elements[child];
		while (child>0 && compare(elem, elements[parent])>0){
			elements[child]=elements[parent];
			child=parent;
			parent=parent/2;
		}
		elements[child]=elem;
	}
	
	private final void siftDown(){
		int exits=size-1, parent=0, child=1;
		Object elem=elements[exits];
		while (child<exits){
			if (child+1<exits && compare(elements[child+1], elements[child])>0)
				child++;
			if (compare(elem, elements[child])>=0)
				break;
			elements[parent]=elements[child];
			parent=child;
			child=child*2;
		}
		elements[parent]=elem;
	}
	
	private final int compare(Object a, Object b){
		// Without a comparator the elements must be Comparable, or the cast throws
		// ClassCastException.
		return comparator!=null ? comparator.compare(a, b) : ((Comparable)a).compareTo(b);
	}
	
	public static final void sort(List data){
		Heap heap=new Heap(data.size());
		for (int i=data.size()-1; i>=0;i--)
			heap.add(data.get(i));
		data.clear();
		while(!heap.isEmpty())
			data.add(heap.pop());
	}
}
