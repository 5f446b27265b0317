/*
 * Orders the SQL builders of a flush so that foreign-key constraints hold. The constructor sorts
 * the builders (the map's keys) into buckets, process() orders the inserts and deletes that depend
 * on foreign keys, and getOrdered() joins the buckets into one sequence. Builders without a state
 * manager, or of other kinds, go last and are not reordered. Builders whose class has foreign-key
 * fields are held pending and released in passes once no object they reference is still pending; a
 * cycle throws. process() must run before getOrdered() unless the map was empty.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.StateManagerImpl;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.orm.FieldMapperRegistry;
import com.pridevia.jcredo.orm.TableProvider;
import com.pridevia.jcredo.orm.FieldMapping;
import com.pridevia.util.CompositeCollection;
import com.pridevia.util.IdentityHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOUnsupportedOptionException;

public class PersistenceOrderer {
    //////////////////////////////////////////////////////
    // members
    private final SQLSession persistenceContext;

    /**
     * Result of getOrdered(); replaced on each call by a CompositeCollection over the buckets.
     */
    private Collection combined;

    /**
     * Inserts of classes with foreign-key fields, waiting for orderInserts() to release them; the
     * LinkedHashSet keeps arrival order across passes.
     */
    private Set pendingInserts;
    /**
     * Deletes of classes with foreign-key fields, waiting for orderDeletes() to release them.
     */
    private Collection pendingDeletes;
    /**
     * Builders with no state manager, and builders that are neither inserts nor deletes; they come
     * last, in arrival order.
     */
    private Collection others;
    /**
     * Inserts ready to run: first those of classes without foreign-key fields, then pending
     * inserts in the order they are released. Each of the four lists here starts as the immutable
     * Collections.EMPTY_LIST and is swapped for an ArrayList on first add, which is why every add
     * site tests isEmpty() first.
     */
    private List insertsDeferred;
    /**
     * Deletes ready to run, filled like insertsDeferred; getOrdered() reverses this list.
     */
    private List deletesDeferred;
    /**
     * Inserts whose field mapping supplies a table with foreign keys; they run after every other
     * insert.
     */
    private List updatesDeferred;
    /**
     * Deletes whose field mapping supplies a table with foreign keys; they run before every other
     * builder.
     */
    private List deletesFirst;

    /**
     * Set when process() has run, or at construction when there was nothing to classify;
     * getOrdered() requires it.
     */
    private boolean processed;

    /**
     * State managers of every still-pending insert and delete, compared by identity. Inserts and
     * deletes share this set, so during orderInserts() an object whose delete is pending also
     * counts as queued.
     */
    private Set queued;

    ///////////////////////////////////////////////////////
    // static members
    static final Object metaDataKey = SQLSession.nextKey();

    /**
     * Orders builders by their class metadata; process() uses it on the ready insert and delete
     * lists.
     */
    private static final Comparator nsComparator = new NSComparator();
    static final Comparator opComparator = new OpNSComparator();

    ////////////////////////////////////////////////////
    // constructor
    public PersistenceOrderer(final Map builders, final SQLSession session) {
        super();
        persistenceContext = session;

        pendingInserts = new LinkedHashSet();
        pendingDeletes = new LinkedHashSet();
        others = new ArrayList();
        this.insertsDeferred = Collections.EMPTY_LIST;
        this.deletesDeferred = Collections.EMPTY_LIST;
        this.updatesDeferred = Collections.EMPTY_LIST;
        this.deletesFirst = Collections.EMPTY_LIST;
        combined = new ArrayList();
        queued = new IdentityHashSet();

        // An empty map needs no ordering, so processed is set here and getOrdered() works without
        // process().
        if (!builders.isEmpty())
            classifyEntries(builders);
        else
            processed = true;
    }

    /**
     * Places each builder in one bucket. The class-level test asks whether the builder's class
     * owns foreign keys in its mapped tables. The field-level test asks whether the builder's own
     * field maps to a table with foreign keys, and it takes precedence.
     */
    private final void classifyEntries(final Map builders) {
        final DBDictionary dictionary = persistenceContext.getDictionary();
        for (final Iterator iterator = builders.keySet().iterator(); iterator.hasNext();) {
            BaseSqlBuilder queryBuilder = (BaseSqlBuilder) iterator.next();
            final StateManagerImpl stateManager = queryBuilder.getStateManager();
            // Without a state manager there is no class metadata to examine, so the builder is
            // left unordered.
            if (stateManager == null) {
                others.add(queryBuilder);
                continue;
            }

            boolean requiredDeferral = false;
            final ClassMetaData metaData = stateManager.getMetaData();
            // Pair set cached on the class metadata under metaDataKey, computed by the first
            // builder of a class and reused by the rest. A class without such keys caches the
            // empty set, so requiredDeferral comes out false for it.
            Set pairs = (Set) metaData.getProperty(metaDataKey);
            if (pairs == null) {
                pairs = Collections.EMPTY_SET;
                final Table[] tables = metaData.getMapper().getTables();
                for (int i = 0; i < tables.length; i++) {
                    Collection coll = null;
                    final ForeignKey[] foreignKeys = tables[i].getForeignKeys();
                    for (int j = 0; j < foreignKeys.length; j++) {
                        // Only foreign keys backed by a field of this class count; other keys in
                        // the same table are ignored.
                        if (metaData.containsField(foreignKeys[j].getFieldMetaData())) {
                            if (coll == null)
                                coll = new ArrayList(2);
                            coll.add(foreignKeys[j]);
                        }}

                    if (coll != null) {
                        // The shared immutable EMPTY_SET is replaced by a real set on the first
                        // pair.
                        if (pairs.isEmpty())
                            pairs = new LinkedHashSet(tables.length);
                        // TblFkPair equality uses the table alone, so a second pair for the same
                        // table is not added.
                        pairs.add(new TblFkPair(tables[i], coll));
                        requiredDeferral = true;
                    }
                }

                metaData.putProperty(metaDataKey, pairs);
            } else
                requiredDeferral = !pairs.isEmpty();

            // Whether or not the class has foreign keys of its own, a field whose mapping supplies
            // tables with foreign keys changes the bucket. An InsertSqlBuilder goes to
            // updatesDeferred, after all inserts. A DeleteStatement goes to deletesFirst, ahead of
            // everything.
            if (queryBuilder.getFieldMetaData() != null) {
                final FieldMapping mapping = FieldMapperRegistry.INSTANCE.resolveMap(queryBuilder.getFieldMetaData(), dictionary);
                if (mapping instanceof TableProvider) {
                    final Table[] tables = ((TableProvider) mapping).getTables2();
                    boolean placed = false;
                    // The first table with foreign keys decides. A builder that is neither an
                    // insert nor a delete is not placed here and falls through to the checks
                    // below.
                    for (int j = 0; tables != null && j < tables.length; j++) {
                        if (tables[j].getForeignKeys().length > 0) {
                            if (queryBuilder instanceof InsertSqlBuilder) {
                                if (updatesDeferred.isEmpty())
                                    updatesDeferred = new ArrayList();
                                updatesDeferred.add(queryBuilder);
                                placed = true;
                                break;
                            }
                            if (queryBuilder instanceof DeleteStatement) {
                                if (deletesFirst.isEmpty())
                                    deletesFirst = new ArrayList();
                                deletesFirst.add(queryBuilder);
                                placed = true;
                                break;
                            }
                        }
                    }

                    // Builders placed here skip the class-level checks and are never queued.
                    if (placed)
                        continue;
                }
            }

            if (queryBuilder instanceof InsertSqlBuilder) {
                // A class without foreign-key fields has nothing to wait for, so the insert goes
                // straight to the ready list.
                if (!requiredDeferral) {
                    if (insertsDeferred.isEmpty())
                        insertsDeferred = new ArrayList();
                    insertsDeferred.add(queryBuilder);
                    continue;
                }

                pendingInserts.add(queryBuilder);
                // Recorded so that pending builders referencing this object wait until it is
                // released.
                queued.add(stateManager);
            } else if (queryBuilder instanceof DeleteStatement) {
                if (!requiredDeferral) {
                    if (deletesDeferred.isEmpty())
                        deletesDeferred = new ArrayList();
                    deletesDeferred.add(queryBuilder);
                    continue;
                }

                pendingDeletes.add(queryBuilder);
                queued.add(stateManager);
            } else
                others.add(queryBuilder);
        }
    }

    /**
     * Sorting happens before pending builders are released, so only builders classified as ready
     * at construction are sorted; released ones are appended afterwards in release order.
     * processed is set even when a cycle makes this throw.
     */
    final void process() {
        try {
            if (persistenceContext.getPerformanceOptions().getOptimizeStatementsOrder()) {
                Collections.sort(insertsDeferred, nsComparator);
                Collections.sort(deletesDeferred, nsComparator);
            }
            if (!pendingInserts.isEmpty())
                orderInserts();
            if (!pendingDeletes.isEmpty())
                orderDeletes();
        } finally {
            processed = true;
        }
    }

    /**
     * Each pass releases every pending insert whose non-null foreign-key targets in every
     * TblFkPair are not queued. Passes repeat until one releases nothing. Leftovers form a cycle,
     * e.g. A refers to B and B to A, both queued, so neither is ever released.
     */
    private final void orderInserts() {

        // Example: A references B, and both are pending, iterated A then B. In pass one, A is
        // blocked because B is queued, while B has no queued target and is released. Pass two
        // releases A. insertsDeferred ends with B then A, so the referenced row is inserted first.
        do {
            boolean released = false;
            for (final Iterator iterator = pendingInserts.iterator(); iterator.hasNext();) {
                BaseSqlBuilder queryBuilder = (BaseSqlBuilder) iterator.next();
                final StateManagerImpl stateManager = queryBuilder.getStateManager();
                final Set pairSet = (Set) stateManager.getMetaData().getProperty(metaDataKey);

                boolean blocked = false;
                // every table/foreign key pair is checked
                final Iterator pairs = pairSet.iterator();
                if (!pairs.hasNext())
                    continue;

                while (!blocked && pairs.hasNext()) {
                final TblFkPair pair = (TblFkPair) pairs.next();
                for (int i = 0; i < pair.foreignKeys.length; i++) {
                    // Value held by the foreign key's field; null means nothing is referenced, so
                    // that key cannot block.
                    final Object obj = pair.foreignKeys[i].loadValue(stateManager);
                    if (obj == null)
                        continue;

                    // check if key's target is inserted, yes - it goes first!
                    persistenceContext.getPersistenceManager().getTransactionalObjectId(obj);
                    final StateManagerImpl target = persistenceContext.getPersistenceManager().getStateMan(obj);
                    // A reference to itself never blocks. A target that is not queued was either
                    // never pending or has already been released.
                    if (target == stateManager || !queued.contains(target))
                        continue;

                    blocked = true;
                    break;
                }
                }

                if (blocked)
                    continue;

                // no referenced object is still queued, so this insert can go
                if (insertsDeferred.isEmpty())
                    insertsDeferred = new ArrayList();
                insertsDeferred.add(queryBuilder);
                // Removing through the iterator keeps the iteration valid. Dropping the state
                // manager from queued can unblock builders later in this same pass.
                iterator.remove();
                queued.remove(stateManager);
                released = true;
            }

            // Any release may unblock others, so another pass runs; a pass that releases nothing
            // ends the loop.
            if (released)
                continue;
            break;
        } while (true);

        if (!pendingInserts.isEmpty())
            throw new JDOUnsupportedOptionException("Detected circular reference(s) among PCs to be INSERTED !");
    }

    /**
     * Uses the same release rule as orderInserts(). Example: A references B, and both are pending
     * deletes. B is released first, then A, giving B then A. getOrdered() reverses this to A then
     * B, so the referring row is deleted before the row it references.
     */
    private final void orderDeletes() {
        do {
            boolean released = false;
            for (final Iterator iterator = pendingDeletes.iterator(); iterator.hasNext();) {
                BaseSqlBuilder queryBuilder = (BaseSqlBuilder) iterator.next();
                final StateManagerImpl stateManager = queryBuilder.getStateManager();
                final Set pairSet = (Set) stateManager.getMetaData().getProperty(metaDataKey);

                boolean blocked = false;
                // every table/foreign key pair is checked
                final Iterator pairs = pairSet.iterator();
                if (!pairs.hasNext())
                    continue;

                while (!blocked && pairs.hasNext()) {
                final TblFkPair pair = (TblFkPair) pairs.next();
                for (int i = 0; i < pair.foreignKeys.length; i++) {
                    final Object obj = pair.foreignKeys[i].loadValue(stateManager);
                    if (obj == null)
                        continue;

                    // check if key's target is still queued
                    persistenceContext.getPersistenceManager().getTransactionalObjectId(obj);
                    final StateManagerImpl target = persistenceContext.getPersistenceManager().getStateMan(obj);
                    if (target == stateManager || !queued.contains(target))
                        continue;

                    blocked = true;
                    break;
                }
                }

                if (blocked)
                    continue;

                if (deletesDeferred.isEmpty())
                    deletesDeferred = new ArrayList();
                deletesDeferred.add(queryBuilder);
                iterator.remove();
                queued.remove(stateManager);
                released = true;
            }

            if (released)
                continue;
            break;
        } while (true);

        if (!pendingDeletes.isEmpty())
            throw new JDOUnsupportedOptionException("Detected circular reference(s) among PCs to be DELETED");
    }

    private final boolean containsState(final Set s, final StateManagerImpl stateManager) {
        for (final Iterator iterator = s.iterator(); iterator.hasNext();) {
            BaseSqlBuilder queryBuilder = (BaseSqlBuilder) iterator.next();
            if (queryBuilder.getStateManager() == stateManager)
                return true;
        }

        return false;
    }

    /**
     * Joins the buckets in this order: deletesFirst, deletesDeferred reversed, insertsDeferred,
     * updatesDeferred, others. The reversed list replaces the deletesDeferred field itself.
     */
    final Collection getOrdered() {
        if (!processed)
            throw new IllegalStateException("Not processed!");

        // reorder deletes
        if (!deletesDeferred.isEmpty()) {
            final int size = deletesDeferred.size();
            final List reversed = new ArrayList(size);
            for (int i = size - 1; i >= 0; i--)
                reversed.add(deletesDeferred.get(i));

            deletesDeferred = reversed;
        }

        combined = new CompositeCollection(new Collection[] { deletesFirst, deletesDeferred,
            insertsDeferred, updatesDeferred, others });
        return combined;
    }

    ////////////////////////////////////////////////
    // inner classes
    private class TblFkPair {
        final Table table;
        /**
         * Foreign keys of this table whose fields belong to the class; never empty, because a pair
         * is only built once a key has been collected.
         */
        final ForeignKey[] foreignKeys;

        TblFkPair(final Table table, final Collection coll) {
            super();
            this.table = table;
            foreignKeys = (ForeignKey[]) coll.toArray(new ForeignKey[coll.size()]);
        }

        /**
         * Equality and hash use only the table, which is how the pair set drops duplicate tables.
         */
        public final boolean equals(final Object obj) {
            if (obj == this)
                return true;
            if (obj instanceof TblFkPair)
                return table.equals(((TblFkPair) obj).table);

            return false;
        }

        public final int hashCode() {
            return table.hashCode();
        }
    }

    private static class NSComparator implements Comparator {

        /**
         * Compares by ClassMetaData.compareTo. Both builders need a state manager, which holds for
         * the ready lists because builders without one go to others.
         */
        protected final int compareMetaData(final BaseSqlBuilder queryBuilder, final BaseSqlBuilder queryBuilder1) {
            final ClassMetaData lhs = queryBuilder.getStateManager().getMetaData();
            final ClassMetaData rhs = queryBuilder1.getStateManager().getMetaData();
            return lhs.compareTo(rhs);
        }

        public int compare(final Object left, final Object right) {
            return compareMetaData((BaseSqlBuilder) left, (BaseSqlBuilder) right);
        }

    }

    /**
     * Builders of the same class are ordered by metadata. DeleteStatement sorts before any other class and
     * UpdateEntry after any other class. Any other mix compares equal.
     */
    static class OpNSComparator extends NSComparator {

        /**
         * Looked up by name when the class initialises. The lookup is compared with == against
         * getClass(), so subclasses of these types do not match.
         */
        private static final Class deleteClass = loadClass("com.pridevia.jcredo.sql.DeleteStatement");
        private static final Class updateEntryClass = loadClass("com.pridevia.jcredo.sql.UpdateEntry");

        public final int compare(final Object left, final Object right) {
            final BaseSqlBuilder lhs = (BaseSqlBuilder) left;
            final BaseSqlBuilder rhs = (BaseSqlBuilder) right;
            final Class lhsClass = lhs.getClass();
            Class rhsClass = rhs.getClass();
            // Builders of the same concrete class fall back to metadata order.
            if (lhsClass == rhsClass)
                return super.compareMetaData(lhs, rhs);

            int order = 0;
            // The delete checks come first, so a DeleteStatement against an UpdateEntry gives -1
            // when it is on the left and 1 when it is on the right, which keeps the result
            // consistent when the arguments swap.
            if (lhsClass == deleteClass)
                order = -1;
            else if (rhsClass == deleteClass)
                order = 1;
            else if (lhsClass == updateEntryClass)
                order = 1;
            else if (rhsClass == updateEntryClass) {
                order = -1;
            }

            return order;
        }

        OpNSComparator() {
            super();
        }
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError, so OpNSComparator fails during its
     * static initialisation.
     */
    static final Class loadClass(final String s) {
        try {
            return Class.forName(s);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
