/*
 * Keeps weakly comparable elements in a list of TreeSets, one per group of mutually comparable
 * elements, each ordered by WeakComparator. add puts an element into the first group whose first
 * element compares to it with a result other than INVALID, or opens a new group at the end. remove
 * drops a group once it empties. size, contains, first, last and the range views walk or pick from
 * the group list, and the iterator visits the groups in creation order, each in its own sorted
 * order.
 */
package com.pridevia.jcredo.enhancer.wc;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A sorted set built from separate TreeSets, one per comparability domain. Elements are ordered
 * only against members of their own domain. Domains keep their creation order. A domain is dropped
 * when remove takes its last element, and by clear().
 */
public class WeakOrderedSet extends AbstractSet implements SortedSet {

    /**
     * Groups in creation order, each a TreeSet using WeakComparator; remove discards a group when
     * it becomes empty.
     */
    private ArrayList sets = new ArrayList(6);
    private boolean suppressUpdating;
    private Comparator comparator; // always null

    /**
     * Shared empty template; the range methods return a clone of it, so callers never get this
     * shared instance.
     */
    private static final TreeSet EMPTY_SET = new TreeSet();

    public final void beginUpdate() {
        suppressUpdating = true;
    }

    public final void endUpdate() {
        suppressUpdating = false;
        doUpdate();
    }

    public final Iterator getComparabilityDomains() {
        return sets.iterator();
    }

    private final void doUpdate() {
    }

    public final Comparator comparator() {
        return comparator;
    }

