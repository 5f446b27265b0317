package com.pridevia.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Wrapper to an iterator: can only be scanned once. 
 */
public class ForwardCondIterator implements Iterator{

	/**
	 * Marks nothing prefetched, so null elements from underlying can still be buffered.
	 */
	private static final Object NONE=new Object();
	
	protected final Iterator underlying;
	
	protected Object lookedForward;
	
	/**
	 * close-flag
	 */
	private volatile RuntimeException closedException;
	
	public ForwardCondIterator(Iterator underlying){
		this.underlying=underlying;
		this.lookedForward=NONE;
	}
	
	/**
	 * 
	 * @return either the exception which explains the cause for the closure, or a null if this was not closed 
	 */
	protected final RuntimeException getClosed(){
		return closedException;
	}
	
	/**
	 * see the protected method 'close' for further info.
	 * @return true if this iterator was closed
	 */
	public boolean isClosed(){
		return getClosed()!=null;
	}

	/**
	 * this method should be invoked at the beginning of each public method, to reject any action with a closed iteration
	 */
	protected final void assertOpen(){
		if (isClosed())
			throw (NoSuchElementException)(new NoSuchElementException("closed").initCause(getClosed()));
	}
	
	/* (non-Javadoc)
	 * @see java.util.Iterator#next()
	 */
	public final Object next() {
		assertOpen();
		// hasNext prefetches the next accepted element into lookedForward.
		if (lookedForward==NONE)
			if (!hasNext())
				throw new NoSuchElementException();
		Object res;
		if (lookedForward!=NONE){
			res=lookedForward;
			lookedForward=NONE;
		}else
			res=underlying.next();
		return res;
	}

	/* (non-Javadoc)
	 * @see java.util.Iterator#hasNext()
	 */
	public final boolean hasNext() {
		// A closed iterator reports no elements instead of throwing.
		return closedException==null && 
			(lookedForward!=NONE || lookForward());
	}

	public void remove(){
		assertOpen();
		throw new UnsupportedOperationException(getUnsupportedOpeationExceptionMsg());
	}

	/**
	 * @return A message string which will be used for the UnsupportedOpeationException-exception at 'remove()'
	 */
	protected String getUnsupportedOpeationExceptionMsg(){
		return "Cannot remove from forward-read only iterator";
	}
	
	/**
	 * @return The exception recorded when the iterator is closed; it becomes the cause of the exception thrown by operations on a closed iterator.
	 * The default method returns a generic RuntimeException, but subclasses may return a more specific exception
	 */
	protected RuntimeException createException(){
		return new RuntimeException();
	}
	
	/**
	 * After close, next and remove throw NoSuchElementException with this exception as cause.
	 */
	protected void close(){
		this.closedException=createException();
	}
	
	/**
	 * Subclasses inspect lookedForward, which holds the candidate while this runs; returning false
	 * skips it.
	 */
	protected boolean accept(){
		return true;
	}
	
	/**
	 * Rejected elements are consumed from underlying and cannot be revisited.
	 */
	protected final boolean lookForward(){
		while (underlying.hasNext()){
			lookedForward=underlying.next();
			if (this.accept())
				return true;
			lookedForward=NONE;
		}
		return false;
	}
}
