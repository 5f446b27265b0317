/*
 * Implements a transactional object cache on top of abstract map operations supplied by
 * subclasses. Reads take the shared side of a ShareModeLock, while writes, commits, rollbacks and
 * evictions take the exclusive side. Each connection's begin creates a map of pending writes; the
 * first write to a key locks it in inTransaction, and commit or rollback unlocks it and wakes
 * threads waiting in waitForKey. Values of type OriginData are wrapped in ValueEntry objects whose
 * class cache policy is applied after they are stored, and expired entries are dropped when read.
 */
package com.pridevia.jcredo.cache;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.excp.CacheTransactionRequiredException;
import com.pridevia.jcredo.logging.JcredoLogManager;
import com.pridevia.jcredo.pub.CacheKey;
import com.pridevia.jcredo.util.CloseSupportImpl;
import com.pridevia.jcredo.util.ShareModeLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;

public abstract class AbstractCache extends CloseSupportImpl implements Cache {

    /**
     * The class object is loaded lazily through loadClass and kept in cacheClass; cacheClass has
     * no initializer, so the value assigned here is not reset afterwards.
     */
    protected static final Logger logger =
    JcredoLogManager.getLogger(AbstractCache.cacheClass == null ? (AbstractCache.cacheClass = loadClass("com.pridevia.jcredo.cache.AbstractCache")) : AbstractCache.cacheClass);


    /**
     * Transactions maps for connection id
     */
    protected final Map transactions = new HashMap();

    private final ShareModeLock shareLock = new ShareModeLock();

    /**
     * Keys written by some open transaction; another transaction writing one of them blocks in
     * lockKey.
     */
    protected final Set inTransaction = new HashSet(64);

    /**
     * Keys that threads are currently blocked on; its monitor is also what waiters wait on and
     * committers notify.
     */
    protected final Set waiting = new HashSet();


    protected long hits;

    protected long misses;

    /**
     * Milliseconds a writer waits for a locked key before giving up; default 10 seconds, and 0
     * means wait without a limit.
     */
    protected long maxUpd = 1000 * 10L;

    private boolean lockObjects = true;

    private volatile boolean closing;

    /*
     * Life time
     */

    private JcredoPersistenceManagerFactory factory;

    /**
     * Can be called only once; a second call throws IllegalStateException. The added hook runs
     * after the factory is stored, so subclasses may use getFactory there.
     */
    public final void addedToPMF(JcredoPersistenceManagerFactory factory) {
        if (this.factory != null) {
            throw new IllegalStateException();
        }
        this.factory = factory;
        added();
    }

    protected final JcredoPersistenceManagerFactory getFactory() {
        return factory;
    }

    protected void added() {
    }

    /**
     * Closing twice throws IllegalStateException; the closed hook runs after the superclass has
     * marked the cache closed.
     */
    public final void close() {
        if (isClosed()) {
            throw new IllegalStateException();
        }
        super.close();
        closed();
    }

    public void classResolved(ClassMetaData clazz) {
    }

    protected void closed() {
    }

    /*
     * Map-like methods
     */

    protected abstract Object doGet(Object oid);

    protected abstract Object doPut(Object oid, Object v);

    protected abstract Collection getValues();

    protected abstract Set getKeys();

    protected abstract void removeAll(Collection col);

    protected abstract void pinAll(Collection col);

    protected abstract void unpinAll(Collection col);

    protected abstract void doClear();


    /**
     * Creates new ValueEntry from new value to put in cache.
     *
     * @param v the value to put
     * @return ValueEntry instance that will be put to cache
     */
    private ValueEntry createValueEntry(OriginData v) {
        // The metadata supplies the cache policy and, for the timed policy, the maximum age.
        ClassMetaData classMetaData = factory.getMetaData(v.getClazz(), null);
        ValueEntry e = newValueEntry(v, classMetaData);
        initValueEntry(e, classMetaData);

        return e;
    }

