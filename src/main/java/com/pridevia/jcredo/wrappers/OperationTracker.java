/*
 * Tracks edits to a list as a history of positioned operations, so that the net elements removed
 * and added can be read off afterwards. loadInitial seeds the history with the starting contents
 * as baseline inserts. recordInsertion, recordRemoval and recordClear queue operations in pending,
 * and flushPending replays them through apply, which adjusts positions already in history.
 * collapse prunes the history when the queue grows, and compact rewrites it into the form that
 * getRemoved and getAdded read; both results are cached until the next recorded operation.
 */
package com.pridevia.jcredo.wrappers;

import com.pridevia.util.Equals;
import com.pridevia.util.IntegerProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

class OperationTracker implements CollectionTracker
{
    static final int NO_POSITION = -1;
    static final Boolean INSERT;
    static final Boolean REMOVE;
    /**
     * Applied operations in order; until compact runs it holds only inserts, because a removal
     * marks an insert deleted instead of being stored.
     */
    private LinkedList history;
    private List pending;
    /**
     * True only while history is in compacted form; any record or append clears it, so the getters
     * compact again.
     */
    private boolean compacted;
    private Collection removedCache;
    private Collection addedCache;
    
    static {
        INSERT = Boolean.TRUE;
        REMOVE = Boolean.FALSE;
    }
    
    public OperationTracker() {
        this.history = new LinkedList();
        this.pending = new LinkedList();
    }
    
    /**
     * Each element becomes an insert whose pos and origPos both equal its index, e.g. [a, b] gives
     * 0+a(0) and 1+b(1); an origPos other than -1 marks an entry as baseline.
     */
    final void loadInitial(final List initial) {
        int i = 0;
        for (final Object o : initial) {
            final Oper oper = new Oper(OperationTracker.INSERT, o, i, i);
            this.history.add(oper);
            ++i;
        }
    }
    
    private final void appendOperation(final Oper op) {
        this.compacted = false;
        this.history.addLast(op);
    }
    
    private final void resetCaches() {
        this.compacted = false;
        this.removedCache = null;
        this.addedCache = null;
    }
    
    /**
     * Operations are queued rather than applied; once more than 20 wait, collapse applies them all
     * and prunes history, so at most 20 stay queued after a call returns.
     */
    final void recordOperation(final Boolean type, final Object val, final int pos) {
        this.resetCaches();
        final Oper oper = new Oper(type, val, pos);
        this.pending.add(oper);
        if (this.pending.size() > 20) {
            this.collapse();
        }
    }
    
    /**
     * Replays in recorded order, because each position assumes the earlier operations already
     * happened.
     */
    final void flushPending() {
        final Iterator it = this.pending.iterator();
        while (it.hasNext()) {
            this.apply((Oper)it.next());
            it.remove();
        }
    }
    
