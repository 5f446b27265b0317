/*
 * Circular array queue: head is the next slot to pop, tail the next slot to fill, and head==tail
 * means empty. push grows the array by doubling it through setSize, which also moves the elements
 * so they start at index 0. getItem waits on this monitor for a push, with an optional timeout.
 * doInterrupt sets a flag that waiting getItem calls check after each wake-up, and once it is set
 * they throw InterruptedException.
 */
package com.pridevia.synch;

import java.io.Serializable;
import java.util.NoSuchElementException;

public class SimpleQue  implements Queue, Serializable{

	public static final int DEF_SIZE=1024;
	
	private Object[]elements;
	private int capacity,head,tail,waiters;
	private boolean interrupted;
	
	public SimpleQue(){
		this(DEF_SIZE);
	}
	
	public SimpleQue(int size){
		this.setSize(size);
	}
	public final synchronized Object pop(){
		if (isEmpty())
			throw new NoSuchElementException("Que is empty");
		Object obj=elements[head];
		elements[head++]=null;
		if (head!=tail && head==capacity)
			head=0;
		else
			if (head==tail && head==capacity){
				head=0;
				tail=0;
			}
		return obj;
	}
	
	public final synchronized void push(Object obj){
		int c=getAvail();
		
		if (c>=capacity){
			this.setSize(capacity*2);
		}else
			if (tail==capacity)
				tail=0;
		
		elements[tail++]=obj;
		if (head==tail){
			// the queue is full: grow it and continue right after the old elements
			int oldCapacity=capacity;
			this.setSize(capacity*2);
			tail=oldCapacity;
		}
		
		if (waiters>0){
			waiters--;
			this.notifyAll();
		}
	}
	
	public final Object getItem()throws InterruptedException{
		return getItem(0);
	}
	
	public final synchronized Object getItem(long timeOut)throws InterruptedException{
		if (this.isEmpty()){
			waiters++;
			while(isEmpty()){
				// A push may have spent the waiters count on another consumer that then took the
				// element, so a caller that is still waiting registers itself again so the next
				// push notifies it.
				if (waiters==0)
					waiters++;
				if (timeOut>0){
					long s=System.currentTimeMillis();
					wait(timeOut);
					// The remaining timeout shrinks by the time actually waited, and null is
					// returned once it runs out.
					timeOut-=System.currentTimeMillis()-s;
					if (timeOut<=0)
						return null;
				}
				else
					wait();
				if (interrupted)
					throw new InterruptedException("Que was interrupted");
			}
		}
		return pop();
	}
	
	public final synchronized void doInterrupt(){
		interrupted=true;
		this.notifyAll();
	}
	
	public final synchronized boolean isEmpty(){
		return (head==tail);
	}
	
	public final synchronized int getSize(){
		return capacity;
	}
	
	public final synchronized void setSize(int size){
		size=Math.max(size,getAvail());
		if (capacity>0 && size==capacity)
			return;
		Object[] newArray=new Object[size];
		try{
			if (this.elements!=null){
				// Copies from head to the old end first, then the wrapped part from index 0. For
				// example, with capacity 4, head 3 and tail 1 it copies slot 3 and then slot 0.
				int l=Math.min(capacity-head,size);
				System.arraycopy(elements,head,newArray,0,l);
				if (l!=size && head!=0){
					int rest=Math.min(tail,size-l);
					if (rest>0)
						System.arraycopy(elements,0,newArray,l,rest);
				}
			}
		}finally{
			elements=newArray;
			// getAvail still sees the old head and capacity here, so tail becomes the element
			// count.
			tail=getAvail();
			head=0;
			capacity=size;
		}
	}
	
	public final synchronized int getAvail(){
		int c=tail-head;
		// In the wrapped case, capacity 8, head 6 and tail 2 give 2-6+8 = 4.
		return c>=0?c:capacity+c;
	}	
}