    protected ValueEntry newValueEntry(OriginData value, ClassMetaData classMetadata) {
        return new ValueEntry(value, classMetadata.getCachePolicy());
    }

    /**
     * For policy 3 the property value is kept as extra; setExtra requires it to be Serializable,
     * so a null property makes it throw JDOFatalException.
     */
    protected void initValueEntry(ValueEntry entry, ClassMetaData classMetaData) {
        // timed cache policy
        if (entry.getCachePolicy() == 3) {
            // Set long value as extra field to set max age in milliseconds
            entry.setExtra(classMetaData.getProperty("cache-policy.max-ms"));
        }
    }

    /**
     * Matching keys are collected first and removed afterwards, so the key set is not modified
     * while it is being iterated; with no match, no list is created and removeAll is not called.
     */
    protected void doEvict(EvictKey key) {
        // use lazy initialization to avoid creation List if not necessary
        Collection keysToRemove = Collections.EMPTY_LIST;

        for (Iterator i = getKeys().iterator(); i.hasNext();) {
            final Object k = i.next();
            if (key.matches(k)) {
                if (keysToRemove.isEmpty()) {
                    keysToRemove = new ArrayList(64);
                }
                keysToRemove.add(k);
            }
        }

        if (keysToRemove.isEmpty()) {
            return;
        }

        removeAll(keysToRemove);
    }

    public void setLockObjects(boolean lockObjects) {
        this.lockObjects = lockObjects;
    }

    protected boolean getLockObjects() {
        return lockObjects;
    }

    public void setMaxWaitInUpdate(long v) {
        // Negative values are clamped to 0, which makes lockKey wait without a timeout.
        maxUpd = Math.max(0, v);
    }

    protected void enter() {
        shareLock.enter();
    }

    protected void leave() {
        shareLock.exit();
    }

    protected void shareEnter() {
        shareLock.shareEnter();
    }

    //
    // ********** value processing ********************************************
    //

    protected static Object unwrap(Object o) {
        return (o instanceof ValueEntry ? ((ValueEntry) o).get() : o);
    }

    /**
     * Gets filtered object by oid
     *
     * @param oid to get object
     * @return filtered object
     */
    protected final Object getFiltered(Object oid) {
        // A stored ValueEntry can unwrap to null when its timed policy has expired; such an entry
        // is overwritten with null so later reads do not unwrap it again.
        final Object raw = doGet(oid);
        final Object v = unwrap(raw);
        // need to remove empty instanse of ValueEntry
        if (raw != null && v == null) {
            doPut(oid, null);
        }
        return v;
    }

    /*
     * *************** Cache Implementation *****************************
     */

    public Object get(Object oid) {
        // Reads use the shared lock, so several readers may run together but not alongside a
        // writer holding the exclusive lock.
        Object v;
        shareEnter();
        try {
            v = getFiltered(oid);
            if (v != null) {
                hits++;
            } else {
                misses++;
            }
        } finally {
            leave();
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.fine((v != null ? "cache hit key:" : "cache miss key: ") + oid);
        }

        return v;
    }

    /**
     * If the current thread holds the exclusive lock it is released during the wait, so a
     * committing thread can enter and call notifyWaiters; it is taken again in the finally block
     * even when the wait is interrupted. The wait ends after maxUpd milliseconds or on
     * notification, whichever comes first.
     */
    private void waitForKey(Object key) {
        final boolean isOwner = shareLock.isOwnedByCurrentThread();
        logger.info("waiting for key " + key);

        try {
            synchronized (waiting) {
                waiting.add(key);
                if (isOwner) {
                    leave();
                }
                try {
                    waiting.wait(maxUpd);
                } catch (InterruptedException ex) {
                    ; // discard
                } finally {
                    waiting.remove(key);
                }
            }
        } finally {
            if (isOwner) {
                enter();
            }
        }
    }

