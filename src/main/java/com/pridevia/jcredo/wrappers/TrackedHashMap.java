/*
 * A HashMap whose put, remove and clear check entries against MapInfo, mark the owner dirty and
 * log each pair on a CollectionChangeTracker. Its entry, key and value views wrap the superclass
 * entry set, so edits made through them can be tracked as well. init stores starting contents with
 * the superclass put, checked but not logged.
 */
package com.pridevia.jcredo.wrappers;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class TrackedHashMap extends HashMap
    implements WrapperMap
{

	public TrackedHashMap()
	{
        tracker = new CollectionChangeTracker();
        tracker.setOwner(this);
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
        // A null return, for an absent key or one mapped to null, records nothing.
        if(removed != null)
        {
            info.markDirty();
            tracker.removeEntry(key, removed);
        }
        return removed;
    }

    /**
     * HashMap's own putAll skips put, so each entry goes through put to be checked and tracked.
     */
    public final void putAll(Map map)
	{
        Map.Entry entry;
        for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); put(entry.getKey(), entry.getValue()))
            entry = (Map.Entry)iterator.next();
    }

    public final Object clone()
	{
        return getJavaObject();
    }

    public final Object put(Object key, Object value)
	{
        info.checkEntry(key, value);
        info.markDirty();
        // Removing first lets the old pair be logged before the new one. It also makes the map
        // keep the new key object, which a plain put over an existing key would not replace.
        Object previous = super.remove(key);
        if(previous != null)
            tracker.removeEntry(key, previous);
        super.put(key, value);
        tracker.put(key, value);
        return previous;
    }

    public final void clear()
	{
        info.markDirty();
        // Entries are logged, and flushed, before the superclass empties the map.
        tracker.clearEntries(this);
        super.clear();
    }

    public final void init(PersistenceInfo persistenceinfo, Object obj)
	{
        // The info must be a MapInfo, or the cast fails.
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
        // A plain HashMap copy, also used as the serialized form.
        return new HashMap(this);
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
        return new TrackedHashMap();
    }
	
	private MapInfo info;
	private CollectionChangeTracker tracker;
}
