/*
 * Contract for a container that objects are pushed into and popped from.
 */
package com.pridevia.synch;

public interface Queue {

	public Object pop();
	
	public void push(Object obj);
}
