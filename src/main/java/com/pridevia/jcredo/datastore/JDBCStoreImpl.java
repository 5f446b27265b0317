/*
 * Implements the JDBC-backed Store for one persistence manager. It loads objects and checks their
 * existence and versions through class mappers, writes dirty state managers as row inserts,
 * updates and deletes, and completes both the database work (through a SqlConnectionManager) and a
 * shared Cache whose writes are scoped by a per-store cacheContext. SQLSession helpers are pooled
 * and bound to the current executor before each use. Commit runs preTwoPhaseCommit (cache begin,
 * store changes, SQL flush, caching of newly keyed rows) and then postTwoPhaseCommit (database
 * commit, then cache commit or rollback in postCommit). init(cp, cache) must run before any other
 * call, and the cache is read only outside a transaction or in nontransactional mode.
 */
package com.pridevia.jcredo.datastore;

import com.pridevia.jcredo.cache.Cache;
import com.pridevia.jcredo.cache.EvictKey;
import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.CloseSupport;
import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.IDKey;
import com.pridevia.jcredo.core.IDSequencer;
import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.core.PersistenceManagerImpl;
import com.pridevia.jcredo.core.StateManagerImpl;
import com.pridevia.jcredo.core.Store;
import com.pridevia.jcredo.core.lifecycle.State;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.excp.FlushFailedException;
import com.pridevia.jcredo.excp.ObjectNotFoundException;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.jdbcimpl.JDBCFetchManagerImpl;
import com.pridevia.jcredo.jdbcimpl.SQLConnection;
import com.pridevia.jcredo.query.cache.CacheQueryEvictKey;
import com.pridevia.jcredo.query.sql.SqlQuery;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.ConnectionProvider;
import com.pridevia.jcredo.sql.ResultSetFactory;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.SqlConnectionManager;
import com.pridevia.jcredo.sql.RelatedFetchManager;
import com.pridevia.jdbc.SizedCloseableCollection;
import com.pridevia.util.Stack;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.jdo.Extent;
import javax.jdo.JDODataStoreException;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.Query;
import javax.jdo.spi.PersistenceCapable;

public class JDBCStoreImpl implements Store {

	protected final PersistenceManagerImpl owner;

	protected final DBDictionary dict;

	protected final JcredoPersistenceManagerFactory factory;
	final int defaultCapacity = 16;

	private Cache cache;

	/**
	 * Identity object passed to every transactional cache call so the cache can keep this store's
	 * pending writes apart; init replaces it with a new one.
	 */
	private Object cacheContext;

	/**
	 * Set by begin; when true the cache stays readable during the transaction and rollback skips
	 * the database unless a flush happened.
	 */
	private boolean nontransactional;

	private boolean inTransaction;

	/**
	 * Set by dbFlush before any SQL runs and cleared by resetTransactionState; it makes rollback
	 * reach the database even in nontransactional mode.
	 */
	private boolean flushed;

	/**
	 * Keeps cache.begin to one call per commit cycle; postCommit clears it whether the cycle
	 * succeeded or not.
	 */
	private boolean cacheTransactionStarted;
	private ConnectionProvider connectionProvider;

	private SqlConnectionManager executor;

	private Date transactionTime;

	/**
	 * LIFO pool of SQLSession helpers: borrowHelper pops one or creates one when empty, and
	 * releaseHelper resets it and pushes it back.
	 */
	private final Stack helperPool;

	/**
	 * State managers inserted while their object id was not yet valid; after dbFlush they are
	 * cached by processDeferredCaching, and the set is cleared at the end of every
	 * preTwoPhaseCommit.
	 */
	private Collection pendingNew;
	/**
	 * True when the factory lists the ManagedFactory option; then dbCommit and rollback skip
	 * commit2 and rollback2, and the executor is built with its last flag false.
	 */
	private final boolean managedFactory;
	/**
	 * Query results held back until a successful commit, when entries not matching the commit's
	 * eviction key are written to the cache.
	 */
	private Map deferredQueryResults;
	/**
	 * Connections handed out by doCreateConnection, tracked so close() can close any still open.
	 */
	private Collection openConnections;

