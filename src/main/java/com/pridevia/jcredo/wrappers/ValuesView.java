/*
 * Presents the map's values: contains asks the map, and iteration comes from valIterator. remove
 * walks the entry iterator and deletes the first entry whose value matches, through that iterator.
 */
package com.pridevia.jcredo.wrappers;

import com.pridevia.util.Equals;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class ValuesView extends TrackedEntrySet
{

	ValuesView(WrapperMap wrappermap, Set set)
	{
        super(wrappermap, set);
    }

    public final boolean contains(Object obj)
    {
        return map.containsValue(obj);
    }

    public final Iterator iterator()
    {
        return valIterator();
    }

    public final boolean remove(Object obj) 
    {
        Iterator iterator = super.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            Map.Entry entry = (Map.Entry)iterator.next();
            if(Equals.equals(entry.getValue(), obj))
            {
                // Only the first match is removed; later equal values stay.
                iterator.remove();
                return true;
            }
        } while(true);
        return false;
    }
}
