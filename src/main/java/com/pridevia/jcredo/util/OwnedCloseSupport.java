package com.pridevia.jcredo.util;

import com.pridevia.jcredo.core.CloseSupport;

/**
 * Composite close-support which works with the external owner close-support.
 */
public abstract class OwnedCloseSupport extends CloseSupportImpl {
	protected OwnedCloseSupport() {}

	protected abstract CloseSupport getCloseSupportOwner();

	protected final boolean isClosedSelf() {
		return super.isClosed();
	}

	// Closed when this or the owner is closed
	public final boolean isClosed() {
		if (isClosedSelf()) return true;
		CloseSupport closeSupport=getCloseSupportOwner();
		return closeSupport!=null && closeSupport.isClosed();
	}

	public void checkClosed() {
		CloseSupport closeSupport=getCloseSupportOwner();
		// The owner is checked first, so its closed exception wins over this object's own.
		if (closeSupport!=null) closeSupport.checkClosed();
		super.checkClosed();
	}

	protected final void throwClosedException() {
		if (isClosedSelf()) super.throwClosedException();
		// Reached only when closed. If this object is not closed itself, the owner must be
		// non-null and closed for checkClosed to throw.
		getCloseSupportOwner().checkClosed();
	}
}
