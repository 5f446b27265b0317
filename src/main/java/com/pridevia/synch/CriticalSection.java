/*
 * Reentrant lock on this object's monitor. enter waits until no other thread owns it, and tryEnter
 * claims it only if it is free. exit undoes one level, and at zero it clears owner and wakes the
 * waiters; a thread that does not own it gets IllegalMonitorStateException from exit.
 */
package com.pridevia.synch;

public class CriticalSection{

	/**
	 * Read only by the no-argument constructor, so a change here affects only instances created
	 * afterwards.
	 */
	private static int defaultSpinCount;
	
	public static final void setDefaultSpinCount(int d){
		defaultSpinCount=d;
	}
	
	private Thread owner;
	private final int spinCount;
	private int holdCount;
	
	public CriticalSection(){
		this(defaultSpinCount);
	}
	
	public CriticalSection(int spinCount){
		this.spinCount=spinCount;
	}
	
	public synchronized void enter()throws InterruptedException{
		if (owner==Thread.currentThread()){
			holdCount++;
			return;
		}
		
		if (spinCount==0)
			while(owner!=null)
				wait();
		else{
			int spinned=spinCount;
			// Polls owner up to spinCount times. spinned ends at -1 only when no poll saw the lock
			// free (for spinCount 3 it goes 3, 2, 1, then -1), and only then does the thread fall
			// back to wait().
			for(;spinned-->0;)
				if (owner==null)
					break;
			if (spinned<0)
				while(owner!=null)
					wait();
		}
		claim();
	}
	
	private final void claim(){
		owner=Thread.currentThread();
		holdCount=1;
	}
	
	public synchronized void exit()throws IllegalMonitorStateException{
		if (owner!=Thread.currentThread())
			throw new IllegalMonitorStateException(
					Thread.currentThread().getName()+" is not the owner of the critical section");
		holdCount--;
		if (holdCount<=0){
			owner=null;
			this.notifyAll();
		}
	}
	
	public final synchronized int getHoldCount(){
		return isOwnedByCurrentThread()?holdCount:0;
	}
	
	public final synchronized boolean isLocked(){
		return owner!=null;
	}
	
	public final synchronized boolean isOwnedByCurrentThread(){
		return owner==Thread.currentThread();
	}
	
	public synchronized boolean tryEnter(){
		Thread t=Thread.currentThread();
		if (owner==t){
			holdCount++;
			return true;
		}
		if (owner==null)
			claim();
		return owner==t;
	}
}