    /**
     * Loops until the key is absent from inTransaction and then adds it, recording this
     * transaction as its writer. With maxUpd 5000, a key still locked more than 5 seconds after
     * the first check throws JDOUserException; with maxUpd 0, start is Long.MIN_VALUE, so the
     * timeout test never passes and the loop waits until the key is released.
     */
    private void lockKey(Object key) {
        if (!lockObjects) {
            return;
        }
        boolean c = true;
        final long start = maxUpd > 0 ? System.currentTimeMillis() : Long.MIN_VALUE;
        SYNCH : while (c) {
            c = inTransaction.contains(key);
            if (c) {
                // call to wait... keys may not be locked any more, need to reset flag
                waitForKey(key);
                c = inTransaction.contains(key);
            }
            if (!c) {
                inTransaction.add(key);
            } else {
                if (start > 0 && System.currentTimeMillis() - start > maxUpd) {
                    throw new JDOUserException("Timeouted in waitFor(); key: " + key, key);
                }
                continue SYNCH;
            }
        }
    }

    /**
     * Wakes waiters only if at least one waited-for key is among the released keys. Clearing the
     * key set also empties the backing transaction map, since it is a view of that map.
     */
    private void notifyWaiters(Set keys) {
        synchronized (waiting) {
            if (!waiting.isEmpty()) {
                boolean c = false;
                for (final Iterator i = waiting.iterator(); !c && i.hasNext();) {
                    final Object o = i.next();
                    c = keys.contains(o);
                }
                if (c) {
                    waiting.notifyAll();
                }
            }
        }
        keys.clear();
    }

    protected RuntimeException createNonTransactionException() {
        throw new CacheTransactionRequiredException();
    }

    /**
     * Without a connection id the write goes straight to the cache and returns the previous
     * filtered value. With one, it is only recorded in the connection's pending map, and that
     * map's previous value for the key is returned; a connection with no begun transaction gets
     * CacheTransactionRequiredException.
     */
    public Object set(Object key, Object v, Object connectionId) {
        enter();
        final Map trans;
        try {
            if (connectionId == null) {
                // non-tx access -- must be direct!
                return putNoTransaction(key, v);
            }

            trans = (Map) transactions.get(connectionId);
            // A key is locked on its first write in the transaction; it is released on commit or
            // rollback.
            if (trans != null && !trans.containsKey(key)) {
                lockKey(key);
            }
        } finally {
            leave();
        }
        if (trans == null) {
            throw createNonTransactionException();
        }
        return trans.put(key, v);
    }

    /**
     * Only updates an entry already in the cache; a missing or expired entry leaves the cache
     * unchanged. The new data must be OriginData of the same class as the cached data, otherwise
     * JDOFatalInternalException is thrown.
     */
    public void merge(Object oid, Object v) {
        enter();
        try {
            Object existing = get(oid);
            if (existing == null) {
                return;
            }
            if (!(existing instanceof OriginData)) {
                throw new JDOFatalInternalException("Field request" + " on Non-OriginData" + " object " + "key:" + oid);
            }

            OriginData existingOriginData = (OriginData) existing;
            OriginData newVersionData = (OriginData) v;

            if (existingOriginData.getClazz() != newVersionData.getClazz()) {
                throw new JDOFatalInternalException("Cache merge error: OriginData class mismatch");
            }

            putOriginData(oid, existingOriginData.merge(newVersionData));
        } finally {
            leave();
        }
    }

    public void begin(Object connectionId) {
        enter();
        try {
            // A second begin on the same connection replaces its pending map, discarding earlier
            // uncommitted writes.
            transactions.put(connectionId, new HashMap());
        } finally {
            leave();
        }
    }

