/*
 * A Coherence local cache whose entries can be pinned. A put whose key is the PIN or UNPIN marker
 * and whose value is a Collection of keys is not stored: it sets or clears the pinned flag on each
 * cached entry for those keys. Every entry is created through instantiateEntry as a PinnableEntry,
 * which is what lets setPinned cast the looked-up entries. A pinned entry reports priority
 * DEFAULT_CODE (0) in place of the priority LocalCache would give it.
 */
package com.pridevia.jcredo.cache;

import com.tangosol.net.cache.LocalCache;
import com.tangosol.util.SafeHashMap;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

public class PinnableLocalCache
    extends LocalCache
{
    private static class Operation
        implements Serializable
    {

        Operation(int code)
        {
            this.code = code;
        }

        public boolean equals(Object object)
        {
            // Equality goes by code rather than identity, so a serialized copy of PIN or UNPIN
            // still matches the static marker.
            return object == this || PinnableLocalCache.isOperation(object) && code == ((Operation)object).code;
        }

        public int hashCode()
        {
            return code;
        }

        private final int code;
    }


    public PinnableLocalCache()
    {
    }

    /**
     * The constructor a local-scheme of a Coherence cache configuration calls for its class-name.
     */
    public PinnableLocalCache(int highUnits, int expiryMillis)
    {
        super(highUnits, expiryMillis);
    }

    public static boolean isOperation(Object object)
    {
        return object instanceof Operation;
    }

    public Object put(Object key, Object value)
    {
        // A marker key paired with a value that is not a Collection falls through to super.put and
        // is stored like any other entry. A pin or unpin request returns null, not a previous
        // value.
        if(PIN.equals(key) && (value instanceof Collection))
            setPinned((Collection)value, true);
        else
        if(UNPIN.equals(key) && (value instanceof Collection))
            setPinned((Collection)value, false);
        else
        	return super.put(key, value);
        return null;
    }

    private void setPinned(Collection collection, boolean pinned)
    {
        for(Iterator i = collection.iterator(); i.hasNext();)
        {
            // keys that are not cached are skipped
            PinnableEntry entry = (PinnableEntry)getEntry(i.next());
            if(entry != null)
                entry.pinned = pinned;
        }
    }

    protected SafeHashMap.Entry instantiateEntry()
    {
        return new PinnableEntry();
    }

    public static final Object PIN;

    public static final Object UNPIN;


    private static final int DEFAULT_CODE = 0;

    static 
    {
        PIN = new Operation(0);
        UNPIN = new Operation(1);
    }

    protected class PinnableEntry
        extends LocalCache.Entry
    {

        public int getPriority()
        {
            // Unpinning restores the inherited priority, because the flag is the only state
            // consulted here.
            return pinned ? DEFAULT_CODE : super.getPriority();
        }

        protected PinnableEntry()
        {
            super();
            pinned = false;
        }

        protected boolean pinned;
        
    }

}
