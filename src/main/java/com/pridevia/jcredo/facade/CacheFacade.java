/*
 * Forwards each Cache operation unchanged to the Cache given at construction; the methods are
 * final, so subclasses cannot change that forwarding.
 */
package com.pridevia.jcredo.facade;

import com.pridevia.jcredo.pub.Cache;
import com.pridevia.jcredo.pub.CacheKey;

public class CacheFacade implements Cache {
	
	private final Cache delegate;

    public CacheFacade(final Cache _delegate) {
        this.delegate = _delegate;
    }
    
	public final void evict(final CacheKey key) {
		this.delegate.evict(key);
	}
	
	public final void pin(final CacheKey key) {
		this.delegate.pin(key);
	}
	
	public final void unpin(final CacheKey key) {
		this.delegate.unpin(key);
	}
	
	public final void clear() {
		this.delegate.clear();
	}

}
