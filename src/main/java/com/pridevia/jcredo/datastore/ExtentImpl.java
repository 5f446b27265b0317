/*
 * Extent over the persistent instances of one class, optionally including subclasses, that merges
 * database rows with new objects not yet flushed. The first iterator call runs store.executeExtent
 * once and puts the matching unflushed objects ahead of its rows; later iterators share that
 * cursor and candidate collection. Each iterator is tracked in openIterators, and when the last
 * one is closed the cursor is closed and the candidates are dropped, so the next iterator queries
 * again. The public iterator and close methods bracket their work with the owner's enter and
 * leave.
 */
package com.pridevia.jcredo.datastore;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.CloseSupport;
import com.pridevia.jcredo.core.FetchManager;
import com.pridevia.jcredo.excp.ClosedException;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.pub.JCredoExtent;
import com.pridevia.jdbc.SizedCloseableCollection;
import com.pridevia.util.CompositeCollection;
import com.pridevia.util.CompositeList;
import com.pridevia.util.ForwardCondIterator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

/**
 * Implementation of an extent of JDBCStore
 */
public class ExtentImpl implements JCredoExtent {

    final JDBCStoreImpl store;
    final boolean includeSubclasses;
    final ClassMetaData candidateMetaData;
    /**
     * Iterators handed out and not yet closed; when it becomes empty the shared cursor is closed.
     */
    final Set openIterators;
    /**
     * Clone of the owner's fetch manager bound to this extent, so settings made through
     * getFetchManager stay local to it.
     */
    final FetchManager fetchManager;
    /**
     * Store cursor shared by all open iterators; null before the first iterator and again after
     * the last one is closed.
     */
    private SizedCloseableCollection cursor;
    /**
     * Matching unflushed objects followed by the cursor's rows; built together with cursor and
     * cleared together with it.
     */
    private Collection candidates;

    public ExtentImpl(ClassMetaData candidateMetaData, boolean includeSubclasses, JDBCStoreImpl store) {
        this.store = store;
        this.candidateMetaData = candidateMetaData;
        this.includeSubclasses = includeSubclasses;
        this.openIterators = new HashSet();
        this.fetchManager = store.owner.getFetchManager().cloneInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    public Iterator iterator() {
        // leaveOwner runs in finally, so the owner is released even when the query fails.
        enterOwner();
        try {
            // Returns early while a cursor is open, so a second iterator sees the same rows and
            // the unflushed objects gathered at first use.
            initCandidates();
            Iter iter = new Iter(candidates.iterator());
            openIterators.add(iter);
            return iter;
        } finally {
            leaveOwner();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasSubclasses() {
        return includeSubclasses;
    }

    /**
     * {@inheritDoc}
     */
    public Class getCandidateClass() {
        return candidateMetaData.getClazz();
    }

    /**
     * {@inheritDoc}
     */
    public PersistenceManager getPersistenceManager() {
        return store.owner.getFacade();
    }

    private void enterOwner() {
        store.owner.enter();
    }

    private void leaveOwner() {
        store.owner.leave();
    }

    private void initCandidates() {
        if (cursor != null)
            return;
        // The cast requires store.executeExtent to return a SizedCloseableCollection.
        cursor = (SizedCloseableCollection)store.executeExtent(this);
        // It is necessary to append new objects
        Collection newPersistObjs = store.owner.getNewNonFlushedObjects();
        ArrayList unflushed = new ArrayList(newPersistObjs.size());
        for (Iterator it = newPersistObjs.iterator(); it.hasNext();) {
            Object o = it.next();
            if (testPC(o))
                unflushed.add(o);
        }
        // Shrinks the list to the matches kept, e.g. 10 new objects with 3 matches leave capacity
        // 3.
        unflushed.trimToSize();

        // A List cursor gets a CompositeList so positional access stays available; unflushed
        // objects come first, wrapped read-only, followed by database rows.
        if (cursor instanceof List)
            this.candidates = new CompositeList(new List[] {
                Collections.unmodifiableList(unflushed), (List)cursor});
        else
            this.candidates = new CompositeCollection(new Collection[] {
                Collections.unmodifiableList(unflushed), cursor});
    }

    public int size() {
        // With candidates loaded the size comes from them; otherwise it is a count query plus the
        // matching unflushed objects, e.g. 40 stored and 2 new give 42, without opening a cursor.
        if (this.candidates != null)
            return candidates.size();
        int newNonFlushed = 0;
        Collection newNonFlushedObjs = store.owner.getNewNonFlushedObjects();
        for (Iterator it = newNonFlushedObjs.iterator(); it.hasNext();) {
            Object o = it.next();
            if (testPC(o))
                newNonFlushed++;
        }
        return store.countExtent(this) + newNonFlushed;
    }

    protected boolean testPC(Object o) {
        // Accepts instances of the candidate class, only exact-class ones when subclasses are
        // excluded, and rejects deleted objects; e.g. with includeSubclasses false a subclass
        // instance fails.
        return (getCandidateClass().isInstance(o) && (includeSubclasses || o.getClass() == getCandidateClass()))
                && !JDOHelper.isDeleted(o);
    }


    private void closeCursor() throws SQLException {
        if (cursor == null)
            return;
        // Both fields are cleared in finally, so a failed close still lets the next iterator run
        // the query again.
        try {
            cursor.close();
        } finally {
            cursor = null;
            candidates = null;
        }
    }

    private boolean closeIterator(Object iter) {
        // An unknown or already closed iterator returns false and changes nothing.
        if (!openIterators.remove(iter))
            return false;
        try {
            ((Iter)iter).closeIter();
            // Only the last open iterator closes the shared cursor.
            if (openIterators.isEmpty())
                closeCursor();
            return true;
        } catch (SQLException e) {
            SQLExcp.regular(e);
        }
        return false;
    }

    public void closeAll() {
        enterOwner();
        try {
            if (openIterators.isEmpty())
                return;
            // Copied to an array because closeIterator removes entries from openIterators during
            // the loop.
            Object iter[] = openIterators.toArray();
            for (int i = 0; i < iter.length; i++)
                closeIterator (iter[i]);
        } finally {
            leaveOwner();
        }
    }

    public void close(Iterator it) {
        enterOwner();
        try {
            closeIterator (it);
        } finally {
            leaveOwner();
        }
    }

    public FetchManager getFetchManager() {
        return fetchManager;
    }

    private class Iter extends ForwardCondIterator implements CloseSupport {

        private final ExtentImpl extent = ExtentImpl.this;

        Iter(Iterator iter) {
            super(iter);
        }

        protected RuntimeException createException() {
            return new ClosedException();
        }

        protected String getUnsupportedOpeationExceptionMsg() {
            return "Extent iterator is read only";
        }

        protected boolean accept() {
            // Filters while iterating: objects deleted after the cursor was built, or no longer
            // attached to a persistence manager, are skipped.
            return !JDOHelper.isDeleted(lookedForward) && JDOHelper.getPersistenceManager(lookedForward) != null;
        }

        public final void checkClosed() {
            super.assertOpen();
        }

        public boolean isClosed() {
            return super.isClosed();
        }

        private void closeBase() {
            super.close();
        }

        /**
         * Goes through the extent so the iterator leaves openIterators and the cursor closes with
         * the last one; the extent then calls closeIter to close the base iterator.
         */
        public void close() {
            extent.close(this);
        }

        void closeIter () {
            closeBase();
        }
    }


}