    /**
     * An insert is appended and pushes colliding entries right; a removal is never stored, but
     * marks the matching insert deleted and pulls later positions left.
     */
    final void apply(final Oper oper) {
        final Boolean type = oper.type;
        final Object val = oper.val;
        final int pos = oper.pos;
        if (OperationTracker.INSERT.equals(type)) {
            boolean prevExists = false;
            Oper prev = null;
            int stopIndex = 0;
            // Scans newest first. A live insert at the same index means the new one lands in front
            // of it, while a deleted insert of an equal value met first is revived at the new
            // index with nothing appended or shifted.
            ListIterator it = this.history.listIterator(this.history.size());
            while (it.hasPrevious()) {
                prev = (Oper)it.previous();
                if (prev.equals(oper) && !prev.deleted) {
                    prevExists = true;
                    oper.prev = prev;
                    // After previous(), nextIndex() is prev's own index, so stopIndex is the slot
                    // just after prev.
                    stopIndex = it.nextIndex() + 1;
                    break;
                }
                if (prev.deleted && Equals.equals(val, prev.val)) {
                    prev.deleted = false;
                    prev.pos = pos;
                    return;
                }
            }
            // With no live insert at this index, the new one is appended and nothing is shifted.
            if (!prevExists) {
                this.appendOperation(oper);
                return;
            }
            this.appendOperation(oper);
            it = this.history.listIterator(stopIndex);
            while (it.hasNext()) {
                final Oper node = (Oper)it.next();
                if (!node.deleted) {
                    if (oper.equals(node)) {
                        break;
                    }
                    if (OperationTracker.INSERT.equals(node.type) && node.pos > pos) {
                        ++node.pos;
                        ++node.shift;
                    }
                }
            }
            // The new insert pushes prev one step right. Example: with 0+a(0) and 1+b(1),
            // inserting x at 1 finds b, appends 1+x and leaves b at pos 2 with shift 1; origPos +
            // shift then still equals pos, so b counts as unmoved.
            ++prev.pos;
            ++prev.shift;
            // Older inserts chained through prev are each pushed one step too, along with the live
            // inserts recorded after them that lie past the index.
            for (Oper node = prev.prev; node != null; node = node.prev) {
                it = this.history.listIterator(this.history.indexOf(node) + 1);
                while (it.hasNext()) {
                    final Oper other = (Oper)it.next();
                    if (!other.deleted) {
                        if (other.equals(prev)) {
                            break;
                        }
                        if (OperationTracker.INSERT.equals(other.type) && other.pos > pos) {
                            ++other.pos;
                            ++other.shift;
                        }
                    }
                }
                ++node.pos;
                ++node.shift;
                prev = node;
            }
        }
        else {
            boolean prevExists = false;
            Oper prev = null;
            int stopIndex = 0;
            // Looks newest first for a live insert at the same index; finding none throws
            // IllegalStateException.
            ListIterator it = this.history.listIterator(this.history.size());
            while (it.hasPrevious()) {
                prev = (Oper)it.previous();
                if (prev.equalsReverse(oper)) {
                    if (prev.deleted) {
                        continue;
                    }
                    prevExists = true;
                    prev.deleted = true;
                    stopIndex = it.nextIndex() + 1;
                    break;
                }
            }
            if (!prevExists) {
                throw new IllegalStateException("bad algo");
            }
            // Both passes, before and after the matched insert, move the other live inserts past
            // the index one step left. Example: with 0+a(0) and 1+b(1), removing at 0 marks a
            // deleted and moves b to pos 0 with shift -1, which the getters still read as unmoved.
            it = this.history.listIterator(stopIndex - 1);
            while (it.hasPrevious()) {
                final Oper node = (Oper)it.previous();
                if (!node.deleted && OperationTracker.INSERT.equals(node.type) && node.pos > pos) {
                    --node.pos;
                    --node.shift;
                }
            }
            it = this.history.listIterator(stopIndex);
            while (it.hasNext()) {
                final Oper node = (Oper)it.next();
                if (!node.deleted && OperationTracker.INSERT.equals(node.type) && node.pos > pos) {
                    --node.pos;
                    --node.shift;
                }
            }
            // Mirrors the insert branch by moving each older chained insert, and the live inserts
            // after it that lie past the index, one step left.
            for (Oper node = prev.prev; node != null; node = node.prev) {
                it = this.history.listIterator(this.history.indexOf(node) + 1);
                while (it.hasNext()) {
                    final Oper other = (Oper)it.next();
                    if (other.equals(prev)) {
                        break;
                    }
                    if (!other.deleted) {
                        if (!OperationTracker.INSERT.equals(other.type)) {
                            continue;
                        }
                        if (other.pos <= pos) {
                            continue;
                        }
                        --other.pos;
                        --other.shift;
                    }
                }
                --node.pos;
                --node.shift;
                prev = node;
            }
        }
    }
    
    final void recordRemoval(final int pos, final Object obj) {
        this.recordOperation(OperationTracker.REMOVE, obj, pos);
    }
    
    final void recordInsertion(final int pos, final Object obj) {
        this.recordOperation(OperationTracker.INSERT, obj, pos);
    }
    
