/*
 * A synchronized Hashtable counterpart of the tracked maps. put, remove and clear check entries,
 * mark the owner dirty and log each pair on a CollectionChangeTracker, while the three views wrap
 * the superclass entry set. The overridden mutators and view factories lock the table; init and
 * its loadMap do not.
 */
package com.pridevia.jcredo.wrappers;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class TrackedHashtable extends Hashtable
    implements WrapperMap
{

	public TrackedHashtable()
	{
        tracker = new CollectionChangeTracker();
        tracker.setOwner(this);
    }

    public final synchronized Set entrySet()
	{
        return new TrackedEntrySet(this, super.entrySet());
    }

    public final synchronized Collection values()
	{
        return new ValuesView(this, super.entrySet());
    }

    public final synchronized Set keySet()
	{
        return new TrackedKeySet(this, super.entrySet());
    }

    private final void loadMap(Map map)
	{
        Map.Entry entry;
        for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); super.put(entry.getKey(), entry.getValue()))
        {
            entry = (Map.Entry)iterator.next();
            info.checkEntry(entry.getKey(), entry.getValue());
        }
    }

    public final synchronized Object remove(Object key)
	{
        Object removed = super.remove(key);
        // Hashtable holds no null values, so null here means the key was absent.
        if(removed != null)
        {
            info.markDirty();
            tracker.removeEntry(key, removed);
        }
        return removed;
    }

    public final Object clone()
	{
        return getJavaObject();
    }

    /**
     * Hashtable's inherited putAll calls this put for each entry, so bulk inserts are checked and
     * logged too.
     */
    public final synchronized Object put(Object key, Object value) 
	{
        info.checkEntry(key, value);
        info.markDirty();
        // Unlike the other maps, this keeps the existing key object. previous is non-null exactly
        // when the key was present, since null values are rejected.
        Object previous = super.put(key, value);
        if(previous != null)
            tracker.removeEntry(key, previous);
        tracker.put(key, value);
        return previous;
    }

    public final synchronized void clear()
	{
        info.markDirty();
        // Entries are logged before the table is emptied.
        tracker.clearEntries(this);
        super.clear();
    }

    public final void init(PersistenceInfo persistenceinfo, Object obj)
	{
        info = (MapInfo)persistenceinfo;
        if(obj != null)
            loadMap((Map)obj);
    }

    public final void kill()
	{
        info.clear();
    }

    public final Object getPersistanceCapableOwner()
	{
        return info.owner;
    }

    public final String getPersistanceCapableField()
	{
        return info.fieldName;
    }

    protected final Object writeReplace()
        throws ObjectStreamException
	{
        return getJavaObject();
    }

    public final synchronized Object getJavaObject()
	{
        // The copy is taken under the lock and is also the serialized form.
        return new Hashtable(this);
    }

    public final CollectionTracker getCollectionTracker()
	{
        return tracker;
    }

    public final MapInfo getInfo()
	{
        return info;
    }

    public final Wrapper newInstance()
	{
        return new TrackedHashtable();
    }
	
	
	private MapInfo info;
    private CollectionChangeTracker tracker;
}
