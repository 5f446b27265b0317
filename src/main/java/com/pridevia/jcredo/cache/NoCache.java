/*
 * A do-nothing cache shared as one instance: every read misses, every write and transaction call
 * is ignored, and statistics are always zero.
 */
package com.pridevia.jcredo.cache;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.pub.CacheKey;

public final class NoCache implements Cache {
    public static final Cache instance = new NoCache();

    private static final Cache.CacheStatistics emptyStatistics = new CacheStatistics(0, 0, 0, 0);

    private NoCache() {
    }

    public final Object get(Object oid) {
        return null;
    }

    public final Object set(Object key, Object o, Object connectionId) {
        return null;
    }

    public final void merge(Object oid, Object data) {
    }

    public final void begin(Object connectionId) {
    }

    public final void commit(Object connectionId) {
    }

    public final void rollback(Object connectionId) {
    }

    public final void closed(Object connectionId) {
    }

    public final CacheStatistics getStatsInfo() {
        return emptyStatistics;
    }

    public final void addedToPMF(JcredoPersistenceManagerFactory factory) {
    }

    public final void classResolved(ClassMetaData clazz) {
    }

    public final void evict(CacheKey k) {
    }

    public final void pin(CacheKey k) {
    }

    public final void unpin(CacheKey k) {
    }

    public final void clear() {
    }

    public final void close() {
    }
}
