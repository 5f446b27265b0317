/*
 * Evicts cached query results by class name. The constructor reduces the modified classes to names
 * with CacheQueryKey.nameOf, and matches asks each query key whether any of those names is among
 * its excluded classes.
 */
package com.pridevia.jcredo.query.cache;

import com.pridevia.jcredo.cache.EvictKey;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Evicts every cached query result that depends on one of the modified classes. Only the class
 * names are kept, so the key can be sent to the other members of a cluster cache.
 */
public final class CacheQueryEvictKey implements EvictKey, Serializable {

    private final Set modifiedClasses;

    /**
     * The set may hold ClassMetaData, classes or class names.
     */
    public CacheQueryEvictKey(Set modified) {
        // Sized at twice the input plus one so all names fit; a class and its meta-data reduce to
        // the same name and collapse to one entry.
        modifiedClasses = new HashSet(modified.size() * 2 + 1);
        for (Iterator i = modified.iterator(); i.hasNext();) {
            modifiedClasses.add(CacheQueryKey.nameOf(i.next()));
        }
    }

    /**
     * Keys other than query keys never match.
     */
    public final boolean matches(Object key) {
        // A query key with no excluded-class set never matches, and neither does an empty modified
        // set, because hasNoExcludedClass is then true.
        return key instanceof CacheQueryKey && !((CacheQueryKey) key).hasNoExcludedClass(modifiedClasses);
    }

    public final String toString() {
        return "CacheQueryEvictKey" + modifiedClasses;
    }
}
