/*
 * A JDO persistence manager that tracks managed instances through state managers keyed by object
 * id, runs flush, commit and rollback against a Store, and detaches and re-attaches object graphs.
 * Instances enter through makePersistent, makeTransactional or getObjectById, which create a
 * StateManagerImpl; bind registers it in stateManagersById, and also in newStateManagers when it
 * is new and has no previous id. Changes put state managers into dirtyStateManagers through
 * transact and dirty, while modifiedClasses records the class metadata touched. Flush and commit
 * walk that dirty list, let each state manager prepare (which may append more entries), and then
 * hand the set to the store; rollback resets each dirty state manager instead. initialize must run
 * before use because it installs the store, transaction, resolver and fetch manager, and close
 * releases them only when no transaction is active.
 */
package com.pridevia.jcredo.core;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.core.lifecycle.State;
import com.pridevia.jcredo.excp.AttachFailedException;
import com.pridevia.jcredo.excp.ClosedException;
import com.pridevia.jcredo.excp.InvalidPersistenceManagerException;
import com.pridevia.jcredo.excp.NoMetaDataException;
import com.pridevia.jcredo.excp.NotPersistenceCapableException;
import com.pridevia.jcredo.excp.ObjectNotFoundException;
import com.pridevia.jcredo.excp.OptimisticTransactionViolationException;
import com.pridevia.jcredo.excp.TransactionRequiredException;
import com.pridevia.jcredo.excp.TransactionViolatedException;
import com.pridevia.jcredo.pub.DetachDescriptor;
import com.pridevia.jcredo.pub.JCredoHelper;
import com.pridevia.jcredo.pub.JCredoPersistenceManager;
import com.pridevia.jcredo.util.Lock;
import com.pridevia.jcredo.util.ObjectCopy;
import com.pridevia.util.Equals;
import com.pridevia.util.IdentityHashSet;
import com.pridevia.util.Neg;
import com.pridevia.util.SoftCache;
import com.pridevia.util.WeakList;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jdo.Extent;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**
 * Implements the JCredo manager interface directly, but callers and instances see the facade
 * passed to initialize, so ownership checks compare against getFacade() and not against this.
 */
public class PersistenceManagerImpl implements JCredoPersistenceManager {
    /**
     * Shares the factory's logger, so flush messages follow the factory's log configuration.
     */
    protected static final Logger logger = PersistenceManagerFactoryImpl.logger;

    private final PersistenceManagerFactoryImpl factory;

    Object spareReference;
    /**
     * Captured from the calling thread in initialize and dropped again by recycle.
     */
    ClassLoader contextClassLoader;

    /**
     * Set only by beginTransaction and cleared by endTransaction; isInTransaction reads it under
     * the lock, while assertReadAccess, assertWriteAccess and doGetObjectById read it directly.
     */
    private boolean inTransaction;
    private TransactionImpl transaction;
    /**
     * When false, enter and leave do nothing, so the lock is taken only in multithreaded mode.
     */
    private boolean multithreaded;
    /**
     * Holds the inverse of the IgnoreCache flag; initialize resets it to true.
     */
    private boolean useCache;
    /**
     * The value 1 defers to the configuration and 0 is translated from the nontransactional-read
     * setting; see getConnectionClose.
     */
    private int connectionCloseMode;
    private ClassResolver classResolver;
    private Store dataStore;
    private Object userObject;
    private Lock lock;

    private JCredoPersistenceManager facade;
    /**
     * Either supplied by the store or, when the store returns null, a FetchManagerImpl; close
     * nulls it.
     */
    private FetchManager fetchManager;

    /**
     * The set of currently modified classes.
     */
    private final Set modifiedClasses = new IdentityHashSet(8);

    /**
     * List of tracked Query objects.
     */
    private final List trackedQueries = new WeakList(4, false);

    /**
     * State managers with pending changes. Entries read back may be null and every loop checks for
     * that; preCommit and prepareFlushPersistent walk it by index, so entries appended during the
     * walk are still visited.
     */
    private final WeakList dirtyStateManagers = new WeakList();

    /**
     * Id to state manager lookup; requireManaged relies on it to decide whether an instance
     * belongs to this manager.
     */
    private final SoftCache stateManagersById = new SoftCache();
    /**
     * State managers bound while new and without a previous id; cleared after commit and rollback.
     */
    private final List newStateManagers = new ArrayList(32);
    private final ObjectIDEncoderDecoder objectIdEncoderDecoder;
    private long tempUniqueCounter;
    private boolean finalized;
    /**
     * True only while flushPersistentAll gathers its state managers, so a nested
     * flushForInsertNoRelations during that step returns at once.
     */
    private boolean flushInProgress;

    // lazily resolved javax.jdo.spi.PersistenceCapable class
    static Class persistenceCapableClass;

    /**
     * The encoder/decoder is read once at construction; it may be null, which newObjectIdInstance
     * handles by parsing ids with the IDKey constructor.
     */
    public PersistenceManagerImpl(PersistenceManagerFactoryImpl factory) {
        this.factory = factory;
        this.objectIdEncoderDecoder = getConfiguration().getJCredoCore().getObjectIDEncoderDecoder();
    }

    /**
     * Resets per-use state so the same instance can be handed out again: modified classes,
     * counter, lock, resolver and transaction all start fresh. The transaction takes its defaults
     * from the configuration before any begin, and inTransaction starts false.
     */
    void initialize(JCredoPersistenceManager facade, Store store) {
        this.contextClassLoader = Thread.currentThread().getContextClassLoader();
        this.facade = facade;

        modifiedClasses.clear();
        this.dataStore = store;
        this.useCache = true;
        this.connectionCloseMode = 1;
        tempUniqueCounter = 0;
        lock = new Lock(); // just safe. it can be reused
        this.classResolver = createResolver();

        this.transaction = createTransactionObject();
        transaction.applyConfiguration(getConfiguration());
        inTransaction = false;

        // The store may provide its own fetch manager; a null answer falls back to the built-in
        // implementation.
        this.fetchManager = (FetchManager) store.createObject("com.pridevia.jcredo.core.FetchManager", null);
        if (fetchManager == null) {
            fetchManager = new FetchManagerImpl(this);
        }
    }

    protected TransactionImpl createTransactionObject() {
        return new TransactionImpl(this);
    }

    public final PersistenceManager getFacade() {
        return this.facade;
    }

    public Configuration getConfiguration() {
        return factory.getConfiguration();
    }

    /**
     * Each enter in this class is paired with leave in a finally block. Changing the multithreaded
     * flag between the two calls of a pair would leave the lock unbalanced.
     */
    public final void enter() {
        if (multithreaded) {
            lock.enter();
        }
    }

    public final void leave() {
        if (multithreaded) {
            lock.exit();
        }
    }

    /**
     * Releases the lock whenever the current thread owns it, whatever the multithreaded flag says.
     */
    public final void $leave() {
        if (lock.isOwnedByCurrentThread()) {
            lock.exit();
        }
    }

    /**
     * The facade must implement CloseSupport; the cast fails otherwise.
     */
    public void checkClosed() {
        ((CloseSupport) facade).checkClosed();
    }

    public boolean isClosed() {
        return ((PersistenceManager) facade).isClosed();
    }

    public final FetchManager getFetchManager() {
        return fetchManager;
    }

    /**
     * Rolls back first because close refuses to run inside a transaction; exceptions from the
     * rollback are swallowed so that close is still attempted.
     */
    public final void kill() {
        finalized = true;

        if (isInTransaction()) {
            try {
                transaction.rollback();
            } catch (Exception e) {
            }
        }
        close();
    }

    protected final boolean isFinalized() {
        return finalized;
    }

    protected final ObjectIDEncoderDecoder getObjectIDEncoderDecoder() {
        return this.objectIdEncoderDecoder;
    }

    /**
     * Refuses while a transaction is active, then closes tracked queries.
     */
    public void beforeClose() {
        if (isInTransaction()) {
            throw new TransactionViolatedException();
        }

        closeTrackedObjects();
    }

    /**
     * Order matters: one ClosedException is shared by the transaction and every cached state
     * manager, the fetch manager is detached from the field before it is closed, the caches are
     * cleared, the store is closed, and the factory is told last.
     */
    public void close() {
        if (isInTransaction()) {
            throw new TransactionViolatedException();
        }

        ClosedException closedException = new ClosedException();

        this.userObject = null;
        
        if (transaction != null) {
            transaction.markClosed(closedException);
            transaction = null;
        }
        FetchManager fetchManager = this.fetchManager;
        this.fetchManager = null;
        if (fetchManager instanceof CloseSupport) {
            ((CloseSupport) fetchManager).close();
        }
        
        closeStateManagers(closedException);
        
        dirtyStateManagers.clear();
        stateManagersById.clear();

        getDataStore().close();


        recycle();

        factory.closed(this);
    }

