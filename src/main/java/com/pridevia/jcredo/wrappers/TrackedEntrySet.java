/*
 * Entry-set view over a wrapped map's entries that records removals: after an entry is removed
 * from the backing set, the map's info is marked dirty and the removed key and value go to the
 * map's change tracker. Adding is refused. The key and value iterators reuse the entry iterator
 * and return the key or value of the entry it has just reached.
 */
package com.pridevia.jcredo.wrappers;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class TrackedEntrySet extends AbstractSet
{
    WrapperMap map;
    /**
     * Backing entry set; size, contains and remove act on it directly.
     */
    Set entries;
    
    TrackedEntrySet(final WrapperMap map, final Set entries) {
        this.map = map;
        this.entries = entries;
    }
    
    public final int size() {
        return this.entries.size();
    }
    
    public final boolean add(final Object o) {
        throw new UnsupportedOperationException();
    }
    
    public boolean contains(final Object obj) {
        return this.entries.contains(obj);
    }
    
    protected final MapInfo getInfo() {
        return this.map.getInfo();
    }
    
    public Iterator iterator() {
        return new EntryIterator(this);
    }
    
    public final Iterator valIterator() {
        return new ValIter(this);
    }
    
    public final Iterator keyIterator() {
        return new KeyIter(this);
    }
    
    public boolean remove(final Object obj) {
        final boolean removed = this.entries.remove(obj);
        if (removed) {
            this.trackRemoval((Map.Entry)obj);
        }
        return removed;
    }
    
    protected final void validateEntry(final Object key, final Object val) {
        this.getInfo().checkEntry(key, val);
    }
    
    /**
     * Casts the map's tracker, so a map whose tracker is some other CollectionTracker fails here
     * with ClassCastException.
     */
    final CollectionChangeTracker getTracker() {
        return (CollectionChangeTracker)this.map.getCollectionTracker();
    }
    
    protected final void trackRemoval(final Map.Entry entry) {
        // A null entry has nothing to record.
        if (entry == null) {
            return;
        }
        this.getInfo().markDirty();
        this.getTracker().removeEntry(entry.getKey(), entry.getValue());
    }
    
    private static class ValIter extends EntryIterator
    {
        ValIter(final TrackedEntrySet parent) {
            super(parent);
        }
        
        public final Object next() {
            super.next();
            return this.current.getValue();
        }
    }
    
    private static class KeyIter extends EntryIterator
    {
        KeyIter(final TrackedEntrySet parent) {
            super(parent);
        }
        
        public final Object next() {
            super.next();
            return this.current.getKey();
        }
    }
}