	public JDBCStoreImpl(PersistenceManagerImpl owner, DBDictionary dict) {
		this.owner = owner;
		this.dict = dict;
		this.factory = (JcredoPersistenceManagerFactory) owner
				.getPersistenceManagerFactory();
		managedFactory = factory.supportedOptions().contains(
				"com.pridevia.jcredo.ManagedFactory");
		helperPool = new Stack(Math.max(2, 8));
	}

	/**
	 * Clearing executor before ensureExecutor forces a new SqlConnectionManager built on the new
	 * provider, and the fresh cacheContext keeps earlier cache transaction state from being
	 * shared.
	 */
	public void init(ConnectionProvider cp, Cache cache) {
		this.connectionProvider = cp;
		this.cache = cache;
		this.cacheContext = new Object();
		this.helperPool.clear();
		executor = null;
		pendingNew = null;
		ensureExecutor();
	}

	public final ConnectionProvider getConnectionProvider() {
		return getConnectionProvider(false);
	}

	/**
	 * Overridable hook; here the flag is ignored, and generateId is the caller that passes true.
	 */
	protected ConnectionProvider getConnectionProvider(boolean intern) {
		return this.connectionProvider;
	}

	private void ensureExecutor() {
		if (executor == null) {
			executor = doCreateExecutor();
		}
	}

	protected SqlConnectionManager doCreateExecutor() {
		return new SqlConnectionManager(getConnectionProvider(), this.dict,
				false, !managedFactory);
	}

	protected JDBCFetchManagerImpl doCreateFetchManager() {
		return new JDBCFetchManagerImpl(this.owner);
	}

	/**
	 * Clearing transactionTime makes the next getTransactionTime ask the database again for this
	 * transaction.
	 */
	public void begin(boolean nontrans) {
		ensureExecutor();
		executor.reset();
		nontransactional = nontrans;
		inTransaction = true;
		transactionTime = null;
		pendingNew = null;
	}

	private void resetTransactionState() {
		inTransaction = false;
		transactionTime = null;
		flushed = false;
		deferredQueryResults = null;
	}

	/**
	 * Example: in a datastore transaction (inTransaction true, nontransactional false) this is
	 * false, so loads, exists and getVersion go to the database; after resetTransactionState or
	 * with nontrans true the cache is consulted.
	 */
	private boolean isCacheUsable() {
		return (!inTransaction) || nontransactional;
	}

	public void rollback() {
		try {
			// The database is rolled back only if this store flushed, or if it runs a datastore
			// transaction. A managed factory leaves completion to the container. A failed rollback,
			// also one that cannot even connect, is ignored so the transaction state is still reset.
			if (flushed || !nontransactional)
				try {
					if (executeTransactionCompletionOperations()) {
						executor.rollback2();
					}
				} catch (Exception e) {
				}
			// Writes buffered in the cache transaction are dropped, and the next one begins anew.
			postCommit(false);
			resetTransactionState();
		} catch (RuntimeException e) {
			throw wrapException(e);
		}
	}

	/**
	 * An exception from any step is ignored and skips the steps after it; the cache is rolled back
	 * only when the executor still holds pending work.
	 */
	public void close() {
		try {
			helperPool.clear();
			if (executor.hasPending()) {
				cache.rollback(cacheContext);
			}
			cache.closed(cacheContext);
			executor.close2();
			transactionTime = null;
			closeConnections();
		} catch (Exception e) {
		}
	}

	private void closeConnections() {
		if (openConnections == null)
			return;
		// Each successful close removes the connection from the list through the anonymous
		// subclass in doCreateConnection; when close throws, it is removed here so the loop still
		// moves on.
		while (!openConnections.isEmpty()) {
			CloseSupport conn = ((CloseSupport) openConnections.iterator()
					.next());
			try {
				conn.close();
			} catch (Exception e) {
				openConnections.remove(conn);
			}
		}
		openConnections = null;
	}

