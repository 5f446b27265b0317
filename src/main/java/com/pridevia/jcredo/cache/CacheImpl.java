/*
 * Concrete map-based cache backed by a RefMapX, which also supplies the key set, bulk removal and
 * the recent-size figure used in statistics.
 */
package com.pridevia.jcredo.cache;

import com.pridevia.util.PinnableMap;
import com.pridevia.util.RefMapX;

import java.util.Collection;
import java.util.Set;

public class CacheImpl extends MapBasedCache {

    protected final PinnableMap createMap() {
        return new RefMapX(23, true);
    }

    public final void setKeepRecent2(int keepRecent2) {
        ((RefMapX)map).setKeepRecent(keepRecent2);
    }

    /**
     * The counters are read without taking the cache lock, so the four figures may not come from
     * one instant.
     */
    public final CacheStatistics getStatsInfo() {
        return new CacheStatistics(hits, misses, map.size(), ((RefMapX)map).getRecentSize());
    }

    protected final Set getKeys() {
        return ((RefMapX)map).getKeys();
    }

    protected final void removeAll(Collection col) {
        ((RefMapX)map).removeAll(col);
    }
}