    /**
     * Works on a copied list of the cached state managers; each receives the same exception
     * instance.
     */
    protected void closeStateManagers(ClosedException closedException) {
        List list = stateManagersById.getValuesCopy(null);
        for (Iterator it = list.iterator(); it.hasNext();) {
            StateManagerImpl sm = (StateManagerImpl) it.next();
            sm.setClosedException(closedException);
        }
        
    }

    /**
     * After this, createFullResolver builds a new resolver because classResolver is null.
     */
    protected void recycle() {
        this.contextClassLoader = null;
        this.classResolver = null;
    }

    /**
     * Walks backwards by index; entries that are neither CloseSupport nor Query, including null
     * ones, are skipped because instanceof is false for them.
     */
    private void closeTrackedObjects() {
        for (int i = trackedQueries.size() - 1; i >= 0; i--) {
            Object query = trackedQueries.get(i);
            if (query instanceof CloseSupport) {
                ((CloseSupport) query).close();
            } else if (query instanceof Query) {
                ((Query) query).closeAll();
            }
        }
    }

    /**
     * Resolves the instance's id through getObjectId, which returns null for an instance without
     * an id and throws InvalidPersistenceManagerException when the id is not cached here.
     */
    public StateManagerImpl getStateMan(Object persistent) {
        enter();
        try {
            Object id = getObjectId(persistent);
            return getStateManByID(id);
        } finally {
            leave();

        }
    }

    /**
     * The candidate class goes through getManagedClass, so an abstract class or interface is
     * replaced by the resolver's least derived class.
     */
    public Query createNamedQuery(String name, Class candidateClass) {
        return this.factory.createNamedQuery(getFacade(), name, getManagedClass(candidateClass));
    }

    public Query createNamedQuery(String name) {
        return this.factory.createNamedQuery(getFacade(), name, null);
    }

    /**
     * Returns null instead of throwing when the class cannot be persistence capable or the factory
     * reports no metadata.
     */
    public ClassMetaData getMetaData(Class clazz) {
        if (FieldMetaDataImpl.canBePersistenceCapable(clazz)) {
            try {
                return this.factory.getMetaData(clazz, this);                
            } catch (NoMetaDataException ex) {
            } 
        }
        return null;        
    }
    
    /**
     * An IDKey supplies its class, a Class is used as is, and any other object, including an
     * application identity key, is looked up by its own runtime class; null passes a null class to
     * the factory.
     */
    public ClassMetaData getMetaData(Object persist) {
        Class c = null;
        if (persist instanceof IDKey) {
            c = ((IDKey) persist).clazz;
        } else if (persist instanceof Class) {
            c = (Class) persist;
        } else if (persist != null) {
            c = persist.getClass();
        }

        return this.factory.getMetaData(c);
    }

    public Store getDataStore() {
        return dataStore;
    }

    /**
     * The connection object comes from the store's named object factory.
     */
    public Object getDataStoreConnection() {
        return getDataStore().createObject("javax.jdo.Connection", null);
    }


    public JDOImplHelper getJDOImplHelper() {
        return this.factory.getJDOImplHelper();
    }

    public IDSequencer getSequencer() {
        return this.factory.getSequencer();
    }

    /**
     * Returns a new list of the new instances whose state managers have not been flushed yet.
     */
    public Collection getNewNonFlushedObjects() {
        ArrayList out = new ArrayList(newStateManagers.size());
        for (Iterator it = newStateManagers.iterator(); it.hasNext();) {
            StateManagerImpl sm = (StateManagerImpl) it.next();
            if (sm.isFlushed() == false) {
                out.add(sm.persistable);
            }
        }
        return out;
    }

    /**
     * Any new state manager counts at once, flushed or not; only after that is the dirty list
     * scanned for an instance that is still dirty.
     */
    public boolean hasDirtyObjects() {
        enter();
        try {
            if (newStateManagers.isEmpty() == false) {
                return true;
            }
            for (Iterator it = dirtyStateManagers.iterator(); it.hasNext();) {
                StateManagerImpl sm = (StateManagerImpl) it.next();
                if (sm != null && sm.isDirty(sm.persistable)) {
                    return true;
                }
            }
            return false;
        } finally {
            leave();
        }
    }