	public void reopen() {
		executor.reset();

	}

	/**
	 * Computed at most once until begin, resetTransactionState or close clears it.
	 */
	public Date getTransactionTime() {
		if (this.transactionTime == null) {
			this.transactionTime = doGetTransactionTime();
		}
		return transactionTime;
	}

	/**
	 * Without transaction-time SQL in the dictionary the local clock is used; otherwise the
	 * database supplies the time.
	 */
	protected Date doGetTransactionTime() {
		Buf buf = dict.getTransactionTime();
		if (buf == null)
			return new Date();
		try {
			return executor.queryDate(buf);
		} catch (SQLException e) {
			SQLExcp.regular(e);
		}
		return null;
	}

	/**
	 * SQLExceptions first go through SQLExcp.regular; a JDOException is returned as is and
	 * anything else is wrapped in a JDODataStoreException keeping its message and cause.
	 */
	private JDOException wrapException(Exception e) {

		if (e instanceof SQLException) {
			SQLExcp.regular((SQLException) e);
		}
		if (e instanceof JDOException) {
			return ((JDOException) e);
		}
		return new JDODataStoreException(e.getMessage(), e);
	}

	private SQLSession newHelperFor(StateManagerImpl sm) {
		SQLSession sql = borrowHelper(sm.getMetaData());
		sql.setStateManager(sm);
		return sql;
	}

	/**
	 * meta may be null, as dbFlush and createQuery pass, when no single class is involved.
	 */
	private SQLSession borrowHelper(ClassMetaData meta) {
		SQLSession sql;
		if (helperPool.isEmpty()) {
			sql = new SQLSession(owner, dict);
		} else {
			sql = ((SQLSession) helperPool.pop());
		}
		sql.setExecutor(executor);
		sql.setClassMetaData(meta);
		return sql;
	}

	private void releaseHelper(SQLSession sql) {
		sql.reset();
		helperPool.push(sql);
	}

	/**
	 * Classes whose cache policy is 1 are never written to the cache; every other policy value is
	 * cached.
	 */
	private static boolean isCacheable(StateManagerImpl sm) {
		return sm.getMetaData().getCachePolicy() != 1;
	}

	private void storeChanges(Collection dirtySet) {
		StateManagerImpl sm;
		for (Iterator i = dirtySet.iterator(); i.hasNext();) {
			sm = (StateManagerImpl) i.next();
			boolean cacheable = isCacheable(sm);
			// store operations: 0 nothing, 1 update, 2 insert, 3 delete
			int action = sm.getStoreOperation();
			if (action == 0) {
				continue;
			}
			SQLSession sql = newHelperFor(sm);
			try {
				ClassMetaData meta = sm.getMetaData();
				OriginData data = null;
				// Example: a new object without a valid id is inserted, put in pendingNew and not
				// cached yet; if it appears again in a later storeChanges before the flush
				// finishes, it is skipped entirely.
				if (action == 2) {
					boolean assigned = sm.isObjectIdValid();
					if ((!assigned) && (pendingNew != null)
							&& (pendingNew.contains(sm))) {
						continue;
					}
					meta.getMapper().insert(sql);
					if (!assigned) {
						if (pendingNew == null)
							pendingNew = new LinkedHashSet(16);
						pendingNew.add(sm);
						continue;
					}
					// An id already valid at insert time lets the full snapshot be cached right
					// away.
					if (cacheable) {
						data = new OriginData(sm);
						data.cache(sm);
					}
				}
				Object oid = sm.getObjectIdNoCopy();
				if (action == 3) {
					meta.getMapper().deleteRow(sql);
				} else if (action == 1) {
					// Only updatable fields are written; when none is set no SQL runs and the
					// cache is left untouched.
					boolean[] dirty = sm.getUpdatableFields();
					if (!anyTrue(dirty))
						continue;
					meta.getMapper().storeFields(dirty, sql);
					if (cacheable) {
						OriginData d = (OriginData) cache.get(oid);
						if (d != null) {
							// The cached snapshot is cloned and only the dirty fields are
							// overwritten in the clone, which then replaces the entry through
							// cache.set.
							data = (OriginData) d.clone();
							data.cache(sm, dirty, false);
						} else {
							data = new OriginData(sm);
							data.cache(sm);
						}
					}

				}
				// For a delete, data stays null, so null is set for the oid under cacheContext.
				if (cacheable)
					cache.set(oid, data, cacheContext);
			} finally {
				releaseHelper(sql);
			}
		}
	}

