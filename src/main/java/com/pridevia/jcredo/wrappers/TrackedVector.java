/*
 * Vector that checks inserted elements against its field's info and records each positional insert
 * and removal in an OperationTracker, marking the info dirty. init loads the starting contents as
 * the tracker's baseline. The overridden mutators record the index at which each change happened,
 * so the tracker can later work out the net additions and removals. Copies, clones and serialized
 * forms are plain Vectors.
 */
package com.pridevia.jcredo.wrappers;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

class TrackedVector extends Vector implements Wrapper
{
    private CollectionInfo owner;
    private OperationTracker tracker;
    
    public TrackedVector() {
        this.tracker = new OperationTracker();
    }
    
    public final Object getPersistanceCapableOwner() {
        return this.owner.owner;
    }
    
    public final String getPersistanceCapableField() {
        return this.owner.fieldName;
    }
    
    public final void init(final PersistenceInfo owner, final Object value) {
        // A null info leaves the vector unbound and the value unloaded.
        if (owner == null) {
            return;
        }
        this.owner = (CollectionInfo)owner;
        if (value != null) {
            // super.addAll stores the values without recording them, and loadInitial then
            // registers each element at its index as the baseline.
            super.addAll((Collection)value);
            this.tracker.loadInitial(this);
        }
    }
    
    public final void kill() {
        this.owner.clear();
    }
    
    public final synchronized int size() {
        return super.size();
    }
    
    public final synchronized Object get(final int index) {
        return super.get(index);
    }
    
    /**
     * Recorded as a removal and an insert at the same index, and only when a different reference
     * is stored.
     */
    public final synchronized Object set(final int index, final Object o) {
        this.owner.checkElement(o);
        final Object old = super.set(index, o);
        if (old != o) {
            this.owner.markDirty();
            this.tracker.recordRemoval(index, old);
            this.tracker.recordInsertion(index, o);
        }
        return old;
    }
    
    /**
     * Routed through remove(int) so that the removal is recorded.
     */
    public final void removeElementAt(final int index) {
        this.remove(index);
    }
    
    public final synchronized Object remove(final int index) {
        // Reading first means a bad index throws before anything is marked dirty or recorded.
        final Object old = this.get(index);
        super.removeElementAt(index);
        this.owner.markDirty();
        this.tracker.recordRemoval(index, old);
        return old;
    }
    
    public final synchronized void add(final int index, final Object obj) {
        this.owner.checkElement(obj);
        super.insertElementAt(obj, index);
        this.owner.markDirty();
        this.tracker.recordInsertion(index, obj);
    }
    
    public final synchronized void insertElementAt(final Object obj, final int index) {
        this.add(index, obj);
    }
    
    public final void addElement(final Object obj) {
        this.add(obj);
    }
    
    public final synchronized boolean add(final Object obj) {
        this.owner.checkElement(obj);
        super.addElement(obj);
        this.owner.markDirty();
        // Recorded at size() - 1 after the append, e.g. index 3 when the vector held three
        // elements.
        this.tracker.recordInsertion(this.size() - 1, obj);
        return true;
    }
    
    public final synchronized boolean addAll(final Collection c) {
        // Every element is checked before any is stored.
        this.owner.checkElements(c);
        int pos = this.size();
        final boolean changed = super.addAll(c);
        this.owner.markDirty();
        // Elements are recorded at consecutive indexes from the old size; e.g. adding [x, y] to
        // two elements records x at 2, then y at 3, each index assuming the earlier insert already
        // happened.
        for (final Object obj : c) {
            this.tracker.recordInsertion(pos, obj);
            ++pos;
        }
        return changed;
    }
    
    public final synchronized boolean addAll(final int index, final Collection c) {
        this.owner.checkElements(c);
        final boolean changed = super.addAll(index, c);
        this.owner.markDirty();
        // The same sequence starts from index: [x, y] at 1 records x at 1 and y at 2.
        int pos = index;
        final Iterator it = c.iterator();
        while (it.hasNext()) {
            final Object obj = it.next();
            this.tracker.recordInsertion(pos, obj);
            ++pos;
        }
        return changed;
    }
    
    public final Object clone() {
        return this.getJavaObject();
    }
    
    /**
     * Vector's own removeAll and retainAll skip remove(int), so these go through it to be tracked.
     */
    public final synchronized boolean retainAll(final Collection c) {
        return WrapperHelper.removeMatching(this, c, false);
    }
    
    public final synchronized boolean removeAll(final Collection c) {
        return WrapperHelper.removeMatching(this, c, true);
    }
    
    public final synchronized void removeAllElements() {
        this.owner.markDirty();
        // Recorded before the elements go, since recordClear reads them from the end down.
        this.tracker.recordClear(this);
        super.removeAllElements();
    }
    
    public final synchronized Object getJavaObject() {
        return new Vector(this);
    }
    
    /**
     * Serialization substitutes a plain Vector copy.
     */
    protected final Object writeReplace() throws ObjectStreamException {
        return this.getJavaObject();
    }
    
    public final CollectionTracker getCollectionTracker() {
        return this.tracker;
    }
    
    public final Wrapper newInstance() {
        return new TrackedVector();
    }
}
