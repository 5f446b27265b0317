package com.pridevia.jcredo.cache;

import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Filter;
import com.tangosol.util.QueryMap;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOFatalInternalException;

/**
 * Cache backed by a Tangosol NamedCache of the configured name. It is created in added() and
 * released in closed().
 */
public class TangosolCache extends AbstractCache
{
    /**
     * Serializable view that exposes the keys of a set of Map.Entry objects.
     */
    static class KeySet extends AbstractSet implements Serializable
    {

        public int size()
        {
            return keys.size();
        }

        public Iterator iterator()
        {
            return new KeyIterator(keys.iterator());
        }

        final Set keys;

        KeySet(Set keys)
        {
            this.keys = keys;
        }
    }

    private static class TangosoClasslFilter extends AbstractCache.ClassFilter
        implements Filter
    {

        public boolean evaluate(Object object)
        {
            return getKey(object) != null;
        }

        TangosoClasslFilter(Class clazz, boolean hasSubclasses)
        {
            super(clazz, hasSubclasses);
        }
    }


    /**
     * Defaults to the configurable cache type with object locking off.
     */
    public TangosolCache()
    {
        setType(2);
        setLockObjects(false);
    }

    protected void added()
    {
        // setType accepts only 0 to 2, so this only throws if type is changed some other way.
        // Every type gets the named cache: the cache configuration chooses the scheme
        // (distributed, replicated, local) that the name maps to.
        if(type < 0 || type > 2)
            throw new JDOFatalInternalException();
        cache = CacheFactory.getCache(name);
    }

    protected void closed()
    {
        // cache is still null if added() never ran.
        if(cache != null)
            CacheFactory.releaseCache(cache);
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPinEnabled(boolean enabled)
    {
        pinEnabled = enabled;
    }

    public void setType(int type)
    {
        if(type < 0 || type > 2)
        {
            throw new IllegalArgumentException("Unknown type: " + type);
        } else
        {
            this.type = type;
            return;
        }
    }

    protected Object doGet(Object key)
    {
        return cache.get(key);
    }

    protected Object doPut(Object key, Object value)
    {
        // A null value removes the key. Operation keys are exempt so that PIN and UNPIN always
        // reach put().
        if(value == null && !PinnableLocalCache.isOperation(key))
            return ((Map) cache).remove(key);
        else
            return ((Map) cache).put(key, value);
    }

    public CacheStatistics getStatsInfo()
    {
        return new CacheStatistics(hits, misses, ((Map) cache).size(), -1);
    }

    protected Collection getValues()
    {
        return ((Map) cache).values();
    }

    protected Set getKeys()
    {
        return ((Map) cache).keySet();
    }

    protected Collection getKeysForOriginData(Class clazz, boolean includeSubclasses)
    {
        // The filter query returns entries, and KeySet turns them back into keys for callers.
        Set entrySet = ((QueryMap)cache).entrySet(
            new TangosoClasslFilter(clazz, includeSubclasses));
        return new KeySet(entrySet);
    }

    protected void removeAll(Collection collection)
    {
        ((Map) cache).keySet().removeAll(collection);
    }

    protected void pinAll(Collection keys)
    {
        // PinnableLocalCache.put recognises this key and flips the pinned flag of each listed
        // entry instead of storing it.
        if(pinEnabled)
            ((Map) cache).put(PinnableLocalCache.PIN, keys);
        else
            ((Map) cache).keySet().containsAll(keys);
    }

    protected void unpinAll(Collection keys)
    {
        if(pinEnabled)
            ((Map) cache).put(PinnableLocalCache.UNPIN, keys);
        else
            ((Map) cache).keySet().containsAll(keys);
    }

    protected void doClear()
    {
        ((Map) cache).clear();
    }

    private String name = "jcredo";
    
    private int type;
    private NamedCache cache;
    private boolean pinEnabled;
    /**
     * These values match the range checks in added() and setType; the cache
     * configuration, not the type, decides the scheme of the named cache.
     */
    public static final int TYPE_DISTRIBUTED = 0;
    public static final int TYPE_REPLICATED = 1;
    public static final int TYPE_CONFIGURABLE = 2;

}