	private static boolean anyTrue(boolean[] b) {
		for (int i = 0; i < b.length; i++) {
			if (b[i])
				return true;
		}
		return false;
	}

	protected boolean executeTransactionCompletionOperations() {
		return !managedFactory;
	}

	protected void startCacheTransaction() {
		if (cacheTransactionStarted) {
			return;
		}
		cache.begin(cacheContext);
		cacheTransactionStarted = true;
	}

	/**
	 * The eviction key is set in the cache and also used to drop matching deferred results, so
	 * postCommit must call this before flushDeferredQueryCaching.
	 */
	protected void invalidateCachedQueries() {
		Set modified = owner.getModifiedClasses();
		if (modified.isEmpty()) {
			return;
		}
		EvictKey k = new CacheQueryEvictKey(modified);
		cache.set(k, null, cacheContext);
		if (deferredQueryResults != null) {
			for (Iterator it = deferredQueryResults.keySet().iterator(); it
					.hasNext();)
				if (k.matches(it.next()))
					it.remove();
		}
	}

	protected void flushDeferredQueryCaching() {
		if (deferredQueryResults == null)
			return;
		for (Iterator it = deferredQueryResults.entrySet().iterator(); it
				.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			cache.set(e.getKey(), e.getValue(), cacheContext);
		}
	}

	/**
	 * On success the order is: evict queries of modified classes, write deferred results, commit
	 * the cache, notify class modification, then reset the transaction state; on failure the cache
	 * is rolled back only if a cache transaction began.
	 */
	protected void postCommit(boolean ok) {
		if (ok) {
			invalidateCachedQueries();
			flushDeferredQueryCaching();
			cache.commit(cacheContext);
			owner.getClassModifyNotifier().notifyClassModified(owner);
			resetTransactionState();
		} else if (cacheTransactionStarted) {
			cache.rollback(cacheContext);
		}
		cacheTransactionStarted = false;
	}

	protected void prepareFlush(Collection states) {
		storeChanges(states);
	}

	protected void dbFlush() throws SQLException {
		SQLSession sql = borrowHelper(null);
		try {
			// Setting the flag before flushAll means a flush that fails partway still makes
			// rollback reach the database.
			flushed = true;
			sql.flushAll();
		} finally {
			releaseHelper(sql);
		}
	}

	/**
	 * Runs after dbFlush, when the pending new objects have valid ids to cache under.
	 */
	protected void processDeferredCaching(Collection states) {
		if (states == null)
			return;
		StateManagerImpl sm;
		for (Iterator i = states.iterator(); i.hasNext();) {
			sm = ((StateManagerImpl) i.next());
			if (!isCacheable(sm))
				continue;
			OriginData data = new OriginData(sm);
			data.cache(sm);
			cache.set(data.getOID(), data, cacheContext);
		}
	}

	/**
	 * Returns the exceptions the executor collected, whether or not commit2 ran.
	 */
	protected Throwable[] dbCommit() throws SQLException {
		if (executeTransactionCompletionOperations()) {
			executor.commit2();
		}
		return executor.takeExceptions();
	}

	/**
	 * Executor exceptions are returned, not thrown; the cache transaction begun here stays open
	 * until commit or rollback ends it.
	 */
	public Throwable[] flush(Collection dirtySet) {
		try {
			preTwoPhaseCommit(dirtySet);
			return executor.takeExceptions();
		} catch (SQLException e) {

			throw new FlushFailedException(e);
		}
	}

