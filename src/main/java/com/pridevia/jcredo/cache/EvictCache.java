/*
 * Wraps another cache so that reads always miss and committed writes store null in the delegate,
 * turning each transactional write into an eviction of that key. Non-transactional writes and
 * merges are ignored, and the transaction, eviction, pinning, statistics and close calls are
 * passed to the delegate.
 */
package com.pridevia.jcredo.cache;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.pub.CacheKey;

public class EvictCache implements Cache {

    private Cache delegate;

    public EvictCache(Cache delegate) {
        this.delegate = delegate;
    }

    public final Object get(Object key) {
        return null;
    }

    public final Object set(Object key, Object o, Object connectionId) {
        // Without a connection nothing is done; with one, null is recorded as the pending value,
        // so commit overwrites the delegate's entry with null.
        return connectionId == null ? null : delegate.set(key, null, connectionId);
    }

    public final void merge(Object oid, Object data) {

    }

    public final void begin(Object connectionId) {
        delegate.begin(connectionId);
    }

    public final void commit(Object connectionId) {
        delegate.commit(connectionId);
    }

    public final void rollback(Object connectionId) {
        delegate.rollback(connectionId);
    }

    public final void closed(Object connectionId) {
        delegate.closed(connectionId);
    }

    public final void addedToPMF(JcredoPersistenceManagerFactory factory) {
    }

    public final void classResolved(ClassMetaData clazz) {
        delegate.classResolved(clazz);
    }

    public final void close() {
        delegate.close();
    }

    public final CacheStatistics getStatsInfo() {
        return delegate.getStatsInfo();
    }

    public final void evict(CacheKey k) {
        delegate.evict(k);
    }

    public final void pin(CacheKey k) {
        delegate.pin(k);
    }

    public final void unpin(CacheKey k) {
        delegate.unpin(k);
    }

    public final void clear() {
        delegate.clear();
    }

}
