/*
 * Read-only collection that chains an array of collections: iteration walks them in array order,
 * and size is the sum of their sizes. The size is computed once and cached, so later changes to
 * the parts are not reflected in size(), although iteration sees them.
 */
package com.pridevia.util;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class CompositeCollection extends AbstractCollection{

	private final Collection[] collections;
	private int cachedSize=-1;
	
	public CompositeCollection(Collection[] collections){
		this.collections=collections;
	}
	
	public final int size(){
		if (cachedSize>=0)
			return cachedSize;
 		int s=0;
		for (int i=0;i<collections.length;i++){
			s+=collections[i].size();
		}
		cachedSize=s;
		return s;	
	}
 	
	public final Iterator iterator() {
		return new CompositeIterator();
	}
	
	private class CompositeIterator implements Iterator{

		Iterator current;
		int nextIndex;
		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		public final boolean hasNext() {
			// Pulls the next collection's iterator until one has elements. nextIndex only moves
			// forward, so empty parts are skipped and each part is visited once.
			while (current==null ||  !current.hasNext()){
				if (nextIndex>=collections.length)
					return false;
				current=collections[nextIndex++].iterator();
			}
			return true;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		public final Object next() {
			if (!hasNext())
				throw new NoSuchElementException();
			return current.next();
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		public final void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
}