	public Throwable[] commit(Collection dirtySet) {
		return singleStepCommit(dirtySet);
	}

	/**
	 * The finally block always reaches postTwoPhaseCommit, so a failed flush still rolls back the
	 * cache via postCommit(false) before the SQLException goes to SQLExcp.regular.
	 */
	public Throwable[] singleStepCommit(Collection dirtySet) {
		SQLException e = null;
		boolean ok = false;
		Throwable[] t;
		try {
			preTwoPhaseCommit(dirtySet);
			ok = true;
		} catch (SQLException ex) {
			e = ex;
		} finally {
			t = postTwoPhaseCommit(ok);
		}
		if (e != null)
			SQLExcp.regular(e);
		return t;
	}

	public void preTwoPhaseCommit(Collection dirtySet) throws SQLException {
		startCacheTransaction();
		prepareFlush(dirtySet);
		try {
			dbFlush();
			processDeferredCaching(pendingNew);
		} finally {
			if (pendingNew != null)
				pendingNew.clear();
		}
	}

	/**
	 * ok is recomputed from the commit: a non-empty exceptions array or an SQLException turns it
	 * false, so the finally block rolls back the cache instead of committing it.
	 */
	public Throwable[] postTwoPhaseCommit(boolean ok) {
		try {
			if (ok) {
				try {
					owner.beforeDataStoreCommit();
					Throwable[] exceptions = dbCommit();
					ok = (exceptions == null) || (exceptions.length == 0);
					return exceptions;
				} catch (SQLException e) {
					ok = false;
					SQLExcp.regular(e);
				}
				return null;
			}
			return null;
		} finally {
			postCommit(ok);
		}
	}

	/**
	 * -1 means no row for the object and -2 an unusable discriminator value; any other code
	 * passes.
	 */
	private void checkLoadResult(int result, StateManagerImpl sm) {
		switch (result) {
		case -1:
			throw ObjectNotFoundException.createInstance(sm);
		case -2:
			throw new JDOFatalDataStoreException(
					"Class discriminator column contains invalid data for oid:"
							+ sm.getObjectIdNoCopy());
		}
	}

	protected boolean isFetching(FieldMetaData fmd) {
		if (fmd.defaultFetch()) {
			return true;
		} else if (owner.getFetchManager().containsFetchGroup(fmd)) {
			return true;
		}
		return false;
	}

	/**
	 * Example: fields a, b, c with only a loaded, b in the default fetch group and c not fetched:
	 * load becomes false, true, false; if the cached snapshot has b loaded, b is cleared, no SQL
	 * runs and the cached values are copied in.
	 */
	public boolean load(StateManagerImpl sm, ClassMetaData meta) {
		try {
			boolean[] load = sm.getLoadedFields();
			int regularLoad = 0;
			int lastRegular = 0;
			FieldMetaData[] fields = meta.getPersistentFields();

			for (int i = 0; i < fields.length; i++) {
				// The array from getLoadedFields is reused: each slot becomes true only for a
				// fetched field not yet loaded.
				load[i] = ((isFetching(fields[i])) && (!load[i]));
				if (!load[i])
					continue;
				regularLoad++;
				lastRegular = i;
			}
			OriginData data = null;

			boolean fetchData = true;
			if (isCacheUsable()) {
				data = getCachedOrigin(sm);
				if (data != null) {
					fetchData = false;
					for (int i = 0; i < load.length; i++)
						if (load[i])
							if ((data.getLoaded(i)) || (data.getIdLoaded(i))) {
								load[i] = false;
							} else {
								fetchData = true;
							}
				}
			}
			if (fetchData) {
				if (data != null) {
					// A cached snapshot is cloned so database values go into a copy rather than
					// the cached object.
					data = (OriginData) data.clone();
				} else {
					data = new OriginData(sm);
					data.cache(sm);
				}

				SQLSession sql = newHelperFor(sm);
				try {
					// The first call loads with the load mask; fields still flagged after it get a
					// second call with an explicit field collection.
					int result = meta.getMapper().update(data, sql, null, load);
					checkLoadResult(result, sm);
					Collection fetch = null;
					for (int i = 0; i < load.length; i++) {
						if (load[i]) {
							if (fetch == null)
								fetch = new ArrayList(4);
							fetch.add(fields[i]);
						}
					}
					if (fetch != null) {
						result = meta.getMapper().update(data, sql, fetch, null);
						checkLoadResult(result, sm);
					}
					// Written with a null context, outside the cache transaction, since this data
					// was read rather than modified.
					setCacheNoTransaction(sm, data);
				} finally {
					releaseHelper(sql);
				}
			}
			boolean[] loadField = sm.getLoadedFields();
			for (int i = 0; i < load.length; i++) {
				if (!loadField[i]) {
					data.initManager(sm, i);
				}
			}
			return true;
		} catch (Exception e) {
			throw wrapException(e);
		}
	}

