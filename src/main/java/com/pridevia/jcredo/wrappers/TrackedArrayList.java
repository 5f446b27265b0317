/*
 * An ArrayList that checks each incoming element against its CollectionInfo and marks the owning
 * field dirty. It reports every change to an OperationTracker as an indexed insertion or removal.
 * init loads starting contents with the superclass addAll, so they are neither checked nor
 * recorded, then passes the list to tracker.loadInitial. clone and serialization yield a plain
 * ArrayList copy.
 */
package com.pridevia.jcredo.wrappers;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class TrackedArrayList extends ArrayList
    implements Wrapper
{

	public TrackedArrayList()
	{
        tracker = new OperationTracker();
    }

    public final Object getPersistanceCapableOwner()
	{
        return collectionInfo.owner;
    }

    public final String getPersistanceCapableField()
	{
        return collectionInfo.fieldName;
    }

    public final void init(PersistenceInfo persistenceinfo, Object obj)
	{
        // Without info nothing is set or loaded, so collectionInfo stays as it was.
        if(persistenceinfo == null)
            return;
        collectionInfo = (CollectionInfo)persistenceinfo;
        if(obj != null)
        {
            super.addAll((Collection)obj);
            tracker.loadInitial(this);
        }
    }

    public final void kill()
	{
        collectionInfo.clear();
    }

    public final int size()
	{
        return super.size();
    }

    public final Object get(int i)
	{
        return super.get(i);
    }

    public final Object set(int i, Object obj)
	{
        collectionInfo.checkElement(obj);
        Object previous = super.set(i, obj);
        // Compares by reference: storing the same object again neither marks dirty nor records. An
        // equal but distinct object is recorded as a removal, then an insertion at i.
        if(previous != obj)
        {
            collectionInfo.markDirty();
            tracker.recordRemoval(i, previous);
            tracker.recordInsertion(i, obj);
        }
        return previous;
    }

    public final Object remove(int i)
	{
        Object removed = super.remove(i);
        collectionInfo.markDirty();
        tracker.recordRemoval(i, removed);
        return removed;
    }

    public final void add(int i, Object obj)
	{
        collectionInfo.checkElement(obj);
        super.add(i, obj);
        collectionInfo.markDirty();
        tracker.recordInsertion(i, obj);
    }

    public final boolean add(Object obj)
	{
        collectionInfo.checkElement(obj);
        super.add(obj);
        collectionInfo.markDirty();
        // After the append the new element sits at size() - 1; a list of 3 records index 3.
        tracker.recordInsertion(size() - 1, obj);
        return true;
    }

    public final boolean addAll(Collection collection)
	{
        collectionInfo.checkElements(collection);
        // The start index is taken before the append: with size 2, adding [x, y] records (2, x)
        // and (3, y). Dirty is marked even when the argument is empty.
        int i = size();
        boolean changed = super.addAll(collection);
        collectionInfo.markDirty();
        for(Iterator iterator = collection.iterator(); iterator.hasNext();)
            tracker.recordInsertion(i++, iterator.next());

        return changed;
    }

    public final boolean addAll(int i, Collection collection)
	{
        collectionInfo.checkElements(collection);
        boolean changed = super.addAll(i, collection);
        collectionInfo.markDirty();
        for(Iterator iterator = collection.iterator(); iterator.hasNext();)
        {
            tracker.recordInsertion(i, iterator.next());
            i++;
        }

        return changed;
    }

    public final void clear()
	{
        collectionInfo.markDirty();
        // Recorded before the superclass clears, while the tracker can still see the elements
        // through this list.
        tracker.recordClear(this);
        super.clear();
    }

    public final Object clone()
	{
        return getJavaObject();
    }

    /**
     * ArrayList's own remove(Object), removeAll and retainAll skip remove(int), so these go
     * through it to be tracked.
     */
    public final boolean remove(Object obj)
	{
        int i = indexOf(obj);
        if(i < 0)
            return false;
        remove(i);
        return true;
    }

    public final boolean retainAll(Collection collection)
	{
        // removeMatching gets true for removeAll and false for retainAll; the superclass versions
        // are not used.
        return WrapperHelper.removeMatching(this, collection, false);
    }

    public final boolean removeAll(Collection collection)
	{
        return WrapperHelper.removeMatching(this, collection, true);
    }

    public final Object getJavaObject()
	{
        // A fresh untracked copy; writeReplace uses it so the serialized form is a plain
        // ArrayList.
        return new ArrayList(this);
    }

    protected final Object writeReplace()
        throws ObjectStreamException
	{
        return getJavaObject();
    }

    public final CollectionTracker getCollectionTracker()
	{
        return tracker;
    }

    public final Wrapper newInstance()
	{
        return new TrackedArrayList();
    }

	
	private CollectionInfo collectionInfo;
    private OperationTracker tracker;
}