    /**
     * Records from the last index down, so each index is still valid when applied; [a, b, c]
     * records c at 2, then b at 1, then a at 0.
     */
    final void recordClear(final List list) {
        final ListIterator it = list.listIterator(list.size());
        while (it.hasPrevious()) {
            final Object obj = it.previous();
            final int pos = it.nextIndex();
            this.recordOperation(OperationTracker.REMOVE, obj, pos);
        }
    }
    
    /**
     * Operations are keyed by origPos for baseline entries and by pos otherwise, and a later
     * operation whose value equals the non-null value already under that key cancels against it.
     */
    final void collapse() {
        this.flushPending();
        final HashMap map = new HashMap(this.history.size());
        final Set toRemove = new HashSet(16);
        final Iterator it = this.history.iterator();
        while (it.hasNext()) {
            final Oper oper = (Oper)it.next();
            final Integer key = IntegerProvider.get((oper.origPos != -1) ? oper.origPos : oper.pos);
            final Oper other = (Oper)map.put(key, oper);
            if (other != null && other.val != null && other.val.equals(oper.val)) {
                map.remove(key);
                it.remove();
                // When the earlier entry is baseline and the value came back to its original
                // index, that entry is restored in place; otherwise both are dropped.
                if (other.origPos != -1 && other.origPos == oper.pos) {
                    other.pos = other.origPos;
                    other.deleted = false;
                }
                else {
                    toRemove.add(other);
                }
            }
            else {
                // A non-baseline insert that was later removed leaves no trace, while deleted
                // baseline entries stay so their removal is still reported.
                if (!oper.deleted || oper.origPos != -1) {
                    continue;
                }
                toRemove.add(oper);
            }
        }
        // Runs as a second pass because the first pass's iterator can only remove the element it
        // is on.
        if (!toRemove.isEmpty()) {
            final Iterator rest = this.history.iterator();
            while (rest.hasNext()) {
                if (toRemove.contains(rest.next())) {
                    rest.remove();
                }
            }
        }
    }
    
    /**
     * Drops unmoved live baseline entries and deleted non-baseline inserts, turns deleted baseline
     * entries into live REMOVE operations, and cancels same-key pairs of equal values as collapse
     * does.
     */
    final void compact() {
        this.flushPending();
        final HashMap map = new HashMap(this.history.size());
        final Set toRemove = new HashSet(16);
        final Iterator it = this.history.iterator();
        while (it.hasNext()) {
            final Oper oper = (Oper)it.next();
            if (oper.origPos != -1) {
                if (oper.pos == oper.origPos) {
                    if (!oper.deleted) {
                        toRemove.add(oper);
                        continue;
                    }
                    oper.deleted = false;
                    oper.type = OperationTracker.REMOVE;
                }
                else if (oper.deleted) {
                    oper.deleted = false;
                    oper.type = OperationTracker.REMOVE;
                }
            }
            else if (oper.deleted) {
                toRemove.add(oper);
                continue;
            }
            final Integer key = IntegerProvider.get((oper.origPos != -1) ? oper.origPos : oper.pos);
            final Oper other = (Oper)map.put(key, oper);
            if (other == null || other.val == null || !other.val.equals(oper.val)) {
                continue;
            }
            map.remove(key);
            it.remove();
            toRemove.add(other);
        }
        if (!toRemove.isEmpty()) {
            final Iterator rest = this.history.iterator();
            while (rest.hasNext()) {
                if (toRemove.contains(rest.next())) {
                    rest.remove();
                }
            }
        }
        this.compacted = true;
    }
    
    /**
     * Prints history to standard output, e.g. track=[~0+a(0), 0+b(1)], where ~ marks a deleted
     * insert and the parentheses hold origPos.
     */
    public final void print() {
        final StringBuffer sb = new StringBuffer(this.history.size() * 3);
        sb.append("track=[");
        final Iterator it = this.history.iterator();
        while (it.hasNext()) {
            sb.append(it.next().toString());
            if (it.hasNext()) {
                sb.append(", ");
            }
        }
        sb.append("]");
        System.out.println(sb.toString());
    }
    
    private final void compactWithTrace() {
        this.print();
        this.compact();
        this.print();
    }
    