	private OriginData getCachedOrigin(StateManagerImpl sm) {
		return ((OriginData) cache.get(sm.getObjectIdNoCopy()));
	}

	/**
	 * A single requested field with a non-null cached value is served from the cache alone; a
	 * field held only as an id counts as loaded when the referenced object is itself cached, and
	 * the remaining fields are read from the database and merged into the cache.
	 */
	public void loadLazy(StateManagerImpl sm, Collection fmds) {
		try {
			OriginData data = null;
			Collection fetch = null;
			if (isCacheUsable()) {
				data = getCachedOrigin(sm);
				if (data != null) {
					if (fmds.size() == 1) {
						int i = ((FieldMetaData) fmds.iterator().next())
								.getIndex();
						if (data.get(i) != null) {
							data.initManager(sm, i);
							return;
						}
					}
					for (Iterator it = fmds.iterator(); it.hasNext();) {
						FieldMetaData fmd = ((FieldMetaData) it.next());
						int i = fmd.getIndex();
						boolean loaded = data.getLoaded(i);
						if ((!loaded) && (data.getIdLoaded(i))) {
							loaded = cache.get(data.get(i)) != null;
						}
						if (loaded) {
							data.initManager(sm, i);
						} else {
							if (fetch == null)
								fetch = new LinkedHashSet(fmds.size());
							fetch.add(fmd);
						}
					}
					if (fetch != null)
						fmds = fetch;
				}
			}
			ClassMetaData meta = sm.getMetaData();
			SQLSession sql = newHelperFor(sm);
			try {
				data = new OriginData(sm);

				meta.getMapper().update(data, sql, fmds, null);

				for (Iterator it = fmds.iterator(); it.hasNext();) {
					FieldMetaData fmd = ((FieldMetaData) it.next());
					data.initManager(sm, fmd.getIndex());
				}
				cache.merge(data.getOID(), data);
			} finally {
				releaseHelper(sql);
			}
		} catch (Exception e) {
			throw wrapException(e);
		}
	}

	public boolean exists(Object oid, ClassMetaData meta) {
		try {
			SQLSession sql = borrowHelper(meta);
			try {
				// A cache hit answers true without any SQL; a miss asks the mapper.
				if ((isCacheUsable()) && (cache.get(oid) != null))
					return true;
				return meta.getMapper().exists(oid, sql);
			} finally {
				releaseHelper(sql);
			}
		} catch (Exception e) {
			throw wrapException(e);
		}
	}

	/**
	 * When the snapshot's class differs from the state manager's metadata, the metadata is
	 * replaced first so the new instance is of the stored class.
	 */
	private PersistenceCapable instantiate(
			StateManagerImpl sm,
			OriginData data,
			Object oid,
			State stated) {
		if (sm.getMetaData().getClazz() != data.getClazz()) {
			sm.replaceMeta(owner.getMetaData(data.getClazz()));
		}
		PersistenceCapable pc = owner.getJDOImplHelper()
				.newInstance(
						sm.getMetaData().getClazz(),
						sm,
						oid);
		data.initManager(sm, pc, stated);
		return pc;
	}

