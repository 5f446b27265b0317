/*
 * Accumulates changes made to a wrapped collection or map into a net added collection and a net
 * removed collection. Each change is first appended to history as a Pair of an ADD or REMOVE tag
 * and a TrackerItem. flush replays history in order, letting equal items cancel, and then empties
 * it. Flushing runs when history reaches the threshold, after the bulk removals, and inside
 * getAdded and getRemoved, so those two always include every recorded call.
 */
package com.pridevia.jcredo.wrappers;

import com.pridevia.jcredo.util.ObjectCopy;
import com.pridevia.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;

final class CollectionChangeTracker
    implements CollectionTracker
{

	CollectionChangeTracker()
	{
        // The no-argument form keeps net changes in hash sets, so repeated equal items collapse to
        // one.
        this(new HashSet());
    }

    CollectionChangeTracker(Collection collection)
	{
        // added must start empty because removed is cloned from it.
        if(!collection.isEmpty())
            throw new IllegalArgumentException("Collection type must be empty");
        added = collection;
        removed = cloneEmpty();
        history = new LinkedList();
    }

    final void setOwner(Object obj)
	{
        isMap = obj instanceof Map ? true : false;
    }
	
    private final Collection cloneEmpty()
	{
        // Gives removed the same concrete type as added; a TreeSet clone keeps its comparator.
        if(added instanceof HashSet)
            return (Collection)((HashSet)added).clone();
        if(added instanceof TreeSet)
            return (Collection)((TreeSet)added).clone();
        if(added instanceof ArrayList)
            return (Collection)((ArrayList)added).clone();
        if(added instanceof LinkedList)
            return (Collection)((LinkedList)added).clone();
        else
            return ObjectCopy.createNewCollection(added);
    }

    final void flush()
	{
        Pair pair;
        // an addition cancels a pending removal; a removal cancels a pending addition or is recorded as removed
        for(Iterator iterator = history.iterator(); iterator.hasNext();)
        {
            pair = (Pair)iterator.next();
            if(ADD.equals(pair.first))
            {
                added.add(pair.second);
                removed.remove(pair.second);
                continue;
            }
            // Trace with items that compare equal: history add a, remove a, remove b ends with
            // added empty and removed holding b.
            if(!added.remove(pair.second))
                removed.add(pair.second);
        }

        history.clear();
    }

    private final void addHistory(Object tag, CollectionTracker.TrackerItem trackeritem)
	{
        history.add(new Pair(tag, trackeritem));
        // With the default threshold of 20, the twentieth append folds the whole history, so
        // getHistory sees fewer than 20 pairs.
        if(history.size() >= flushThreshold)
            flush();
    }

    final void addAt(int i, Object obj)
	{
        addHistory(ADD, new CollectionTracker.TrackerItem(i, obj));
    }

    final void put(Object key, Object value)
	{
        addHistory(ADD, new CollectionTracker.TrackerItem(key, value));
    }

    final void add2(Object obj)
	{
        addHistory(ADD, new CollectionTracker.TrackerItem(obj));
    }

    final void removeAt(int i, Object obj)
	{
        addHistory(REMOVE, new CollectionTracker.TrackerItem(i, obj));
    }

    final void removeEntry(Object key, Object value)
	{
        addHistory(REMOVE, new CollectionTracker.TrackerItem(key, value));
    }

    final void remove2(Object obj)
	{
        addHistory(REMOVE, new CollectionTracker.TrackerItem(obj));
    }

    final void removeAll(Collection collection)
	{
        // Lists are logged by index, last element first; other collections are logged as plain
        // items. The flush then folds the batch at once.
        if(collection instanceof List)
        {
            List list = (List)collection;
            removeListAt(list);
        } else
		{
            for(Iterator iterator = collection.iterator(); iterator.hasNext(); remove2(iterator.next()));
        }
        flush();
    }

    final void clearEntries(Map map)
	{
        Map.Entry entry;
        // Reads the live entries, so callers must log them before clearing the map.
        for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext(); removeEntry(entry.getKey(), entry.getValue()))
            entry = (Map.Entry)iterator.next();

        flush();
    }

    private final void removeListAt(List list)
	{
        ListIterator listiterator;
        int i;
        // i starts at size and drops before each record, so [a, b, c] logs (2, c), (1, b), (0, a).
        for(i = list.size(), listiterator = list.listIterator(i); listiterator.hasPrevious(); removeAt(i, listiterator.previous()))
            i--;

    }

    private final void rebuild(Collection collection, Boolean tag)
	{
        collection.clear();
        Pair pair;
        for(Iterator iterator = history.iterator(); iterator.hasNext();)
        {
            pair = (Pair)iterator.next();
            if(tag.equals(pair.first))
                collection.add(pair.second);
        }

        if(REMOVE.equals(tag))
        {
            Collections.sort((List)collection, Collections.reverseOrder());
        } else
		{
            Collections.sort((List)collection);
        }
    }

    public final Collection getRemoved()
	{
        // Returns the live net collection, not a copy.
        flush();
        return removed;
    }

    public final Collection getAdded()
	{
        flush();
        return added;
    }

    public final Iterator getHistory()
	{
        // Holds only pairs not yet flushed, so it is empty right after getAdded or getRemoved.
        return history.iterator();
    }
	
	
	private static int flushThreshold = 20;
    private final Collection added;
    private final Collection removed;
    private final LinkedList history;
    private boolean isMap;
    private static final Boolean ADD;
    private static final Boolean REMOVE;

    static 
    {
        ADD = Boolean.TRUE;
        REMOVE = Boolean.FALSE;
    }
}
