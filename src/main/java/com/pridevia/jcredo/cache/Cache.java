/*
 * Defines the cache operations used by the persistence manager factory: plain reads,
 * per-connection transactional writes ended by commit, rollback or closed, and an immutable
 * statistics snapshot.
 */
package com.pridevia.jcredo.cache;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;

import java.io.Serializable;

/**
 * set, commit, rollback -- transactional access
 *
 * get -- access
 */
public interface Cache extends com.pridevia.jcredo.pub.Cache {

    public Object get(Object key);

    public Object set(Object key, Object o, Object connectionId);

    void merge(Object oid, Object data);

    public void begin(Object connectionId);

    public void commit(Object connectionId);

    public void rollback(Object connectionId);

    public void closed(Object connectionId);

    public void addedToPMF(JcredoPersistenceManagerFactory factory);

    void classResolved(ClassMetaData clazz);

    public void close();

    public CacheStatistics getStatsInfo();

    /**
     * An immutable snapshot; toString renders, for example, "hits: 5; misses: 2; cache size: 10;
     * recent size: 3".
     */
    public class CacheStatistics implements Serializable {
        public final long hits;
        public final long misses;
        public final int size;
        public final int recentSize;

        public CacheStatistics(long hits, long misses, int size, int recentSize) {
            this.hits = hits;
            this.misses = misses;
            this.size = size;
            this.recentSize = recentSize;
        }

        public final String toString() {
            final StringBuffer sb = new StringBuffer(64);
            sb.append("hits: ").append(hits).append("; ")
            .append("misses: ").append(misses).append("; ")
            .append("cache size: ").append(size).append("; ")
            .append("recent size: ").append(recentSize);
            return sb.toString();
        }
    }

}