    /**
     * When both the cached and the new value are OriginData of the same class, the new value is
     * merged with the cached one if the cached version is not newer or neither has a version. For
     * example, cached version 3 and new version 5 merge, cached 5 and new 3 do not, and a value
     * with only one version present is stored without merging.
     */
    protected Object putNoTransaction(Object key, Object v) {
        final Object o = getFiltered(key);
        // merge values if both are OriginData
        if (o instanceof OriginData && v instanceof OriginData) {
            OriginData origin = (OriginData) v;
            OriginData cached = (OriginData) o;
            // merge only values of the same class
            if (origin.getClazz() == cached.getClazz()) {
                Comparable cachedVersion = cached.getVersion();
                Comparable newVersion = origin.getVersion();

                if (cachedVersion != null && newVersion != null && cachedVersion.compareTo(newVersion) <= 0 || cachedVersion == null && newVersion == null) {
                    // if versions are comparable, and cache has older version
                    // or versions are not available
                    // add new version to cached;
                    origin = origin.merge(cached);
                }
            }
            putOriginData(key, origin);
        } else {
            dispatchPut(key, v);
        }
        return o;
    }

    /**
     * Keys implementing EvictKey remove every cached key they match instead of being stored;
     * OriginData values are wrapped in a ValueEntry; anything else is stored as given, including
     * null.
     */
    private void dispatchPut(Object key, Object v) {
        if (key instanceof EvictKey) {
            doEvict((EvictKey) key);
        } else if (v instanceof OriginData) {
            putOriginData(key, (OriginData) v);
        } else {
            putRaw(key, v);
        }
    }

