/*
 * Insertion-ordered counterpart of the tracked hash set. Elements are checked against the field's
 * info on add, and each change marks the info dirty and goes to a CollectionChangeTracker built
 * over a LinkedHashSet. init must run before add, clear or iterator removal, since they use the
 * info it binds. Copies, clones and serialized forms are plain LinkedHashSets that keep the
 * current order.
 */
package com.pridevia.jcredo.wrappers;

import com.pridevia.util.WrappedIterator;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;

class TrackedLinkedHashSet extends LinkedHashSet implements Wrapper
{
    private final CollectionChangeTracker tracker;
    private CollectionInfo owner;
    
    public TrackedLinkedHashSet() {
        super();
        this.tracker = new CollectionChangeTracker(new LinkedHashSet());
    }
    
    public final boolean add(final Object value) {
        this.owner.checkElement(value);
        final boolean modded = super.add(value);
        if (modded) {
            this.owner.markDirty();
            this.tracker.add2(value);
        }
        return modded;
    }
    
    /**
     * The inherited bulk add calls add for each element, so checking and tracking still happen.
     */
    public final boolean addAll(final Collection values) {
        return super.addAll(values);
    }
    
    public final boolean remove(final Object value) {
        if (super.remove(value)) {
            this.untrack(value);
            return true;
        }
        return false;
    }
    
    private final void untrack(final Object value) {
        this.owner.markDirty();
        this.tracker.remove2(value);
    }
    
    public final Iterator iterator() {
        return new WrappedIterator(super.iterator()) {
            public final void remove() {
                // The element is read before the underlying removal; removing a null element this
                // way reports nothing.
                final Object old = this.last;
                super.remove();
                if (old != null) {
                    untrack(old);
                }
            }
        };
    }
    
    public final void clear() {
        this.owner.markDirty();
        // Reports the current contents before super.clear empties the set.
        this.tracker.removeAll(this);
        super.clear();
    }
    
    public final Object clone() {
        return this.getJavaObject();
    }
    
    public final Object getPersistanceCapableOwner() {
        return this.owner.owner;
    }
    
    public final String getPersistanceCapableField() {
        return this.owner.fieldName;
    }
    
    /**
     * super.add skips tracking, so the starting contents become the baseline rather than recorded
     * additions.
     */
    private final void addAllInternal(final Collection col) {
        for (final Object o : col) {
            this.owner.checkElement(o);
            super.add(o);
        }
    }
    
    public final void init(final PersistenceInfo owner, final Object value) {
        this.owner = (CollectionInfo)owner;
        if (value != null) {
            this.addAllInternal((Collection)value);
        }
    }
    
    public final void kill() {
        this.owner.clear();
    }
    
    public final Object getJavaObject() {
        return new LinkedHashSet(this);
    }
    
    /**
     * Serialization substitutes a plain LinkedHashSet copy.
     */
    protected final Object writeReplace() throws ObjectStreamException {
        return this.getJavaObject();
    }
    
    public final CollectionTracker getCollectionTracker() {
        return this.tracker;
    }
    
    public final Wrapper newInstance() {
        return new TrackedLinkedHashSet();
    }
}