    private final ArrayList newList() {
        // Half the history plus 8, capped at 64; e.g. 40 entries give 28 and 200 give 64.
        return new ArrayList(Math.min(64, this.history.size() / 2 + 8));
    }
    
    /**
     * Reports REMOVE operations plus baseline inserts that moved more than their shift accounts
     * for, each at its original index. Entries whose pos differs are cloned first so the history
     * keeps its current pos, and results are sorted in reverse natural order.
     */
    public final Collection getRemoved() {
        if (this.removedCache != null) {
            return this.removedCache;
        }
        if (!this.compacted) {
            this.compact();
        }
        final ArrayList removed = this.newList();
        for (final Oper oper : (LinkedList<Oper>)this.history) {
            Oper val = null;
            if (OperationTracker.REMOVE.equals(oper.type)) {
                val = oper;
            }
            else if (oper.origPos != -1 && oper.origPos != oper.pos && oper.origPos + oper.shift != oper.pos) {
                val = oper;
            }
            if (val == null) {
                continue;
            }
            if (val.origPos != val.pos) {
                val = (Oper)val.clone();
                val.pos = val.origPos;
            }
            removed.add(val);
        }
        Collections.sort(removed, Collections.reverseOrder());
        this.removedCache = removed;
        return removed;
    }
    
    /**
     * Reports non-baseline inserts plus baseline inserts whose move is not explained by their
     * shift, so a moved element appears here at its new index and in getRemoved at its old one.
     */
    public final Collection getAdded() {
        if (this.addedCache != null) {
            return this.addedCache;
        }
        if (!this.compacted) {
            this.compact();
        }
        final ArrayList added = this.newList();
        for (final Oper oper : (LinkedList<Oper>)this.history) {
            if (!OperationTracker.INSERT.equals(oper.type)) {
                continue;
            }
            if (oper.origPos != -1 && (oper.origPos == oper.pos || oper.origPos + oper.shift == oper.pos)) {
                continue;
            }
            added.add(oper);
        }
        Collections.sort(added);
        this.addedCache = added;
        return added;
    }
    
    /**
     * The iterator runs over the live list, so removing through it changes the tracker's state.
     */
    public final Iterator getHistory() {
        return this.history.iterator();
    }
    
    static class Oper extends TrackerItem implements Cloneable
    {
        boolean deleted;
        Boolean type;
        /**
         * Index in the loaded baseline, or -1 for operations recorded afterwards.
         */
        final int origPos;
        /**
         * The older insert at the same index that this one pushed right, forming the chain that
         * apply walks.
         */
        Oper prev;
        Oper next;
        /**
         * Net steps apply has moved this entry; when origPos + shift == pos, other operations
         * account for the whole move.
         */
        int shift;
        
        public Oper(final Boolean type, final Object val, final int pos) {
            this(type, val, pos, -1);
        }
        
        public Oper(final Boolean type, final Object val, final int pos, final int origPos) {
            super(pos, val);
            this.type = type;
            this.origPos = origPos;
        }
        
        protected final Object clone() {
            try {
                return super.clone();
            }
            catch (CloneNotSupportedException e) {
                return null;
            }
        }
        
        public final int getPos() {
            return super.getPos();
        }
        
        /**
         * Compares only position and type, not value or deleted state, so indexOf and the
         * collision checks in apply match any entry of that kind at that index.
         */
        public final boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof Oper) {
                final Oper other = (Oper)obj;
                return this.pos == other.pos && this.type.equals(other.type);
            }
            return false;
        }
        
        /**
         * A removal uses this to find the insert it cancels: same index, opposite type.
         */
        public final boolean equalsReverse(final Oper other) {
            if (other == null) {
                return false;
            }
            return this.pos == other.pos && !this.type.equals(other.type);
        }
        
        public final String toString() {
            final StringBuffer sb = new StringBuffer(16);
            if (this.deleted) {
                sb.append("~");
            }
            sb.append(this.pos).append(OperationTracker.INSERT.equals(this.type) ? "+" : "-").append(this.val.toString());
            if (this.origPos != -1) {
                sb.append("(").append(this.origPos).append(")");
            }
            return sb.toString();
        }
    }
}
