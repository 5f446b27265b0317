/*
 * Adds a shared mode to CriticalSection: shareEnter lets several threads hold the section at once,
 * while enter holds it exclusively and also takes the inherited reentrant lock. Both go through
 * tryAcquire and wait on this monitor for as long as it returns FREE. exit releases one shared or
 * exclusive level and notifies waiting threads when waiters is positive.
 */
package com.pridevia.synch;

public class SharedCriticalSection extends CriticalSection{
	
	private static final int 
			STATE_FREE=0,STATE_SHARED=1,STATE_EXCLUSIVE=2;
	
	static final int FREE=STATE_FREE,SHARED=STATE_SHARED,EXCLUSIVE=STATE_EXCLUSIVE;
	private int state;
	private int waiters;
	private int sharedCount;
	
	public synchronized void enter()throws InterruptedException{
		enterWithMode(false);
	}
	
	public final void enterExclusive()throws InterruptedException{
		enter();
	}
	
	private final void enterWithMode(boolean forShared)throws InterruptedException{
		int m=forShared?SHARED:EXCLUSIVE;
		int t=-1;
		// FREE here means the request was not granted. EXCLUSIVE means a shared request from the
		// thread that already holds the section exclusively, which then re-enters the inherited
		// lock instead of counting as a sharer.
		while((t=tryAcquire(m))==FREE){
			waiters++;
			this.wait();
		}
		if (!forShared || t==EXCLUSIVE)
			super.enter();
	}
	
	public synchronized void shareEnter()throws InterruptedException{
		enterWithMode(true);
	}
	
	/**
	 * Enters exclusively when that needs no wait, as enter would; false while others hold it.
	 */
	public final synchronized boolean tryEnter(){
		return tryAcquire(EXCLUSIVE)!=FREE && super.tryEnter();
	}
	
	public final synchronized void exit()throws IllegalMonitorStateException{
		if (state==FREE)
			throw new IllegalMonitorStateException("CriticalsSection not "+
												   " entered; Thread:"+
												   Thread.currentThread().getName());
		if (state==SHARED){
			sharedCount--;
			if (sharedCount==0)
				state=FREE;
		}else
			if (state==EXCLUSIVE){
				super.exit();
				// The inherited lock is released only by the last nested exit, so state stays
				// EXCLUSIVE until then.
				if (!isOwnedByCurrentThread())
					state=FREE;
			}
		if (waiters>0){
			waiters--;
			this.notifyAll();
		}
	}
	
	/**
	 * Returns SHARED when the requested mode was granted and state was updated. Example: with two
	 * sharers, a shared request makes sharedCount 3, while an exclusive request gets FREE.
	 */
	private final int tryAcquire(int mode){
		boolean exclRecursive=(state==EXCLUSIVE) && isOwnedByCurrentThread();
		boolean isAvailableForShareEnter=mode==SHARED && (state==SHARED || state==FREE);
		boolean isAvailableForExclusiveEnter=mode==EXCLUSIVE && (state==FREE || exclRecursive);
		if (isAvailableForShareEnter || isAvailableForExclusiveEnter){
			if (mode==SHARED)
					sharedCount++;
			state=mode;
			return SHARED;
		}else if (exclRecursive && mode==SHARED)
				return EXCLUSIVE;
		return FREE;
	}
}
