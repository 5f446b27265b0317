/*
 * Used as a cache key to evict, rather than store, entries: on a put, every cached key for which
 * matches returns true is removed.
 */
package com.pridevia.jcredo.cache;

public interface EvictKey {
    boolean matches(Object oid);
}