    private void putRaw(Object key, Object o) {
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(new StringBuffer().append("cache set key:").append(key).append(" val:").append(o).toString());
        }
        doPut(key, o);
    }

    /**
     * The policy is applied after the put, so a pinned entry is already in the map when it is
     * pinned and a timed entry's age counts from when it was stored.
     */
    private void putOriginData(Object oid, OriginData v) {
        final ValueEntry entry = createValueEntry(v);
        putRaw(oid, entry);
        entry.applyCachePolicy(this);
    }

    protected boolean doRemove(Object key) {
        // Unlocks the key and reports whether it had been locked.
        return inTransaction.remove(key);
    }

    /**
     * Drops a connection's transaction like rollback, but without throwing when the connection has
     * none.
     */
    public void closed(Object connId) {
        enter();
        try {
            final Map trans = (Map) transactions.remove(connId);
            if (trans != null) {
                releaseKeys(trans);
            }
        } finally {
            leave();
        }

    }

    /**
     * Applies each pending write in the pending map's iteration order, unlocking each key as it
     * goes, then wakes waiters. The emptied map stays registered, so later writes on the same
     * connection go into a new, empty pending set without another begin.
     */
    public void commit(Object connectionId) {
        logger.info("cache commit started for connId: " + connectionId);

        enter();
        try {
            final Map trans = (Map) transactions.get(connectionId);
            if (trans == null) {
                throw createNonTransactionException();
            }
            for (final Iterator i = trans.entrySet().iterator(); i.hasNext();) {
                final Map.Entry e = (Map.Entry) i.next();
                final Object key = e.getKey();
                final Object v = e.getValue();
                dispatchPut(key, v);
                doRemove(key);
            }
            notifyWaiters(trans.keySet());
        } finally {
            leave();
        }

        logger.info("cache commit finished for connId: " + connectionId);
    }

    /**
     * Pending writes are discarded unapplied; the connection must begin again before writing
     * transactionally.
     */
    public void rollback(Object connectionId) {
        logger.info("cache rollback started for connId: " + connectionId);

        enter();
        try {
            final Map trans = (Map) transactions.remove(connectionId);
            if (trans == null) {
                throw createNonTransactionException();
            }

            releaseKeys(trans);
        } finally {
            leave();
        }

        logger.info("cache rollback finished for connId: " + connectionId);
    }

    /** Releases the keys of a dropped transaction from the lock set and wakes their waiters. */
    private void releaseKeys(final Map trans) {
        for (final Iterator i = trans.keySet().iterator(); i.hasNext();) {
            final Object key = i.next();
            doRemove(key);
        }

        notifyWaiters(trans.keySet());
    }

    /**
     * A key without a class names explicit objects, which are turned into object ids; a key with a
     * class selects every cached OriginData of that class, and of its subclasses when
     * hasSubclasses is true.
     */
    private Collection collectKeys(CacheKey k) {
        final AbstractCacheKey ck = k;
        final Class clazz = ck.getClazz();
        final Collection keys;
        if (clazz == null) {
            keys = objectIds(ck);
        } else {
            keys = getKeysForOriginData(clazz, ck.hasSubclasses());
        }
        return keys;
    }

    /**
     * Null objects and objects without an object id are skipped; persistent instances are replaced
     * by their object id and other objects are used unchanged as ids.
     */
    private static Collection objectIds(AbstractCacheKey ck) {
        final Collection keys = new ArrayList(ck.getCollection().size());
        for (final Iterator i = ck.getCollection().iterator(); i.hasNext();) {
            final Object obj = i.next();
            if (obj == null) {
                continue;
            }
            final Object oid;
            // persistent instances are mapped to their object ids
            if (JDOHelper.getPersistenceManager(obj) != null) {
                oid = JDOHelper.getObjectId(obj);
            } else {
                oid = obj;
            }
            if (oid == null) {
                continue;
            }
            keys.add(oid);
        }
        return keys;
    }

    /**
     * The key as other nodes get it: the objects of a key without a class become their object ids
     * here, so it serializes for any persistent class, also once their manager is closed.
     */
    public static CacheKey withObjectIds(CacheKey k) {
        return ((AbstractCacheKey) k).getClazz() == null ? CacheKey.getInstance(objectIds(k)) : k;
    }

    /**
     * Scans every cached value, so the cost grows with the cache size. For class A with
     * hasSubclasses true, a cached instance of a subclass B is selected; with false, only
     * instances whose class is exactly A are.
     */
    protected Collection getKeysForOriginData(Class clazz, boolean hasSubclasses) {
        final LinkedList keys = new LinkedList();
        final ClassFilter filter = new ClassFilter(clazz, hasSubclasses);
        for (final Iterator i = getValues().iterator(); i.hasNext();) {
            final Object value = i.next();
            final Object oid = filter.getKey(value);
            if (oid != null) {
                keys.add(oid);
            }

        }
        return keys;
    }

    public void evict(CacheKey k) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.info("cache evict for key: " + k);
        }
        enter();
        try {
            removeAll(collectKeys(k));
        } finally {
            leave();
        }
    }

    public void pin(CacheKey k) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.info("cache pin for key: " + k);
        }
        enter();
        try {
            pinAll(collectKeys(k));
        } finally {
            leave();
        }
    }

    public void unpin(CacheKey k) {
        if (logger.isLoggable(Level.FINEST)) {
            logger.info("cache unpin for key: " + k);
        }
        enter();
        try {
            unpinAll(collectKeys(k));
        } finally {
            leave();
        }
    }

    public void clear() {
        enter();
        try {
            doClear();
        } finally {
            leave();
        }
    }

    /**
     * Gets statistics
     */
    public abstract CacheStatistics getStatsInfo();

    /**
     * A missing class is reported as NoClassDefFoundError carrying the original message.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static Class cacheClass;

    protected static class ClassFilter implements java.io.Serializable {

        private final Class clazz;

        private final boolean hasSubclasses;

        public ClassFilter(Class clazz, boolean hasSubclasses) {
            this.clazz = clazz;
            this.hasSubclasses = hasSubclasses;
        }

        /**
         * Values are unwrapped first, so an expired timed entry yields null and is not selected.
         */
        protected Object getKey(Object v) {
            v = unwrap(v);
            if (!(v instanceof OriginData)) {
                return null;
            }

            final OriginData origin = (OriginData) v;
            if (origin.getClazz() == clazz || (hasSubclasses && clazz.isAssignableFrom(origin.getClazz()))) {
                return origin.getOID();
            }
            return null;
        }
    }
}
