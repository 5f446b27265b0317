/*
 * A TreeMap that checks each entry against MapInfo, marks the owner dirty and logs additions and
 * removals on a CollectionChangeTracker. Its entry, key and value views wrap the superclass entry
 * set. putAll is overridden because TreeMap's own can build the tree without calling put; it
 * checks everything first, then stores, then logs.
 */
package com.pridevia.jcredo.wrappers;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class TrackedTreeMap extends TreeMap
    implements WrapperMap
{

    public TrackedTreeMap()
    {
        tracker = new CollectionChangeTracker();
        tracker.setOwner(this);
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

    public final Object remove(Object key)
    {
        Object removed = super.remove(key);
        // TreeMap allows null values, so a key mapped to null is removed without being logged or
        // marking dirty.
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

    public final Set entrySet()
    {
        return new TrackedEntrySet(this, super.entrySet());
    }

    public final Collection values()
    {
        return new ValuesView(this, super.entrySet());
    }

    public final Set keySet()
    {
        return new TrackedKeySet(this, super.entrySet());
    }

    public final Object put(Object key, Object value)
    {
        info.checkEntry(key, value);
        info.markDirty();
        // Remove then put, so the old pair is logged first and the stored key is the new object
        // rather than the one already in the tree.
        Object previous = super.remove(key);
        if(previous != null)
            tracker.removeEntry(key, previous);
        super.put(key, value);
        tracker.put(key, value);
        return previous;
    }

    public final void putAll(Map map)
    {
        // An empty argument changes nothing and is not marked dirty.
        if(map.isEmpty())
            return;
        Map.Entry entry;
        // Every entry is checked before any is stored, so a check that throws leaves this map
        // unchanged.
        for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); info.checkEntry(entry.getKey(), entry.getValue()))
            entry = (Map.Entry)iterator.next();

        info.markDirty();
        for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry newEntry = (Map.Entry)iterator.next();
            // Each replaced value is logged as a removal as it happens. With the additions logged
            // in the next pass, all removals precede all additions in the history.
            Object previous = super.remove(newEntry.getKey());
            if(previous != null)
                tracker.removeEntry(newEntry.getKey(), previous);
            super.put(newEntry.getKey(), newEntry.getValue());
        }
        // Puts are logged only after all entries are stored.
        Map.Entry putEntry;
        for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); tracker.put(putEntry.getKey(), putEntry.getValue()))
            putEntry = (Map.Entry)iterator.next();

    }

    public final void clear()
    {
        info.markDirty();
        // Entries are logged before the tree is emptied.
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

    public final Object getJavaObject()
    {
        // A plain TreeMap copy with natural ordering, also used as the serialized form.
        return new TreeMap(this);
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
        return new TrackedTreeMap();
    }
	
	private MapInfo info;
    private CollectionChangeTracker tracker;
}