    /**
     * Fields are matched by their owning class. A new, unflushed and undeleted instance counts
     * whenever its class is involved. An already dirty instance counts only if one of the given
     * fields is dirty or its delete is still to be written.
     */
    public boolean hasDirtyNonFlushedObjects(Set fields) {
        // Example: fields A.x and B.y give owners {A, B}; a new, unflushed instance of class C
        // then does not count.
        Set classes = new HashSet();
        for (Iterator it = fields.iterator(); it.hasNext();) {
            classes.add(((FieldMetaData) it.next()).getOwner());
        }
        for (Iterator it = newStateManagers.iterator(); it.hasNext();) {
            StateManagerImpl sm = (StateManagerImpl) it.next();
            if (sm.isFlushed() == false && (!sm.isDeleted(sm.persistable)) && classes.contains(sm.classMetaData)) {
                return true;
            }
        }

        for (Iterator it = dirtyStateManagers.iterator(); it.hasNext();) {
            StateManagerImpl sm = (StateManagerImpl) it.next();
            if (sm != null && sm.isDirty(sm.persistable)) {
                if (classes.contains(sm.classMetaData) && (sm.hasUpdatableFieldIn(fields) || sm.getStoreOperation() == State.OP_DELETE)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports false whenever flushing is not possible; otherwise true once any dirty state manager
     * has already been flushed.
     */
    public boolean hasFlushedObjects() {
        if (!canFlush()) {
            return false;
        }
        for (Iterator it = dirtyStateManagers.iterator(); it.hasNext();) {
            StateManagerImpl sm = (StateManagerImpl) it.next();
            if (sm != null && sm.isFlushed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps pendingFlush equal to membership in dirtyStateManagers; calling it twice with true
     * adds the state manager only once.
     */
    protected void transact(StateManagerImpl sm, boolean pendingFlush) {
        if (sm.pendingFlush == pendingFlush) {
            return;
        }
        if (pendingFlush) {
            dirtyStateManagers.add(sm);
        } else {
            dirtyStateManagers.remove(sm);
        }
        sm.pendingFlush = pendingFlush;
    }

    /**
     * Registers the state manager in the dirty list through setStrong and records its class, so
     * getModifiedClasses includes it.
     */
    protected void dirty(StateManagerImpl sm, int fieldIndex) {
        dirtyStateManagers.setStrong(sm);
        markModified(sm.classMetaData);
    }

    @SuppressWarnings("unchecked")
    protected void bind(StateManagerImpl sm, Object oid) {
        // sm.objectId is the id to bind now; oid is a previous id whose entry is removed, so the
        // state manager is found only under its current id.
        Object binded = sm.objectId;

        if (oid != null) {
            stateManagersById.remove(oid);
        } else if (sm.isNew(sm.persistable)) {
            newStateManagers.add(sm);
        }
        stateManagersById.put(binded, sm);
    }

    /**
     * A null id finds nothing instead of reaching the cache.
     */
    public final StateManagerImpl getStateManByID(Object oId) {
        if (oId == null) {
            return null;
        }
        return (StateManagerImpl) stateManagersById.get(oId);
    }

    /**
     * Removes the state manager from all three tracking structures and clears pendingFlush, so a
     * later transact(sm, true) adds it again.
     */
    protected void unbound(StateManagerImpl sm) {
        this.dirtyStateManagers.remove(sm);
        sm.pendingFlush = false;

        this.newStateManagers.remove(sm);
        this.stateManagersById.remove(sm.objectId);
    }
    
    /**
     * Outside a transaction, reading is allowed only when the transaction permits nontransactional
     * read.
     */
    public void assertReadAccess() {
        if (inTransaction == false && transaction.getNontransactionalRead() == false) {
            throw new JDOUserException("attempt to read outside transaction");
        }
    }

    /**
     * Outside a transaction, writing is allowed only when the transaction permits nontransactional
     * write.
     */
    public void assertWriteAccess() {
        if (inTransaction == false && transaction.getNontransactionalWrite() == false) {
            throw new JDOUserException("attempt to write outside transaction");
        }
    }

    /**
     * Copies the current resolver under the lock, or builds a fresh one after recycle has cleared
     * it.
     */
    public ClassResolver createFullResolver() {
        if (classResolver == null) {
            return createResolver();
        }
        enter();
        try {
            return new ClassResolver(classResolver);
        } finally {
            leave();
        }
    }

    public ClassResolver createResolver() {
        return new ClassResolver(this);
    }

    public ClassResolver createResolver(Class candidate) {
        ClassResolver classResolver = createResolver();
        classResolver.init(null, candidate);
        return classResolver;
    }
    
    /**
     * Null yields null; primitives and arrays are rejected. Abstract classes and interfaces are
     * mapped to the resolver's least derived class, while a concrete class has its loader added to
     * the resolver so later lookups can see it.
     */
    public Class getManagedClass(Class candidate) {
        if (candidate == null) {
            return null;
        }
        if (candidate.isPrimitive()) {
            throw new JDOUserException("Persistence capable class cannot be primitive");
        }
        if (candidate.isArray()) {
            throw new JDOUserException("Persistence capable class cannot be array");
        }
        int modif = candidate.getModifiers();
        if (Modifier.isAbstract(modif) || Modifier.isInterface(modif)) {
            return classResolver.findLeastDerivedClass(candidate);
        }
        classResolver.addClassLoader(candidate.getClassLoader());
        return candidate;
    }

    public final void assertNotInTransaction() {
        if (isInTransaction()) {
            throw new TransactionViolatedException();
        }
    }
    public final void requiresTransaction() {
        if (!isInTransaction()) {
            throw new TransactionRequiredException();
        }
    }

    public boolean isInTransaction() {
        enter();
        try {
            return inTransaction;
        } finally {
            leave();
        }
    }

    /**
     * After close the transaction field is null, so checkClosed gets the chance to report the
     * closed manager before null is returned.
     */
    public Transaction currentTransaction() {
        if (transaction == null) {
            checkClosed();
        }
        return transaction;
    }

    public StateManagerImpl createStateManager(ClassMetaData cmd) {
        return new StateManagerImpl(this, cmd);
    }

    /**
     * Without validation and without copying the id: a cached state manager is returned as is,
     * otherwise a new one carrying only the state and id, not loaded from the store.
     */
    public StateManagerImpl createOrGetStateManager(Object instanceOrId) {
        return (StateManagerImpl) doGetObjectById(instanceOrId, false, false, true);
    }

    /**
     * An id may be reused only when the state manager already holding it has its instance deleted.
     */
    private void checkIdNotInUse(Object objectId, ClassMetaData cmd, PersistenceCapable pc) {
        StateManagerImpl sm = getStateManByID(objectId);
        if (sm != null && sm.isDeleted(pc) == false) {
            throw new JDOUserException("invalid id; already created " + objectId, objectId);
        }
    }

    /**
     * The store creates the datastore id for classes that do not build it from key fields.
     */
    private IDKey createId2(ClassMetaData md) {
        return getDataStore().createId(md);
    }

    void markModified(ClassMetaData cmd) {
        modifiedClasses.add(cmd);
    }

    /**
     * Return an unmodifiable Set of the classes for which values are modified.
     */
    public Set getModifiedClasses() {
        return Collections.unmodifiableSet(this.modifiedClasses);
    }

    /**
     * Marks the class that owns the field, not the field's type.
     */
    void markFieldOwnerModified(FieldMetaData fmd) {
        markModified(fmd.getOwner());
    }

    /**
     * Set the field to a specific value of a temporary unique value.
     * 
     * @param fmd
     *            the FieldMetaData for the default value
     * @param value
     *            the object containing the field to be set
     */
    protected void setTempUniqueId(FieldMetaData fmd, Object value) throws Exception {
        // The counter is increased before use and restarts at 1 when it is not positive, so the
        // value handed on is at least 1. Example: from Long.MAX_VALUE the increment overflows to
        // Long.MIN_VALUE, which is not positive, so 1 is used.
        if (++tempUniqueCounter <= 0) {
            tempUniqueCounter = 1;
        }
        long unique = tempUniqueCounter;
        // The value is written through the id field of the key object given in value; the type
        // code chooses a primitive setter, a boxed value or a BigInteger, each built by the
        // matching Neg helper, and any other code is rejected.
        Field field = fmd.getObjectIdField();
        switch (fmd.getType()) {
        case 0:
            field.setByte(value, (byte) Neg.negByte(unique));
            break;
        case 3:
            field.setShort(value, Neg.negShort(unique));
            break;
        case 4:
            field.setInt(value, Neg.negInt(unique));
            break;
        case 5:
            field.setLong(value, Neg.negLong(unique));
            break;
        case 8:
            field.set(value, new Byte(Neg.negByte(unique)));
            break;
        case 11:
            field.set(value, new Short(Neg.negShort(unique)));
            break;
        case 12:
            field.set(value, new Integer(Neg.negInt(unique)));
            break;
        case 13:
            field.set(value, new Long(Neg.negLong(unique)));
            break;
        case 16:
            field.set(value, BigInteger.valueOf(Neg.negLong(unique)));
            break;
        default:
            throw new JDOUserException("Unsupported auto-generate type for field " + fmd.getFullName());
        }
    }

    /**
     * Null is ignored; non-PersistenceCapable objects and classes without metadata are rejected
     * before the lock is taken.
     */
    private void persistObject(Object o) {
        if (o == null) {
            return;
        }
        if (o instanceof PersistenceCapable == false) {
            throw new JDOUserException("Not an instance of PersistenceCapable", o);
        }

        ClassMetaData cmd = getMetaData(o.getClass());
        if (cmd == null)
            throw new JDOUserException("No meta data for class:" + o.getClass().getName(), o.getClass());

        final PersistenceCapable pc = (PersistenceCapable) o;

        enter();
        try {
            // Check for incorrect makePersistent call
            // persistence manager cannot be different
            PersistenceManager iPM = JDOHelper.getPersistenceManager(pc);
            // An instance already owned by another manager's facade cannot be made persistent
            // here.
            if (iPM != null && iPM != getFacade()) {
                throw new InvalidPersistenceManagerException(pc);
            }

            // skip already persistent instances
            if (JDOHelper.isPersistent(pc)) {
                return;
            }

            Object oid = null;
            // With identity type 1 the id is built from the instance's own key fields; otherwise
            // the store creates it.
            if (cmd.getIdentityType() == 1) {
                oid = pc.jdoNewObjectIdInstance();
                pc.jdoCopyKeyFieldsToObjectId(oid);
            } else {
                oid = createId2(cmd);
            }

            if (cmd.getAutoGeneratePK() instanceof FieldMetaData) {
                FieldMetaData fmd = (FieldMetaData) cmd.getAutoGeneratePK();
                setTempUniqueId(fmd, oid);
                PersistenceCapable keySource = pc.jdoNewInstance(null, oid);
                pc.jdoCopyFields(keySource, new int[] { fmd.getIndex() });
            }

            // The id is checked before any state manager exists, so a rejected id leaves the
            // instance transient.
            checkIdNotInUse(oid, cmd, pc);
            createStateManager(cmd).initialize(pc, State.PERSISTENT_NEW, oid);
            markModified(cmd);

        } catch (Exception e) {
            // JDO exceptions pass through unchanged; anything else, such as a reflection failure
            // from setTempUniqueId, is wrapped in a JDOUserException.
            if (e instanceof JDOException) {
                throw (JDOException) e;
            }
            throw new JDOUserException(e.getMessage(), e);
        } finally {
            leave();
        }
    }

    public void evict(Object o) {
        evictObject(o);
    }

    public void evictAll(Object[] oArray) {
        for (int i = 0; i < oArray.length; i++) {
            evictObject(oArray[i]);
        }
    }

    public void evictAll(Collection c) {
        for (Iterator it = c.iterator(); it.hasNext();) {
            evictObject(it.next());

        }
    }

    /**
     * Evicts only persistent instances that are not dirty, working on a copied list of the cache.
     */
    public void evictAll() {
        List list = stateManagersById.getValuesCopy(null);
        for (int i = 0, size = list.size(); i < size; i++) {
            StateManagerImpl sm = (StateManagerImpl) list.get(i);
            if (sm.isPersistent(sm.persistable) && (!sm.isDirty(sm.persistable))) {
                evictSM(sm);
            }
        }
    }

    /**
     * Null-tolerant, so evicting an unmanaged instance does nothing.
     */
    protected void evictSM(StateManagerImpl stateMan) {
        if (stateMan != null) {
            stateMan.evictState();
        }
    }

    private void evictObject(Object o) {
        if (o == null) {
            return;
        }
        evictSM(getStateMan(o));
    }

    /**
     * The transaction check comes before the null check, so a null argument outside a transaction
     * still fails.
     */
    public final void flushPersistent(Object o) {
        requiresTransaction();
        if (o == null) {
            return;
        }
        flushPersistentAll(Collections.singleton(o));
    }

    /**
     * Relies on the Collection overload for the transaction and flush checks.
     */
    public final void flushPersistentAll(Object[] oArray) { 
        flushPersistentAll(Arrays.asList(oArray));
    }

    /**
     * Collects the instances of dirty state managers; flushPersistentAll then resolves them back
     * to state managers and filters them again.
     */
    public final void flushAll() {
        Collection list = new ArrayList(dirtyStateManagers.size());

        for (Iterator it = dirtyStateManagers.iterator(); it.hasNext();) {
            StateManagerImpl sm = (StateManagerImpl) it.next();
            if (sm != null && sm.isDirty(sm.persistable)) {
                list.add(sm.persistable);
            }
        }
        flushPersistentAll(list);
    }

    protected final void checkCanFlush() {
        if (!canFlush()) {
            throw new JDOUserException("Flush is disabled");
        }
    }

    /**
     * Returns early while flushPersistentAll is gathering. During commit the canFlush check is
     * skipped, and only a PERSISTENT_NEW state manager is flushed.
     */
    protected void flushForInsertNoRelations(StateManagerImpl sm) {
        if (flushInProgress) {
            return;
        }
        requiresTransaction();
        if (transaction.isCommiting() == false) {
            checkCanFlush();
        }
        if (sm == null || sm.state != State.PERSISTENT_NEW) {
            return;
        }
        
        // Traversal is turned off only for this single-object flush and restored in the finally
        // block even if the flush fails.
        sm.setTraverseDisabled(true);
        try {
            Set tmpSet = Collections.singleton(sm);
            Level level = getFlushLevel();
            logger.log(level, "Flush For Insert...");

            flushCollection(tmpSet, false);
            if (logger.isLoggable(level)) {
                logger.log(level, "Resolved ID after flush: " + sm.objectId);
            }
        } finally {
            sm.setTraverseDisabled(false);
        }
    }

    protected final Level getFlushLevel() {
        return Level.INFO;
    }

    /**
     * Only persistent, dirty instances are kept; the set removes duplicates and keeps the caller's
     * order. flushInProgress covers the gathering step only, not the flush that follows.
     */
    public void flushPersistentAll(Collection instances) {
        requiresTransaction();
        checkCanFlush();
        Collection collection = createStateManagerSet(instances.size());

        flushInProgress = true;
        try {
            for (Iterator it = instances.iterator(); it.hasNext();) {
                Object o = it.next();
                if (o == null) {
                    continue;
                }
                StateManagerImpl sm = getStateMan(o);
                final PersistenceCapable pc = (PersistenceCapable) o;
                if (sm != null && sm.isPersistent(pc) && sm.isDirty(pc)) {
                    collection.add(sm);
                }
            }
        } finally {
            flushInProgress = false;
        }

        flushCollection(collection, true);
    }

    /**
     * An empty collection returns before any logging or store call.
     */
    private void flushCollection(Collection collection, boolean applyLoggingLevel) {
        if (collection.isEmpty()) {
            return;
        }

        Level level = getFlushLevel();
        // The non-short-circuit & evaluates both sides; logging needs both the caller's request
        // and an enabled level.
        boolean log = applyLoggingLevel & logger.isLoggable(level);

        if (log) {
            logger.log(level, "Flushing " + collection.size() + " object(s) before reachibility...");
        }

        // The two size messages can differ because pre-flush may add state managers. Example: 2
        // given, one more becomes dirty during pre-flush, so 2 is logged before and 3 after.
        prepareFlushPersistent(collection);

        if (log) {
            logger.log(level, "Flushing " + collection.size() + " object(s) after reachibility...");
        }

        doFlushPersistent(collection);

        if (log) {
            logger.log(level, "Flushing completed");
        }
    }

    /**
     * Flushing needs an active transaction, a store that supports it and the configuration flag.
     */
    public boolean canFlush() {
        return isInTransaction() && getDataStore().canFlush() && factory.getConfiguration().getJCredoCore().getCanFlush();
    }

    /**
     * Remembers the dirty list's size before pre-flush; entries appended from that index on are
     * pre-flushed and added as well, and because the size is read again on each pass, chains are
     * followed. Example: size 5, two appended, so indices 5 and 6 are processed, and index 7 too
     * if one of them appends another. The collection must accept additions.
     */
    protected void prepareFlushPersistent(Collection collection) {
        int flushedAmount = dirtyStateManagers.size();
        for (Iterator it = collection.iterator(); it.hasNext();) {
            StateManagerImpl sm = (StateManagerImpl) it.next();
            sm.preFlushState();
        }
        for (int i = flushedAmount; i < dirtyStateManagers.size(); i++) {
            StateManagerImpl sm = (StateManagerImpl) dirtyStateManagers.get(i);
            if (sm != null) {
                sm.preFlushState();
                collection.add(sm);
            }
        }
    }

    /**
     * The store reports failures as throwables. Optimistic violations are collected by failed
     * object, while any other throwable aborts at once, before any state manager is updated.
     */
    protected void doFlushPersistent(Collection collection) {
        Throwable[] throwables = getDataStore().flush(collection);
        Set failedObjects = Collections.EMPTY_SET;
        JDOException forThrowing = null;
        if (throwables.length > 0) {
            forThrowing = composeStoreException("Optimistic locking violated while flushing", throwables);
            failedObjects = new LinkedHashSet(throwables.length);
            for (int i = 0; i < throwables.length; i++) {
                if (throwables[i] instanceof OptimisticTransactionViolationException) {
                    failedObjects.add(((OptimisticTransactionViolationException) throwables[i]).getFailedObject());
                } else {
                    throw new JDOUserException("Unexpected exception", throwables[i]);
                }
            }
        }

        // Every state manager whose id is not among the failures is marked flushed, and only then
        // is the composed exception thrown. Example: three state managers, one optimistic failure,
        // so two are flushed and the exception follows.
        for (Iterator it = collection.iterator(); it.hasNext();) {
            StateManagerImpl sm = (StateManagerImpl) it.next();
            if (!failedObjects.contains(sm.getObjectIdNoCopy())) {
                sm.flushState();
            }
        }
        if (forThrowing != null) {
            throw forThrowing;
        }
    }

    public void refresh(Object o) {
        assertReadAccess();
        doRefresh(o);
    }

    public void refreshAll(Object[] oArray) {
        assertReadAccess();
        for (int i = 0; i < oArray.length; i++) {
            doRefresh(oArray[i]);
        }
    }

    public void refreshAll(Collection c) {
        assertReadAccess();
        for (Iterator it = c.iterator(); it.hasNext();) {
            Object o = it.next();
            doRefresh(o);
        }
    }

    /**
     * Refreshes the state managers in a copy of the dirty list, so changes to that list during
     * refresh don't disturb the loop.
     */
    public void refreshAll() {
        assertReadAccess();
        List list = dirtyStateManagers.getCopy(null);
        for (Iterator it = list.iterator(); it.hasNext();) {
            StateManagerImpl sm = (StateManagerImpl) it.next();
            refreshSM(sm);
        }
    }

    protected void refreshSM(StateManagerImpl sm) {
        if (sm != null) {
            sm.refreshState();
        }
    }

    /**
     * Unmanaged instances are ignored because refreshSM accepts null.
     */
    public void doRefresh(Object pc) {
        if (pc == null) {
            return;
        }
        refreshSM(getStateMan(pc));
    }

    public Query newQuery() {
        return createQuery(null);
    }

    /**
     * A non-Query argument is ignored and a blank query is created.
     */
    public Query newQuery(Object compiled) {
        return createQuery(compiled instanceof Query ? (Query) compiled : null);
    }

    public Query newQuery(String language, Object compiled) {
        // A null language is accepted as JDOQL; any other name is rejected.
        if (language != null && "javax.jdo.query.JDOQL".equals(language) == false) {
            throw new JDOUnsupportedOptionException("Language: " + language + " is not supported");
        }
        return newQuery(compiled);
    }

    public Query newQuery(Class cls) {
        Query out = createQuery(null);
        out.setClass(cls);
        return out;
    }

    public Query newQuery(Extent extent) {
        Query out = createQuery(null);
        out.setCandidates(extent);
        return out;
    }

    public Query newQuery(Class cls, Collection collection) {
        Query sub = newQuery(cls);
        sub.setCandidates(collection);
        return sub;
    }

    public Query newQuery(Class cls, String filter) {
        Query sub = newQuery(cls);
        sub.setFilter(filter);
        return sub;
    }

    public Query newQuery(Class cls, Collection collection, String filter) {
        Query sub = newQuery(cls, collection);
        sub.setFilter(filter);
        return sub;
    }

    public Query newQuery(Extent cands, String filter) {
        Query sub = newQuery(cands);
        sub.setFilter(filter);
        return sub;
    }

    /**
     * The store builds the query from the JDOQL name, using compiled as a template when it is
     * given.
     */
    protected Query createQuery(Query compiled) {
        return (Query) getDataStore().createObject("javax.jdo.query.JDOQL", compiled);
    }

    /**
     * Only queries belonging to this manager's facade are tracked, so beforeClose closes them.
     */
    public void queryCreated(Query query) {
        if (query.getPersistenceManager() == getFacade()) {
            trackedQueries.add(query);
        }
    }

    public final Extent getExtent(Class clazz) {
        return getExtent(clazz, true);
    }

    public Extent getExtent(Class pcClass, boolean subclasses) {
        assertReadAccess();
        // A class without metadata gets one of two messages: "not enhanced" when it does not
        // implement PersistenceCapable, otherwise "no metadata"; a null class always gets the
        // second. The PersistenceCapable class is loaded once and kept in the static field.
        ClassMetaData md = getMetaData(getManagedClass(pcClass));
        if (md == null) {
            if (pcClass != null && !(persistenceCapableClass == null
                    ? (persistenceCapableClass = loadClass("javax.jdo.spi.PersistenceCapable"))
                    : persistenceCapableClass).isAssignableFrom(pcClass)) {
                throw new JDOUserException("Class " + pcClass + " is not an instance of javax.jdo.spi.PersistenceCapable (class is not enhanced)", pcClass);
            }
            throw new JDOUserException("No JDO metadata found for class " + pcClass, pcClass);

        }
        // Extents are available only for classes whose metadata requires one.
        if (md.requiresExtent() == false) {
            throw new JDOUserException("'requires-extent' not specified for Class" + pcClass, pcClass);
        }
        return getDataStore().getExtent(md, subclasses);
    }

    public Object getObjectById(Object oid, boolean validate) {
        assertReadAccess();
        // Any id other than an IDKey is copied, so later changes the caller makes to its id object
        // cannot alter the key stored in the cache.
        boolean copyId = (oid instanceof IDKey == false); // IDKey is kept after putting to HashMap 
        return getObjectByIdInternal(oid, validate, copyId);
    }

    private Object getObjectByIdInternal(Object oid, boolean validate, boolean copyId) {
        return doGetObjectById(oid, validate, copyId, false);
    }
    
    /**
     * Cached state managers are used first. Without validation they are returned without any store
     * access; with validation a non-transactional one must still exist in the store, and a
     * transactional one is trusted.
     */
    protected Object doGetObjectById(Object oid, boolean validate, boolean copyId, boolean getStateManager) {

        if (copyId) {
            oid = ObjectCopy.copy(oid);
            // Copy the ID - in gOBI, it is a simple parameter not stored in a persistent field
            // User can change the ID of a persistent object from another PersistenceManager.
        }

        if (oid == null) {
            throw new JDOUserException("Cannot find Object with null id", oid);
        }
        StateManagerImpl sm = getStateManByID(oid);
        if (validate == false) {
            if (sm != null) {
                return getStateManager ? sm : sm.persistable;
            }
        } else {
            if (sm != null) {
                if (sm.isTransactional(sm.persistable) == false && !getDataStore().exists(oid, sm.classMetaData)) {
                    throw new ObjectNotFoundException(oid);
                }
                return getStateManager ? sm : sm.persistable;
            }
        }
        ClassMetaData cmd = getMetaData(oid);
        if (cmd == null) {
            throw new JDOUserException("Invalid ObjectId:" + oid, oid);
        }
        // Inside a non-optimistic transaction the instance is loaded clean and transactional;
        // otherwise, including optimistic transactions and no transaction, it is
        // non-transactional.
        State state = inTransaction && transaction.getOptimistic() == false ? State.PERSISTENT_CLEAN : State.PERSISTENT_NON_TRANSACTIONAL;
        
        StateManagerImpl out = createStateManager(cmd);
        // When only a state manager is wanted, it gets state and id but is not loaded from the
        // store.
        if (getStateManager) {
            out.state = state;
            out.objectId = oid;
            return out;
        }
        // A store that cannot initialise the instance means the object does not exist.
        if (!getDataStore().init(out, oid, state, out.classMetaData)) {
            throw new ObjectNotFoundException(oid);
        }
        return out.persistable;
    }

    /**
     * A null id means a transient instance and yields null; an id cached here is returned; an id
     * unknown here means the instance belongs to another manager and is rejected.
     */
    private Object requireManaged(Object fromJDO, Object persist) {
        if (fromJDO == null) {
            return null;
        }
        if (stateManagersById.get(fromJDO) != null) {
            return fromJDO;
        }
        throw new InvalidPersistenceManagerException(persist);
    }
    
    public Object getObjectId(Object pc) {
        return requireManaged(JDOHelper.getObjectId(pc), pc);
    }

    public Object getTransactionalObjectId(Object pc) {
        // Objects that are not PersistenceCapable have no transactional id and yield null.
        if (pc instanceof PersistenceCapable == false) {
            return null;
        }
        return requireManaged(((PersistenceCapable) pc).jdoGetTransactionalObjectId(), pc);
    }

    public Object newObjectIdInstance(Class clazz, String str) {
        
        // The class is normalised first; a class without metadata yields null.
        clazz = getManagedClass(clazz);
        ClassMetaData cm = getMetaData(clazz);
        if (cm == null) {
            return null;
        }
        Object out = null;
        // With identity type 1 the string is parsed by the class's own id class through
        // JDOImplHelper.
        if (cm.getIdentityType() == 1) {
            out = getJDOImplHelper().newObjectIdInstance(clazz, str);
        } else {
            // A string is decoded into an IDKey, by the constructor when no encoder is configured
            // or else by the encoder, which is then attached to the key; a decoding failure
            // becomes a JDOUserException.
            if (str != null) {
                IDKey ik;
                if (objectIdEncoderDecoder == null) {
                ik = new IDKey(str, this.classResolver);
                } else {
                    try {
                        ik = objectIdEncoderDecoder.decode(str, cm, this.classResolver);
                    } catch (Exception e) {
                        throw new JDOUserException("Invalid pattern [" + str + "]", e);
                    }
                    ik.setEncoder(this.objectIdEncoderDecoder);
                }
                // A decoded key whose class is not the requested class or a subclass of it yields
                // null; no string means a fresh datastore id.
                if (clazz.isAssignableFrom(ik.clazz)) {
                    out = ik;
                }
            } else {
                out = createId2(cm);
            }
        }
        return out;
    }

    public void makePersistent(Object persistent) {
        requiresTransaction();
        persistObject(persistent);
    }

    /**
     * The transaction is checked once for the whole array; each element then goes through
     * persistObject.
     */
    public void makePersistentAll(Object[] array) {
        requiresTransaction();
        for (int i = 0; i < array.length; i++) {
            persistObject(array[i]);
        }
    }

    public void makePersistentAll(Collection col) {
        requiresTransaction();
        for (Iterator it = col.iterator(); it.hasNext();) {
            Object o = it.next();
            persistObject(o);
        }
    }

    public void deletePersistent(Object o) {
        requiresTransaction();
        doDelete(o);
    }

    public void deletePersistentAll(Object[] o) {
        requiresTransaction();
        for (int i = 0; i < o.length; i++) {
            doDelete(o[i]);
        }
    }

    public void deletePersistentAll(Collection coll) {
        requiresTransaction();
        for (Iterator it = coll.iterator(); it.hasNext();) {
            doDelete(it.next());
        }
    }

    /**
     * Null is ignored, but an instance without a state manager here is rejected; the class is
     * marked modified after the delete.
     */
    protected final void doDelete(Object o) {
        if (o == null) {
            return;
        }
        StateManagerImpl sm = getStateMan(o);
        if (sm != null) {
            sm.makeDeleted();
            markModified(sm.classMetaData);
        } else {
            throw new InvalidPersistenceManagerException(o);
        }
    }

    public void makeTransient(Object o) {
        doMakeTransient(o);
    }

    public void makeTransientAll(Object[] o) {
        for (int i = 0; i < o.length; i++) {
            doMakeTransient(o[i]);
        }
    }

    public void makeTransientAll(Collection coll) {
        for (Iterator it = coll.iterator(); it.hasNext();) {
            doMakeTransient(it.next());
        }
    }

    /**
     * Unlike delete, an unmanaged instance is silently ignored.
     */
    protected final void doMakeTransient(Object o) {
        if (o == null) {
            return;
        }
        StateManagerImpl sm = getStateMan(o);
        if (sm != null) {
            sm.makeTransient();
        }
    }

    public void makeTransactional(Object o) {
        doMakeTransactional(o);
    }

    public void makeTransactionalAll(Object[] o) {
        for (int i = 0; i < o.length; i++) {
            doMakeTransactional(o[i]);
        }
    }

    public void makeTransactionalAll(Collection coll) {
        for (Iterator it = coll.iterator(); it.hasNext();) {
            doMakeTransactional(it.next());
        }
    }

    /**
     * A managed instance needs an active transaction. An unmanaged one is taken over as
     * TRANSIENT_CLEAN with a temporary unique IDKey, which needs no transaction; objects without
     * metadata are rejected.
     */
    protected final void doMakeTransactional(Object o) {
        if (o == null) {
            return;
        }
        StateManagerImpl sm = getStateMan(o);
        if (sm != null) {
            requiresTransaction();
            sm.makeTransactional();
        } else {
            ClassMetaData cmd = getMetaData(o.getClass());
            if (cmd == null) {
                throw new NotPersistenceCapableException(o);
            }
            IDKey id = IDKey.createTempUnique(cmd.getClazz());
            sm = createStateManager(cmd);
            sm.initialize((PersistenceCapable) o, State.TRANSIENT_CLEAN, id);
        }
        markModified(sm.classMetaData);
    }

    public void makeNontransactional(Object o) {
        doMakeNontransactional(o);
    }

    public void makeNontransactionalAll(Object[] o) {
        for (int i = 0; i < o.length; i++) {
            doMakeNontransactional(o[i]);
        }
    }

    public void makeNontransactionalAll(Collection coll) {
        for (Iterator it = coll.iterator(); it.hasNext();) {
            doMakeNontransactional(it.next());
        }
    }

    /**
     * Unmanaged instances are rejected, unlike makeTransient.
     */
    protected void doMakeNontransactional(Object o) {
        if (o == null) {
            return;
        }
        StateManagerImpl sm = getStateMan(o);
        if (sm != null) {
            sm.makeNonTransactional();
        } else {
            throw new InvalidPersistenceManagerException(o);
        }
    }

    public void retrieve(Object o) {
        assertReadAccess();
        doRetrieve(o, false);
    }

    public final void retrieveAll(Collection c) {
        retrieveAll(c, false);
    }

    public void retrieveAll(Collection c, boolean useFetchPlan) {
        assertReadAccess();
        for (Iterator it = c.iterator(); it.hasNext();) {
            Object pc = it.next();
            doRetrieve(pc, useFetchPlan);
        }
    }

    public void retrieveAll(Object[] pcs) {
        retrieveAll(pcs, false);
    }

    public void retrieveAll(Object[] pcs, boolean useFetchPlan) {
        assertReadAccess();
        for (int i = 0; i < pcs.length; i++) {
            Object pc = pcs[i];
            doRetrieve(pc, useFetchPlan);
        }
    }

    /**
     * Null, unmanaged and non-persistent instances are skipped; only persistent ones are loaded,
     * with or without the fetch plan.
     */
    protected void doRetrieve(Object o, boolean useFetchPlan) {
        if (o == null) {
            return;
        }

        StateManagerImpl stateMan = getStateMan(o);
        PersistenceCapable pc = (PersistenceCapable) o;
        if (stateMan == null || stateMan.isPersistent(pc) == false) {
            return;
        }

        stateMan.retrieve(useFetchPlan);
    }

    /**
     * Sets the user object.
     * 
     * @param o
     *            the user object
     */
    public void setUserObject(Object o) {
        enter();
        try {
            this.userObject = o;
        } finally {
            leave();
        }
    }

    /**
     * Retrieves the user object.
     * 
     * @return the user object
     */
    public Object getUserObject() {
        enter();
        try {
            return userObject;
        } finally {
            leave();
        }

    }

    /**
     * Get the associated PersistenceManagerFactory.
     * 
     * @return the PersistenceManagerFactory
     */
    public PersistenceManagerFactory getPersistenceManagerFactory() {
        return factory;
    }

    /**
     * Get the object id class for the specified persistent-capable class.
     * 
     * @param pcc
     *            the persistent-capable class
     * @return the object id class for the specified persistent-capable class
     */
    public Class getObjectIdClass(Class pcc) {
        // Null is returned when the class has no metadata.
        ClassMetaData cmd = getMetaData(getManagedClass(pcc));
        if (cmd == null) {
            return null;
        }
        return cmd.getObjectIdClazz();
    }

    /**
     * Enables locking for access by multiple threads.
     * 
     * @param flag
     *            if true, access is synchronized between threads
     */
    public void setMultithreaded(boolean flag) {
        multithreaded = flag;
    }

    /**
     * Get the current multithreaded flag.
     * 
     * @return the current multithreaded flag
     */
    public boolean getMultithreaded() {
        return this.multithreaded;
    }

    /**
     * Set the IgnoreCache flag.
     * 
     * @param flag
     *            the IgnoreCache flag
     */
    public void setIgnoreCache(boolean flag) {
        useCache = !flag;
    }

    /**
     * Get the IgnoreCache flag.
     * 
     * @return the IgnoreCache flag
     */
    public boolean getIgnoreCache() {

        return !this.useCache;
    }

    /**
     * The store's begin runs before the flag is set, so if it throws the manager stays outside a
     * transaction; the temporary key counter restarts for each transaction.
     */
    protected void beginTransaction(boolean optimistic) {
        assertNotInTransaction();
        getDataStore().begin(optimistic);
        tempUniqueCounter = 0;
        inTransaction = true;
    }

    protected void endTransaction() {
        inTransaction = false;
    }

    /**
     * A LinkedHashSet removes duplicates and keeps insertion order; subclasses may supply another
     * collection.
     */
    protected Collection createStateManagerSet(int initialSize) {
        return new LinkedHashSet(initialSize);
    }

    /**
     * Performs all verifications and preparations before 
     * passing the collected list of state managers to the data store. 
     */
    protected Collection preCommit() {
        
        // Walked by index so that state managers appended during preCommitState are also checked;
        // add returning false skips duplicates.
        Collection targetManagers = createStateManagerSet(dirtyStateManagers.size());
        List verificationErrors = Collections.EMPTY_LIST;
        
        for (int i = 0; i < dirtyStateManagers.size(); i++) {
            StateManagerImpl sm = (StateManagerImpl) dirtyStateManagers.get(i);
            if (sm != null && targetManagers.add(sm)) {
                try {
                    sm.preCommitState();
                } catch (OptimisticTransactionViolationException e) {
                    if (verificationErrors.isEmpty()) {
                        verificationErrors = new ArrayList();
                    }
                    verificationErrors.add(e);
                }
            }
        }        

        if (verificationErrors.isEmpty() == false) {
            Throwable[] throwables = (Throwable[]) verificationErrors.toArray(new Throwable[verificationErrors.size()]);
            JDOException toBeThrown = composeStoreException("Verification of clean insatnces failed", throwables);
            if (toBeThrown != null) {
                throw toBeThrown;
            }
        }

        return targetManagers;
    }

    /**
     * Composes an optimistic or general store exception based on the transaction type.
     */
    protected final JDOException composeStoreException(String msg, Throwable[] throwables) {
        // Returns null when there is nothing to report; otherwise the exception type follows
        // whether the transaction is optimistic.
        RuntimeException toBeThrown = null;
        if (throwables != null && throwables.length > 0) {
            if (transaction.getOptimistic()) {
                toBeThrown = new OptimisticTransactionViolationException(msg, throwables);
            } else {
                toBeThrown = new JDOFatalDataStoreException(msg, throwables);
            }
        }
        return (JDOException) toBeThrown;
    }

    /**
     * Store failures are thrown before afterDataStoreCommit, so state managers keep their dirty
     * state. This method does not clear inTransaction; beforeDataStoreCommit is the hook that
     * does.
     */
    protected void commitTransaction() {

        Collection targetManagers = preCommit();

        Throwable[] throwables = getDataStore().commit(targetManagers);

        JDOException forThrowing = composeStoreException("Commit Failed", throwables);

        if (forThrowing != null) {
            throw forThrowing;
        }

        afterDataStoreCommit();
    }

    public final void beforeDataStoreCommit() {
        endTransaction();
    }

    /**
     * Example: mode 1 reads the configuration; if that is 0, NontransactionalRead gives 2 and
     * otherwise 3. Only 2 makes closeConnectionOnTransaction close and reopen the store.
     */
    protected int getConnectionClose() {
        int out = connectionCloseMode;
        if (out == 1) {
            out = factory.getConfiguration().getJCredoCore().getConnectionClose();
        }
        if (out == 0) {
            out = translateAutoConnectionClose();
        }
        return out;
    }

    /**
     * The mode can only be changed outside a transaction.
     */
    public void setConnectionClose(int mode) {
        assertNotInTransaction();
        this.connectionCloseMode = mode;
    }

    protected int translateAutoConnectionClose() {
        return transaction.getNontransactionalRead() ? 2 : 3;
    }

    protected void closeConnectionOnTransaction() {
        if (getConnectionClose() == 2) {
            getDataStore().close();
            getDataStore().reopen();
        }
    }

    /**
     * Resets the state of all transactional objects after a successful commit to the data store.
     */
    protected void afterDataStoreCommit() {
        // Connection handling runs before any state manager changes state.
        closeConnectionOnTransaction();

        newStateManagers.clear();
        tempUniqueCounter = 0;
        RuntimeException prevThrowable = null;
        // Works on a copy of the dirty list. Failures do not stop the loop: each later exception
        // gets the previous one as its cause, and the last is thrown only after the tracking sets
        // are cleared. Example: A fails with e1 and C with e2, so e2 is thrown with cause e1.
        for (Iterator it = dirtyStateManagers.getCopy(null).iterator(); it.hasNext();) {
            StateManagerImpl sm = (StateManagerImpl) it.next();
            try {
                if (sm != null) {
                    sm.commitState(); // change state
                }
            } catch (RuntimeException e) {
                if (prevThrowable != null) {
                    e.initCause(prevThrowable);
                }
                prevThrowable = e;
            }
        }
        modifiedClasses.clear();
        dirtyStateManagers.clear();

        if (prevThrowable != null) {
            throw prevThrowable;
        }

    }

    /**
     * Rolls back the current transaction. Returns all objects changed in this transaction to the values they had at the start of this transaction.
     */
    protected void rollbackTransaction() {
        // The store rolls back first; state managers are reset afterwards, on a copy of the dirty
        // list.
        getDataStore().rollback();

        closeConnectionOnTransaction();

        newStateManagers.clear();

        RuntimeException prevThrowable = null;
        for (Iterator iter = dirtyStateManagers.getCopy(null).iterator(); iter.hasNext();) {
            StateManagerImpl sm = (StateManagerImpl) iter.next();
            try {
                if (sm != null) {
                    sm.rollbackState();
                }
            } catch (RuntimeException e) {
                if (prevThrowable != null) {
                    e.initCause(prevThrowable);
                }
                prevThrowable = e;
            }
        }

        // The dirty list is cleared and the transaction ended before any collected exception is
        // rethrown, so the manager leaves the transaction even when some resets fail.
        dirtyStateManagers.clear();
        endTransaction();

        if (prevThrowable != null) {
            throw prevThrowable;
        }

    }

    /**
     * Writes to the store's query cache under the lock.
     */
    public void storeCacheResult(Object query, Collection collection, boolean paramsProcessed) {
        enter();
        try {
            getDataStore().cacheQuery(query, collection, paramsProcessed);
        } finally {
            leave();
        }
    }

    public Object getCacheResult(Object query) {
        return getDataStore().getCacheResult(query);
    }

    public ClassModifyNotifier getClassModifyNotifier() {
        return this.factory.getClassModifyNotifier();
    }

    /**
     * A descriptor must be a DetachInfo or null; either way it is bound to this manager.
     */
    private DetachInfo createDetachInfo(DetachDescriptor descriptor) {
        DetachInfo out = (DetachInfo)descriptor;
        if (out == null) {
            out = new DetachInfo();
        }
        out.setPersistenceManager(this);
        return out;
    }

    public final Object detach(Object pc) {
        return detach(pc, null);
    }

    /**
     * Two passes in a fixed order: prepareDetach collects field state into dd, visited states are
     * notified, and only then is the copy made; resetVisitsIfTopLevel runs last.
     */
    public Object detach(Object pc, DetachDescriptor descriptor) {
        DetachInfo dd = createDetachInfo(descriptor);
        prepareDetach(pc, dd);
        dd.notifyVisitedStates();
        Object out = detachObject(pc, dd);
        dd.resetVisitsIfTopLevel();
        return out;
    }

    public Collection detachAll(Collection pcs, DetachDescriptor descriptor) {
        DetachInfo dd = createDetachInfo(descriptor);
        prepareDetachAll(pcs, dd);
        dd.notifyVisitedStates();
        // The result collection is created by ObjectCopy.createNewCollection from the input, and
        // elements are added in the input's iteration order.
        Collection out = ObjectCopy.createNewCollection(pcs);
        for (Iterator it = pcs.iterator(); it.hasNext();) {
            out.add(detachObject(it.next(), dd));
        }
        dd.resetVisitsIfTopLevel();
        return out;
    }

    public Object[] detachAll(Object[] pcs, DetachDescriptor descriptor) {
        DetachInfo dd = createDetachInfo(descriptor);
        prepareDetachAll(Arrays.asList(pcs), dd);
        dd.notifyVisitedStates();
        // Cloning keeps the runtime array type; each slot is then replaced by its detached copy.
        Object[] out = (Object[]) pcs.clone();
        for (int i = 0; i < out.length; i++) {
            out[i] = detachObject(out[i], dd);
        }
        dd.resetVisitsIfTopLevel();
        return out;
    }

    private Object detachObject(Object o, DetachInfo dd) {
        if (o == null) {
            return null;
        }
        return getStateMan(o).detachObject(dd);
    }

    void prepareDetach(Object pc, DetachInfo dd) {
        if (pc == null) {
            return;
        }
        getStateMan(pc).detachFieldsInto(dd);
    }

    final void prepareDetachAll(Collection pcs, DetachInfo dd) {
        for (Iterator it = pcs.iterator(); it.hasNext();) {
            Object pc = it.next();
            prepareDetach(pc, dd);
        }
    }

    // Attach

    public Object attach(Object detached) {
        // The identity map is keyed by the detached objects themselves, so distinct copies that
        // are equal are attached separately and cycles end.
        assertWriteAccess();
        return attachObject(detached, new IdentityHashMap());
    }

    public Collection attachAll(Collection detached) {
        assertWriteAccess();
        IdentityHashMap visited = new IdentityHashMap();
        Collection out = ObjectCopy.createNewCollection(detached);
        for (Iterator it = detached.iterator(); it.hasNext();) {
            Object pc = it.next();
            out.add(attachObject(pc, visited));
        }
        return out;
    }

    public Object[] attachAll(Object[] detached) {
        assertWriteAccess();
        IdentityHashMap visited = new IdentityHashMap();
        Object[] out = (Object[]) detached.clone();
        for (int i = 0; i < out.length; i++) {
            Object pc = detached[i];
            out[i] = attachObject(pc, visited);
        }
        return out;
    }

    /**
     * Already visited copies return their attached counterpart; an object that still has a manager
     * is not detached and is rejected.
     */
    private Object attachObject(Object detached, Map visited) {
        if (detached == null) {
            return null;
        }
        Object attached = visited.get(detached);
        if (attached != null) {
            return attached;
        }
        if (JDOHelper.getPersistenceManager(detached) != null) {
            throw new JDOUserException("Object is not detached", detached);
        }

        // work on a transactional instance of the detached object
        makeTransactional(detached);

        try {
            StateManagerImpl detachedSM = getStateMan(detached);
            DetachedVersionInfo dvi = detachedSM.getDetachedVersionInfo();
            if (dvi == null) {
                throw new AttachFailedException("No detach info found", detached);
            }
            // The persistent counterpart is found by the detached object id without validation,
            // and its version must match the one recorded at detach.
            attached = getObjectByIdInternal(dvi.objectId, false, false);
            StateManagerImpl attachedSM = getStateMan(attached);
            if (attachedSM.sameVersion(dvi.version) == false) {
                throw new AttachFailedException("Version mismatch - detached version:" + dvi.version + "; current version:" + attachedSM.getVersion(), detached);
            }
            // visit now to avoid reentering;
            visited.put(detached, attached);
            FieldMetaData[] fmds = attachedSM.classMetaData.getPersistentFields();
            // Fields that are not persistent, key fields and fields not loaded at detach are never
            // copied back.
            for (int i = 0; i < dvi.flags.length; i++) {
                FieldMetaData fmd = fmds[i];
                if (!fmd.isPersistent() || fmd.isPK() || !dvi.loadedFields[i]) {
                    continue;
                }
                byte type = fmd.getType();
                boolean pcField = dvi.isFlagSet(i);

                boolean needRevert;
                switch (type) {
                case 21:
                case 22:
                case 25:
                case 27:
                    // arrays, references, collections and maps are always reverted
                    needRevert = true;
                    break;
                default:
                    // Other types are copied back only when the detach info flag for the field is
                    // set.
                    needRevert = pcField;
                    break;
                }

                if (!needRevert) {
                    continue;
                }
                boolean set = false;
                Object currentDetVal = detachedSM.getField(i);
                Object currentAtt = attachedSM.getField(i);

                // A null detached value is applied only when the attached value is not already
                // null.
                if (currentDetVal == null) {
                    set = (currentAtt != null);
                } else {
                    // When the element type code is 22, elements are resolved through
                    // attachReference before comparing or storing.
                    boolean fromPC = fmd.getCollectionElementType() == 22;
                    switch (type) {
                    case 21:
                        set = true;
                        if (fromPC) {
                            currentDetVal = attachArray((Object[]) currentDetVal, visited);
                        }
                        break;
                    case 22:
                        // Yields the attached counterpart or a newly persisted instance; set only
                        // when the identity differs.
                        currentDetVal = attachReference(currentDetVal, visited);
                        set = (currentDetVal != currentAtt);
                        break;
                    case 25:
                        if (fmd.isList() == false) {
                            Collection detachedCol = (Collection) currentDetVal;
                            // With no attached collection, the detached one, with elements
                            // attached if needed, replaces it.
                            if (currentAtt == null) {
                                if (fromPC) {
                                    currentDetVal = attachCollection(detachedCol, visited);
                                }
                                set = true;
                            } else {
                                Collection attachedCol = (Collection) currentAtt;
                                fmd.getCollectionElement();
                                if (fromPC) {
                                    detachedCol = attachCollection(detachedCol, visited);
                                }
                                    // Otherwise the attached collection is changed in place and
                                    // set stays false. Example: attached {a,b,c}, detached {b,d}:
                                    // retainAll leaves {b}, then d is added.
                                    attachedCol.retainAll(detachedCol);
                                    for (Iterator it = detachedCol.iterator(); it.hasNext();) {
                                        Object element = it.next();
                                        if (!attachedCol.contains(element)) {
                                            attachedCol.add(element);
                                        }
                                    }
                            }
                            break;
                        }
                        // lists has to be processed element by element, because they
                        // can contains duplicites and order matters
                        List detachedList = (List) currentDetVal;
                        if (currentAtt == null) {
                            if (fromPC) {
                                currentDetVal = attachCollection(detachedList, visited);
                            }
                            set = true;
                        } else {
                            List attachedList = (List) currentAtt;

                            // Lists are compared position by position up to the shorter length,
                            // then trimmed or extended. Example: attached [a,b,c], detached [a,x]:
                            // b becomes x and c is removed; attached [a,b], detached [a,b,c,d]: c
                            // and d are appended.
                            int size = Math.min(attachedList.size(), detachedList.size());
                            ListIterator attachedIter = attachedList.listIterator();
                            ListIterator detachedIter = detachedList.listIterator();
 
                            while (--size >= 0) {
                                Object attachedElement = attachedIter.next();
                                Object detachedElement = detachedIter.next();
                                
                                boolean changed = false;                  
                                if (fromPC) {
                                    detachedElement = attachReference(detachedElement, visited);
                                    changed = (detachedElement != attachedElement); // reference
                                } else {
                                    changed = (Equals.safeEquals(attachedElement, detachedElement) == false);
                                }
                                if (changed) {
                                    attachedIter.set(detachedElement);
                                }
                            }
                            while (attachedIter.hasNext()) {
                                attachedIter.next();
                                attachedIter.remove();
                            }
                            while (detachedIter.hasNext()) {
                                Object detachedElement = detachedIter.next();
                                attachedList.add(fromPC ? attachReference(detachedElement, visited) : detachedElement);
                            }                             
                        }
                        break;
                    case 27:
                        // Keys and values are attached first; with no attached map the converted
                        // one is assigned.
                        boolean keyFromPC = fmd.getMapKeyType() == 22;
                        Map detachedMap = attachMap((Map) currentDetVal, keyFromPC, fromPC, visited);
                        if (currentAtt == null) {
                            set = true;
                            currentDetVal = detachedMap;
                        } else {
                                Map attachedMap = (Map) currentAtt;
                                // Entries whose key is missing from the detached map, or maps to
                                // null there, are removed; changed values are updated. Example:
                                // attached {k1:1, k2:2}, detached {k2:3, k3:4} gives {k2:3, k3:4}.
                                for (Iterator it = attachedMap.entrySet().iterator(); it.hasNext();) {
                                    Map.Entry entry = (Map.Entry) it.next();                                
                                    Object atValue = detachedMap.get(entry.getKey());
                                    if (atValue == null) {
                                        it.remove();
                                        continue;
                                    }                                
                                    if (Equals.safeEquals(entry.getValue(), atValue) == false) {
                                        entry.setValue(atValue);
                                    }
                                }
                                for (Iterator it = detachedMap.entrySet().iterator(); it.hasNext();) {
                                    Map.Entry entry = (Map.Entry) it.next();                                
                                    if (attachedMap.containsKey(entry.getKey()) == false) {
                                        attachedMap.put(entry.getKey(), entry.getValue());
                                    }
                                }                                
                        }
                        break;
                    default:
                        // Simple values are written only when they differ according to safeEquals.
                        set = (Equals.safeEquals(currentDetVal, currentAtt) == false);
                        break;
                    }
                }
                if (set) {
                    // Passes both the old and the new value to the state manager.
                    attachedSM.setTypedField(i, type, currentAtt, currentDetVal);
                }
            }
        } finally {
            makeTransient(detached);
        }
        return attached;
    }

    /**
     * An object without an id is treated as new and made persistent here, which requires a
     * transaction, and the same instance is returned; otherwise it is attached recursively.
     */
    private Object attachReference(Object detached, Map visited) {
        if (JCredoHelper.getObjectId(detached) == null) {
            // new object
            makePersistent(detached);
        } else {
            detached = attachObject(detached, visited);
        }
        return detached;
    }

    private Object[] attachArray(Object[] detached, Map visited) {
        // Cloned so the detached array stays unchanged and the runtime type is kept.
        Object[] out = detached.clone();
        for (int i = 0; i < out.length; i++) {
            out[i] = attachReference(out[i], visited);
        }
        return out;
    }

    private Collection attachCollection(Collection detached, Map visited) {
        // A new collection is created by ObjectCopy.createNewCollection, leaving the detached
        // collection unchanged.
        Collection out = ObjectCopy.createNewCollection(detached);
        for (Iterator it = detached.iterator(); it.hasNext();) {
            out.add(attachReference(it.next(), visited));
        }
        return out;
    }

    private Map attachMap(Map detached, boolean keyFromPC, boolean valueFromPC, Map visited) {
        // Without reference keys or values the detached map itself is returned, not a copy.
        Map out = detached;
        if (keyFromPC || valueFromPC) {
            out = ObjectCopy.createNewMap(detached);

            for (Iterator it = detached.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                Object key = entry.getKey();
                if (keyFromPC) {
                    key = attachReference(key, visited);
                }
                Object value = entry.getValue();
                if (valueFromPC) {
                    value = attachReference(value, visited);
                }
                    out.put(key, value);     
            }
        }
        return out;
    }
    
    /**
     * Uses Class.forName and turns ClassNotFoundException into NoClassDefFoundError with the same
     * message.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