	protected final void setCacheNoTransaction(StateManagerImpl sm,
			OriginData data) {
		if (isCacheable(sm))
			cacheOrigin(data);
	}

	/**
	 * A null context writes outside any cache transaction, visible at once.
	 */
	private void cacheOrigin(OriginData data) {
		cache.set(
				data.getOID(),
				data,
				null);
	}

	public Object createPersitenceCapable(OriginData origin, SQLSession sql) {
		PersistenceCapable pc = instantiate(sql.getStateManager(),
				origin,
				origin.getOID(),
				null);
		setCacheNoTransaction(sql.getStateManager(), origin);
		return pc;
	}

	protected Query createQuery(Query query) {
		SQLSession helper = borrowHelper(null);
		SqlQuery result = new SqlQuery(owner, query);
		result.setSqlContext(helper);
		return result;
	}

	protected SQLConnection doCreateConnection() {
		// Inside a datastore transaction the connection shares the executor's connection through
		// asConnectionProvider; otherwise it comes from the store's provider.
		final boolean open = !nontransactional && inTransaction;

		ConnectionProvider cp = open ? executor.asConnectionProvider()
				: getConnectionProvider();
		if (openConnections == null)
			openConnections = new ArrayList(4);
		try {
			SQLConnection con = new SQLConnectionImpl(
					cp,
					open) {
				private final JDBCStoreImpl store;

				{
					store = JDBCStoreImpl.this;
				}

				protected CloseSupport getCloseSupportOwner() {
					return store.owner;
				}

				public void close() {
					super.close();
					// the store may have closed all its connections already
					if (getOpenConnections(store) != null)
						getOpenConnections(store).remove(this);
				}
			};
			openConnections.add(con);
			return con;
		} catch (Exception e) {
			if (e instanceof SQLException)
				SQLExcp.regular((SQLException) e);
			if (e instanceof RuntimeException)
				throw ((RuntimeException) e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Dispatches on the requested id string; any id not listed throws JDOFatalInternalException.
	 */
	public Object createObject(String id, Object current) {
		if ("javax.jdo.query.JDOQL".equals(id)) {
			return createQuery((Query) current);
		}
		if ("com.pridevia.sql.SQLExecutor".equals(id)) {
			return doCreateExecutor();
		}
		if ("com.pridevia.jcredo.core.FetchManager".equals(id)) {
			return doCreateFetchManager();
		}
		if ("javax.jdo.Connection".equals(id))
			return doCreateConnection();
		throw new JDOFatalInternalException("Unrecognized id");
	}

	public boolean canFlush() {
		return this.dict.canFlush();
	}

	/**
	 * Returns false when the mapper reports any nonzero result; a replacer snapshot means the row
	 * belongs to another class, so its data and the session's metadata are taken instead.
	 */
	public boolean init(
			StateManagerImpl sm,
			Object oid,
			State state,
			ClassMetaData meta) {
		if (isCacheUsable()) {
			OriginData data = (OriginData) cache.get(oid);

			if (data != null) {
				instantiate(sm, data, data.getOID(), state);
				return true;
			}
		}
		SQLSession sql = newHelperFor(sm);
		try {
			OriginData data = new OriginData(meta, oid);
			try {
				int result = meta.getMapper().update(data, sql, null, null);

				if (result != 0)
					return false;
				if (data.getReplacer() != null) {
					data = data.getReplacer();
					sm.replaceMeta(sql.getClassMetaData());
				}
				instantiate(sm, data, data.getOID(), state);

				setCacheNoTransaction(sm, data);

				return true;
			} catch (Exception e) {
				throw wrapException(e);
			}
		} finally {
			releaseHelper(sql);
		}
	}

	/**
	 * A class-specific sequencer takes precedence over the persistence manager's one.
	 */
	private long generateId(ClassMetaData meta) {
		IDSequencer sequencer = meta.getSequencer();
		if (sequencer == null)
			sequencer = owner.getSequencer();
		return sequencer
				.generateKey(meta, getConnectionProvider(true));
	}

	public IDKey createId(ClassMetaData meta) {
		return new IDKey(generateId(meta), meta.getClazz());
	}

	public Extent getExtent(ClassMetaData meta, boolean subclass) {
		return new ExtentImpl(meta, subclass, this);
	}

	Collection executeExtent(ExtentImpl extent) {
		try {
			SQLSession sql = borrowHelper(extent.candidateMetaData);

			sql.setFetchManagerOwner(extent);

			return extent.candidateMetaData.getMapper().selectExtent(
					sql,
					extent);
		} catch (SQLException e) {
			SQLExcp.regular(e);
		}
		return null;
	}

	public SizedCloseableCollection createEagerFetchCollection(SQLSession sql) {
		return new EagerFetchCollection(sql);
	}

	/**
	 * Reads related rows eagerly and merges each loaded snapshot into the cache.
	 */
	private class EagerFetchCollection extends RelatedFetchManager {
		private final JDBCStoreImpl store;

		EagerFetchCollection(SQLSession ctx) {
			super(ctx);
			store = JDBCStoreImpl.this;
		}

		protected void doCreateMulti(OriginData origin) throws SQLException {
			super.doCreateMulti(origin);
			getCache(store)
					.merge(origin.getOID(), origin);
		}
	}

	/**
	 * Results are read eagerly when the session has children or large result set support is off;
	 * otherwise ResultSetFactory returns a collection built from the session's prefetch count and
	 * fetch source.
	 */
	public Collection createResultCollection(Object ctx) {
		SQLSession sql = (SQLSession) ctx;
		if (sql.getChildren() != null)
			return createEagerFetchCollection(sql);
		if (!sql.getFetchManager()
				.isLargeResultSetSupportEnabled()) {
			return createEagerFetchCollection(sql);
		}
		return ResultSetFactory.query(
				sql,
				sql.getPrefetchCount(),
				sql.getFetchSource());
	}

	int countExtent(ExtentImpl extent) {
		SQLSession sql = borrowHelper(extent.candidateMetaData);
		try {
			return extent.candidateMetaData.getMapper().countExtent(sql, extent);
		} catch (SQLException e) {
			SQLExcp.regular(e);
		} finally {
			releaseHelper(sql);
		}
		return 0;
	}

	/**
	 * Static accessors letting the inner classes reach private state through an explicit store
	 * reference.
	 */
	static Collection getOpenConnections(JDBCStoreImpl store) {
		return store.openConnections;
	}

	static Cache getCache(JDBCStoreImpl store) {
		return store.cache;
	}

	/**
	 * A cached snapshot's version is used when the cache is usable; otherwise the mapper reads it
	 * from the database.
	 */
	public Comparable getVersion(ClassMetaData meta, Object oid) {
		if (isCacheUsable()) {
			OriginData data = (OriginData) cache.get(oid);
			if (data != null) {
				return data.getVersion();
			}
		}
		try {
			SQLSession sql = borrowHelper(meta);
			try {
				return meta.getMapper().getVersion(oid, sql);
			} finally {
				releaseHelper(sql);
			}
		} catch (Exception e) {
			throw wrapException(e);
		}
	}

	/**
	 * Deferred results wait in deferredQueryResults until commit; others are set at once with a
	 * null context.
	 */
	public void cacheQuery(Object key, Collection value, boolean defer) {
		if (!defer)
			this.cache.set(key, value, null);
		else {
			if (deferredQueryResults == null)
				deferredQueryResults = new LinkedHashMap(4);
			this.deferredQueryResults.put(key, value);
		}
	}

	public Object getCacheResult(Object key) {
		return this.cache.get(key);
	}

}