    /**
     * Matches by identity against each group's first element, so an equal but distinct object
     * returns false.
     */
    public final boolean isFirst(Object object) {
        for (Iterator iterator = sets.iterator(); iterator.hasNext();) {
            if (((SortedSet) iterator.next()).first() == object) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by identity against each group's greatest element.
     */
    public final boolean isLast(Object object) {
        for (Iterator iterator = sets.iterator(); iterator.hasNext();) {
            if (((SortedSet) iterator.next()).last() == object) {
                return true;
            }
        }
        return false;
    }

    /**
     * One entry per group in creation order, each being that group's greatest element; with no
     * groups the array is empty.
     */
    public final Object[] getLasts() {
        Object rez[] = new Object[sets.size()];
        for (int i = 0; i < rez.length; ++i) {
            rez[i] = ((SortedSet) sets.get(i)).last();
        }
        return rez;
    }

    public final Object[] getFirsts() {
        Object rez[] = new Object[sets.size()];
        for (int i = 0; i < rez.length; ++i) {
            rez[i] = ((SortedSet) sets.get(i)).first();
        }
        return rez;
    }

    /**
     * The view comes from the first group that holds fromElement, so toElement is ordered by that
     * group's WeakComparator; if no group holds it, a new empty TreeSet is returned.
     */
    public final SortedSet subSet(Object fromElement, Object toElement) {
        for (Iterator iterator = sets.iterator(); iterator.hasNext();) {
            SortedSet sortedSet = (SortedSet) iterator.next();
            if (sortedSet.contains(fromElement)) {
                return sortedSet.subSet(fromElement, toElement);
            }
        }
        return (TreeSet) EMPTY_SET.clone();
    }

    public final SortedSet headSet(Object toElement) {
        for (Iterator iterator = sets.iterator(); iterator.hasNext();) {
            SortedSet sortedSet = (SortedSet) iterator.next();
            if (sortedSet.contains(toElement)) {
                return sortedSet.headSet(toElement);
            }
        }
        return (TreeSet) EMPTY_SET.clone();
    }

    public final SortedSet tailSet(Object fromElement) {
        for (Iterator iterator = sets.iterator(); iterator.hasNext();) {
            SortedSet sortedSet = (SortedSet) iterator.next();
            if (sortedSet.contains(fromElement)) {
                return sortedSet.tailSet(fromElement);
            }
        }
        return (TreeSet) EMPTY_SET.clone();
    }

    /**
     * Returns the smallest element of the oldest group, not of the whole set; with no groups the
     * iterator throws NoSuchElementException.
     */
    public final Object first() {
        return ((SortedSet) sets.iterator().next()).first();
    }

    public final Object last() {
        // A list iterator placed past the end makes previous() give the newest group, whose
        // greatest element is returned.
        return ((SortedSet) sets.listIterator(sets.size()).previous()).last();
    }

    /**
     * Sums the group sizes; for example, groups of 3 and 2 elements give 5.
     */
    public final int size() {
        int size = 0;
        for (Iterator iterator = sets.iterator(); iterator.hasNext();) {
            size += ((Set) iterator.next()).size();
        }
        return size;
    }

    public final boolean isEmpty() {
        // Relies on remove and clear discarding emptied groups, so having no groups means having
        // no elements.
        return sets.isEmpty();
    }

    public final boolean contains(Object object) {
        for (Iterator iterator = sets.iterator(); iterator.hasNext();) {
            if (((Set) iterator.next()).contains(object)) {
                return true;
            }
        }
        return false;
    }

    public final Iterator iterator() {
        return new WeakOrderedSetIterator();
    }

    /**
     * The cast throws ClassCastException for elements that are not WeakComparable. Example: with
     * groups A then B, an element giving INVALID against A's first element but a real result
     * against B's joins B; if both give INVALID, a new group C is appended. A duplicate within the
     * chosen group (comparison 0) returns false.
     */
    public final boolean add(Object object) {
        WeakComparable wcobject = (WeakComparable) object;
        for (Iterator iterator = sets.iterator(); iterator.hasNext();) {
		  SortedSet sset = (SortedSet) iterator.next();
		  // join the first set whose elements are comparable with the new one
          if (wcobject.weakCompareTo(sset.first())
              != WeakComparable.INVALID) {
            return sset.add(object);
          }
        }
        // Comparisons inside the new group go through WeakComparator, which calls weakCompareTo.
        SortedSet sset = new TreeSet(new WeakComparator());
        sets.add(sset);
        return sset.add(object);
    }

    /**
     * Removing the last element of a domain drops that domain from the list.
     */
    public final boolean remove(Object object) {
        // Stops at the first group that held the element; the list iterator's remove drops that
        // group if it is now empty, which isEmpty relies on.
        for (Iterator iterator = sets.iterator(); iterator.hasNext(); ) {
            Set set = (Set) iterator.next();
            if (set.remove(object)) {
                if (set.isEmpty()) {
                    iterator.remove();
                }
                return true;
            }
        }
        return false;
    }

    public final boolean removeAll(Collection collection) {
        return super.removeAll(collection);
    }

    /**
     * Clears each group before dropping the list, so any range view taken earlier also becomes
     * empty.
     */
    public final void clear() {
        for (Iterator iterator = sets.iterator(); iterator.hasNext(); ) {
            ((Set) iterator.next()).clear();
        }
        sets.clear();
    }

    /**
     * Checks only that each group of this set has an equal group somewhere in the other set's
     * list, using TreeSet equality through indexOf.
     */
    public final boolean equals(Object object) {
        if ( !(object instanceof WeakOrderedSet)) {
            return false;
        } else {
            ArrayList keys = ((WeakOrderedSet) object).sets;
            for (Iterator iterator = sets.iterator(); iterator.hasNext();) {
                if (keys.indexOf((Set) iterator.next()) < 0) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Chains the group iterators in list order; remove is not supported.
     */
    class WeakOrderedSetIterator implements Iterator {

        final ListIterator setsIterator;
        Iterator currentIterator;

        /**
         * Starts on the first group, or on an empty iterator when there are no groups, so hasNext
         * and next need no null check.
         */
        WeakOrderedSetIterator() {
            setsIterator = sets.listIterator();
            if (setsIterator.hasNext()) {
                currentIterator = ((Set) setsIterator.next()).iterator();
            } else {
                currentIterator = Collections.EMPTY_SET.iterator();
            }
        }

        /**
         * When the current group is exhausted, it peeks at the next group and steps back with
         * previous(), leaving the list position for next() to advance.
         */
        public final boolean hasNext() {
            if (currentIterator.hasNext()) {
                return true;
            } else if (setsIterator.hasNext()) {
                Set set = (Set) setsIterator.next();
                boolean ret = !set.isEmpty();
                setsIterator.previous();
                return ret;
            } else {
                return false;
            }
        }

        /**
         * Moves to the next group only when the current one is exhausted; past the last group, the
         * current iterator's next throws NoSuchElementException.
         */
        public final Object next() {
            if (currentIterator.hasNext()) {
                return currentIterator.next();
            } else if (setsIterator.hasNext()) {
                currentIterator = ((Set) setsIterator.next()).iterator();
            }
            return currentIterator.next();
        }

        public final void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
