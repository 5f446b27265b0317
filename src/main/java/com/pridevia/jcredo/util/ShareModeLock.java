/*
 * Overrides both entry methods of SharedCriticalSection so an interrupted wait surfaces as an
 * unchecked LockInterruptedException that wraps the original InterruptedException.
 */
package com.pridevia.jcredo.util;

import com.pridevia.jcredo.excp.LockInterruptedException;
import com.pridevia.synch.SharedCriticalSection;

/**
 * Lock that reports interruption as LockInterruptedException
 */
public class ShareModeLock extends SharedCriticalSection {
	public final void enter() {
		try {
			super.enter();
		}
		catch(InterruptedException ex) {
			throw new LockInterruptedException(ex);
		}
	}
	public final void shareEnter() {
		try {
			super.shareEnter();
		}
		catch(InterruptedException ex) {
			throw new LockInterruptedException(ex);
		}
	}
}
