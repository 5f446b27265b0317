/*
 * Iterates a tracked entry set, handing out wrapper entries. A wrapper's setValue validates the
 * new value, marks the owner dirty and logs the change on the map's tracker. current holds the
 * entry last returned by next. remove reports that entry to the view before the backing iterator
 * drops it.
 */
package com.pridevia.jcredo.wrappers;

import java.util.Iterator;
import java.util.Map;

class EntryIterator
    implements Iterator
{
	
	public EntryIterator(TrackedEntrySet trackedentryset)
	{
        delegate = trackedentryset.entries.iterator();
        view = trackedentryset;
    }

    public final boolean hasNext()
	{
        return delegate.hasNext();
    }

    public Object next()
	{
        current = wrapEntry((Map.Entry)delegate.next());
        return current;
    }

    protected final Entry wrapEntry(Map.Entry entry)
	{
        return new Entry(entry);
    }

    /**
     * The removal is tracked before the backing entry is removed, while the entry still holds its
     * own key and value (a removed TreeMap entry can take over its successor's).
     */
    public final void remove() 
	{
        removeCurrent();
        delegate.remove();
        current = null;
    }

    protected final void validateValue(Object obj)
	{
        // Only the value is checked here, so the key argument is null.
        view.validateEntry(null, obj);
    }

    protected final void removeCurrent()
	{
        view.trackRemoval(current);
    }

	
	private final Iterator delegate;
    protected Entry current;
    protected TrackedEntrySet view;


    protected class Entry
        implements Map.Entry
    {

		Entry(Map.Entry entry)
		{
        	outer = EntryIterator.this;
        	this.entry = entry;
    	}

    	public final Object getKey()
		{
        	return entry.getKey();
    	}

    	public final Object getValue()
		{
        	return entry.getValue();
    	}

    	public final Object setValue(Object value)
		{
        	outer.validateValue(value);
        	Object previous = entry.setValue(value);
        	outer.view.getInfo().markDirty();
        	CollectionChangeTracker tracker = outer.view.getTracker();
        	// A value change is logged as removal of the old pair followed by addition of the new
        	// one, so a flush sees them in that order.
        	tracker.removeEntry(getKey(), previous);
        	tracker.put(getKey(), value);
        	return previous;
    	}

    	public final int hashCode()
		{
        	return entry.hashCode();
    	}

    	public final boolean equals(Object obj)
		{
        	// Equality and hash come from the backing entry, so a wrapper compares like any entry
        	// with the same key and value.
        	return entry.equals(obj);
    	}

    	public final String toString()
		{
        	return entry.toString();
    	}
		
		final Map.Entry entry;
        private final EntryIterator outer;
    }
}
