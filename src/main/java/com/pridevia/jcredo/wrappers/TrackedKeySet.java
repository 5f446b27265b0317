/*
 * Key-set view of a wrapped map: membership and removal go through the map itself, and remove
 * reports true only when the map returned a non-null old value.
 */
package com.pridevia.jcredo.wrappers;

import java.util.Iterator;
import java.util.Set;

class TrackedKeySet extends TrackedEntrySet
{
    TrackedKeySet(final WrapperMap map, final Set entries) {
        super(map, entries);
    }
    
    public final boolean contains(final Object key) {
        return this.map.containsKey(key);
    }
    
    public final Iterator iterator() {
        return this.keyIterator();
    }
    
    public final boolean remove(final Object obj) {
        return this.map.remove(obj) != null;
    }
}
