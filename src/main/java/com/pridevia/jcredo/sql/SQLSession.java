/*
 * Holds the state of one database operation for a persistence manager: class metadata, state
 * manager and its dissolved object id, the current select builder, one cached DML builder per
 * table, and the open result set and statement. executeQuery saves the previous result set,
 * statement and select on a context stack, and closeResultSet restores them. This lets a query run
 * while another one is open, provided each executeQuery is matched by one closeResultSet. The
 * result set getter and prepared statement setter are created lazily from the dictionary and
 * cleared whenever their result set or statement changes. Other values live in a user-value map
 * under unique keys from nextKey.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.config.JDBCPerformanceOptions;
import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.FetchManager;
import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.FieldMetaDataImpl;
import com.pridevia.jcredo.core.IDKey;
import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.core.PersistenceManagerImpl;
import com.pridevia.jcredo.core.StateManagerImpl;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.dbschema.PrepStmtSetter;
import com.pridevia.jcredo.dbschema.ResultSetGetter;
import com.pridevia.jcredo.logging.JcredoLogManager;
import com.pridevia.jcredo.pub.JDBCFetchManager;
import com.pridevia.jcredo.util.ObjectCopy;
import com.pridevia.jcredo.util.ObjectProvider;
import com.pridevia.jdbc.RowObjectFactory;
import com.pridevia.jdbc.SizedCloseableCollection;
import com.pridevia.util.IntegerProvider;
import com.pridevia.util.Stack;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOHelper;
import javax.jdo.Transaction;
import javax.jdo.spi.PersistenceCapable;

/**
 * <p>
 * Stores information about current operation in progress.
 * </p>
 * 
 * <p>
 * o {@link StateManagerImpl}. 
 * </p>
 * <p>
 * o metadata. 
 * </p>
 * <p>
 * o {@link #getSelect current select}. 
 * </p>
 * <p>
 * o {@link #tableFields fields}. 
 * </p>
 * <p>
 * o {@link #getConfiguration configuration}. 
 * </p>
 * <p>
 * o {@link #getResultSetGetter result set getter}. 
 * </p>
 * <p>
 * o {@link #getPrepStmtSetter prepared statement setter}. 
 * </p>
 */
public class SQLSession {

	/**
	 * This counter is declared before the key fields because static initializers run in textual
	 * order; the four private keys below take the first four values, and later callers of nextKey
	 * get the following ones.
	 */
	private static int keyCounter = 0;
	private static final Object childrenKey = nextKey();
	private static final Object prefetchKey = nextKey();
	private static final Object datastoreIdKey = nextKey();
	private static final Object collectionKey = nextKey();

	/**
	 * Synchronized so that keys handed out from different threads never repeat.
	 */
	public static final synchronized Object nextKey() {
		return IntegerProvider.get(keyCounter++);
	}

	private final PersistenceManagerImpl persistenceManager;
	private final DBDictionary dictionary;

	private ClassMetaData classMetaData;
	private JoinSqlBuilder currentSelect;
	private ResultSetGetter resultSetGetter;
	private PrepStmtSetter prepStmtSetter;
	private StateManagerImpl stateManager;
	private Object[] objectId;

	private SqlConnectionManager executor;

	/**
	 * Maps each table to its cached insert, update or delete builder. A table holds one builder
	 * kind at a time, and fetching it as another kind fails on the cast.
	 */
	private Map tableFields;

	/**
	 * Holds saved SQLCtx entries and plain objects from pushObject together; the pushObject and
	 * popObject calls must be balanced before the next popContext, whose cast expects an SQLCtx.
	 */
	private Stack contextStack;

	private Collection pendingObjects;

	private Map userValues;

	ResultSet resultSet;

	PreparedStatement statement;

	/**
	 * True when the result set was set through setResultSet, which is the path executeQuery takes.
	 */
	boolean ownsResultSet;

	private boolean pendingFlag;

	private Set fetchedFields;

	private ResultSetHandler resultSetHandler;

	private RowObjectFactory fetchSQLSource;

	private FetchManager.FetchManagerOwner fetchManagerOwner;

	private Set loadedFields;

	public SQLSession(PersistenceManagerImpl pm, DBDictionary dict) {

		dictionary = dict;

		persistenceManager = pm;

		tableFields = new HashMap(8);

		contextStack = new Stack(8);
	}

	/**
	 * Creates a session sharing metadata, executor and state manager.
	 */
	public final SQLSession copy() {
		// The copy starts with its own empty table cache, context stack and user values, and has
		// no current select, result set or object id.
		SQLSession copy = new SQLSession(persistenceManager, dictionary);
		copy.classMetaData = this.classMetaData;
		copy.executor = this.executor;
		copy.stateManager = this.stateManager;
		return copy;
	}

	public final void pushContext(JoinSqlBuilder builder) {
		// Saves the current result set, statement, pending flag and select before switching to the
		// given builder; executeQuery passes null here.
		contextStack.push(new SQLCtx(this));
		currentSelect = builder;
	}

	public final void popContext() {
		// Popping an empty stack does nothing, so an extra closeResultSet does not fail.
		if (!contextStack.isEmpty()) {
			((SQLCtx) contextStack.pop()).restore(this);
		}
	}

	public final void pushObject(Object object) {
		contextStack.push(object);
	}

	public final Object popObject() {
		return contextStack.pop();
	}

	public final void setExecutor(SqlConnectionManager ce) {
		executor = ce;
	};

	public final SqlConnectionManager getExecutor() {
		return executor;
	}

	public final void setClassMetaData(ClassMetaData meta) {
		classMetaData = meta;
	}

	public final ClassMetaData getClassMetaData() {
		return classMetaData;
	}

	public final DBDictionary getDictionary() {
		return dictionary;
	}

	public final void reset() {
		// The stack is cleared before closeResultSet runs, so the pop inside it finds nothing and
		// does not bring back an older context.
		tableFields.clear();
		contextStack.clear();
		if (pendingObjects != null) {
			pendingObjects.clear();
		}
		if (fetchedFields != null) {
			fetchedFields.clear();
		}
		if (loadedFields != null) {
			loadedFields.clear();
		}
		if (userValues != null) {
			userValues.clear();
		}
		classMetaData = null;
		currentSelect = null;
		// Failures while closing the result set are ignored so the rest of the state is still
		// cleared.
		try {
			closeResultSet();
		} catch (Exception e) {
		}
		fetchSQLSource = null;
		fetchManagerOwner = null;
		resultSetHandler = null;
		resultSet = null;
		resultSetGetter = null;
		prepStmtSetter = null;
		stateManager = null;
		objectId = null;
	}

	public final JoinSqlBuilder getSelect() {
		if (currentSelect == null) {
			currentSelect = newSelect();
		}
		return currentSelect;
	}

	public final CountSelect getCountSelect() {
		// A count select is created only when no select is active; an active select of any other
		// kind raises an internal error instead of being replaced.
		if (currentSelect == null) {
			currentSelect = newCountSelect();
		} else if (!(currentSelect instanceof CountSelect)) {
			throw new JDOFatalInternalException("There is active non-count select already!");
		}
		return (CountSelect) currentSelect;
	}

	public final JoinSqlBuilder newSelect() {
		JoinSqlBuilder select = new JoinSqlBuilder(dictionary);
		select.setStateManager(stateManager);
		if (persistenceManager != null) {
			Transaction tx = persistenceManager.currentTransaction();
			// Pessimistic locking is requested only inside an active, non-optimistic transaction;
			// without a persistence manager the select keeps its default.
			select.setForUpdate(tx.isActive() && !tx.getOptimistic());
		}
		return select;
	}

	public final CountSelect newCountSelect() {
		CountSelect sb = new CountSelect(dictionary);
		sb.setStateManager(stateManager);
		return sb;
	}

	public final InsertSqlBuilder getFieldSet(Table table) {
		InsertSqlBuilder builder = (InsertSqlBuilder) tableFields.get(table);
		if (builder == null) {
			builder = newFieldSet();
			// Called for its side effect of caching the dissolved object id.
			getObjectId();
			if (objectId != null) {
				Column[] pkColumns = classMetaData.getMapper().getKeyColumnsFor(table);
				// Key columns and id parts are paired by position, so the mapper's key column
				// order must match the order of the dissolved id, e.g. columns (A, B) with id [1,
				// 2] give A=1 and B=2.
				for (int index = 0; index < pkColumns.length; index++) {
					builder.addColumn(pkColumns[index], objectId[index]);
				}
			} else {
				// Without a valid object id no key values are added and the builder is flagged
				// instead.
				builder.markNotPristine();
			}
			cacheTable(table, builder);
		}
		return builder;
	}

	private final void cacheTable(Table table, BaseSqlBuilder builder) {
		tableFields.put(table, builder);
	}

	public final void setDatastoreId(Object datastoreId) {
		putUserValue(datastoreIdKey, datastoreId);
	}

	public final Object getDatastoreId() {
		return getUserValue(datastoreIdKey);
	}

	private final void cacheTableColumns(Table table, BaseSqlBuilder builder) {
		Column[] pkColumns = classMetaData.getMapper().getKeyColumnsFor(table);
		// When the mapper has no key columns for the table the builder is cached without key
		// values.
		if (pkColumns != null) {
			builder.addColumnValues(pkColumns, getObjectId());
		}
		cacheTable(table, builder);
	}

	public final UpdateEntry getLoadSet(Table table) {

		UpdateEntry builder = (UpdateEntry) tableFields.get(table);

		if (builder == null) {
			builder = newLoadSet();
			cacheTableColumns(table, builder);
		}
		return builder;
	}

	public final DeleteStatement getCollectionSet(Table table) {

		DeleteStatement builder = (DeleteStatement) tableFields.get(table);

		if (builder == null) {
			builder = newCollectionSet();
			cacheTableColumns(table, builder);
		}
		return builder;
	}

	public final InsertSqlBuilder newFieldSet() {
		InsertSqlBuilder builder = new InsertSqlBuilder();
		builder.setStateManager(stateManager);
		return builder;
	}

	public final UpdateEntry newLoadSet() {
		UpdateEntry builder = new UpdateEntry();
		builder.setStateManager(stateManager);
		return builder;
	}

	public final DeleteStatement newCollectionSet() {
		DeleteStatement builder = new DeleteStatement();
		builder.setStateManager(stateManager);
		return builder;
	}

	public final ResultSet executeQuery(QueryRequest query) throws SQLException {
		// Pushing first saves the result set of any query still open so that closeResultSet can
		// restore it; the getter is dropped so the next getResultSetGetter reads the new result
		// set.
		pushContext(null);
		resultSet = null;
		resultSetGetter = null;
		setResultSet(executor.executeQuery(query, this));
		return resultSet;
	}

	public final ResultSet executeSelect() throws SQLException {
		ResultSet result = executeQuery(getSelect());
		// getSelect creates a select if none is active. Clearing the field makes the next
		// getSelect build a new select, although closeResultSet later restores the select saved
		// when the query started.
		currentSelect = null;
		return result;
	}

	public final int executeCount() throws SQLException {
		// Passes null where executeCountQuery passes an explicit query.
		return executor.executeCount(this, null);
	}

	public final int executeCountQuery(QueryRequest query) throws SQLException {
		return executor.executeCount(this, query);
	}

	// stops cursor
	public final void closeResultSet() throws SQLException {
		// popContext runs in the finally block even when no result set is open, so each call
		// removes one saved context.
		try {
			if (resultSet != null) {
				executor.closeResults(this);
				resultSet = null;
				resultSetGetter = null;
			}
		} finally {
			popContext();
		}
	}

	public final void addPending(BaseSqlBuilder builder, EntryHandler entryHandler) {
		executor.addPending(builder, entryHandler);
	}

	public final void flushAll() throws SQLException {
		executor.flushWith(this);
	}

	public final void flushTables(EntryHandler entryHandler) {
		// Builders are queued in the order of the current class's mapped tables. Clearing the
		// whole cache afterwards also drops builders for tables outside that list without queuing
		// them.
		Table[] tables = classMetaData.getMapper().getTables();
		BaseSqlBuilder builder;
		for (int index = 0; index < tables.length; index++) {
			builder = (BaseSqlBuilder) tableFields.get(tables[index]);
			if (builder != null) {
				addPending(builder, entryHandler);
			}
		}
		tableFields.clear();
	}

	/**
	 * factory method
	 */
	public final ResultSetGetter getResultSetGetter() {
		if (resultSetGetter == null) {
			// Built on first use for the current result set and metadata; executeQuery,
			// closeResultSet and context restore clear it so it is rebuilt for the next result
			// set.
			resultSetGetter = dictionary.getResultSetGetter(resultSet, classMetaData);
		}
		return resultSetGetter;
	}

	final void setStatement(PreparedStatement st) {
		statement = st;
		// The setter is tied to one statement, so a new statement clears it.
		prepStmtSetter = null;
	}

	public final void addPendingObject(Object obj) {
		// Null objects are ignored, and the list is created only when the first object arrives.
		if (obj == null) {
			return;
		}
		if (pendingObjects == null) {
			pendingObjects = new ArrayList(8);
		}
		pendingObjects.add(obj);
	}

	public final boolean addLoadedField(FieldMetaData f) {
		if (loadedFields == null) {
			loadedFields = new HashSet(8);
		}
		// Returns true only the first time a field is added, which lets callers skip fields
		// already loaded.
		return loadedFields.add(f);
	}

	public final void addFetchedField(FieldMetaData f) {
		if (fetchedFields == null) {
			fetchedFields = new HashSet();
		}
		fetchedFields.add(f);
	}

	public final Set getFetchedFields() {
		// Callers get a read-only view, or the shared empty set when nothing has been fetched yet.
		return fetchedFields == null ? Collections.EMPTY_SET : Collections.unmodifiableSet(fetchedFields);
	}

	public final void setResultSetHandler(ResultSetHandler handler) {
		resultSetHandler = handler;
	}

	public final void notifyRead(SizedCloseableCollection rs) {
		if (resultSetHandler != null) {
			resultSetHandler.onRead(rs);
		}
	}

	public final void notifyValue(Integer index, Object value, SizedCloseableCollection rs) {
		if (resultSetHandler != null) {
			resultSetHandler.onValue(index, value, rs);
		}
	}

	public final void notifyQuery(SizedCloseableCollection rs) {
		if (resultSetHandler != null) {
			resultSetHandler.onQuery(rs);
		}
	}

	final void setResultSetState(ResultSet rs, boolean closeable) {
		resultSet = rs;
		prepStmtSetter = null;
		// The ownership flag records whether the session opened this result set; setResultSet
		// always passes true.
		ownsResultSet = closeable;
	}

	public final void setResultSet(ResultSet rs) {
		setResultSetState(rs, true);
	}

	/**
	 * factory method
	 */
	final PrepStmtSetter getPrepStmtSetter() {
		if (prepStmtSetter == null) {
			prepStmtSetter = dictionary.getPrepStmtSetter(statement);
		}
		return prepStmtSetter;
	}

	public final PersistenceManagerImpl getPersistenceManager() {
		return persistenceManager;
	}

	public final void setStateManager(StateManagerImpl sm) {
		stateManager = sm;
		objectId = null;
	}

	public final StateManagerImpl getStateManager() {
		return stateManager;
	}

	public final boolean hasInitedState() {
		return stateManager != null && stateManager.isInited();
	}

	public final Collection getCollectionValue() {
		return (Collection) getUserValue(collectionKey);
	}

	public final void setCollectionValue(Collection value) {
		putUserValue(collectionKey, value);
	}

	public final Configuration getConfiguration() {
		return ((JcredoPersistenceManagerFactory) persistenceManager.getPersistenceManagerFactory()).getConfiguration();
	}

	public final int getPrefetchCount() {
		// The count comes from the first source that has one: this session's own value, then the
		// fetch manager, then the configured performance options.
		Integer value = (Integer) getUserValue(prefetchKey);
		if (value != null) {
			return value.intValue();
		}
		JDBCFetchManager fetchManager = getFetchManager();
		return fetchManager != null ? fetchManager.getPrefetchCount() : ((JDBCPerformanceOptions) getConfiguration().getPerformanceOptions())
				.getPrefetchCount();
	}

	public final void setPrefetchCount(int count) {
		// The unset marker removes the session value, so later reads fall back to the fetch
		// manager or the configuration.
		if (count == ResultSetFactory.UNSET_FETCH_SIZE) {
			putUserValue(prefetchKey, null);
		} else {
			Integer prefetch = IntegerProvider.get(count);
			putUserValue(prefetchKey, prefetch);
		}
	}

	public final Collection copyObjectIds(Collection elements, boolean simple) {
		Object elm;
		Object[] id;
		Collection ids = new ArrayList(elements.size());
		for (Iterator it = elements.iterator(); it.hasNext();) {
			elm = it.next();
			id = dissolveObjectId(elm);
			// In simple mode an id that dissolves to one part is stored as that part, e.g. [42]
			// becomes 42, while a two-part id stays an array.
			ids.add(simple && id.length == 1 ? id[0] : id);
		}
		return ids;
	}

	public final Object[] getObjectId() {
		// The id is dissolved once and cached until setStateManager clears it; a state manager
		// must be set when nothing is cached yet.
		if (objectId == null && stateManager.isObjectIdValid()) {
			objectId = dissolveObjectId(stateManager.getObjectIdNoCopy());
		}
		return objectId;
	}

	/**
	 * makes possible to dissolve and then save objectId copy
	 */
	public final Object[] dissolveObjectId(Object oid) {
		ClassMetaData meta = classMetaData;
		Class clazz;
		// For a persistent instance the metadata of its own class is used when it differs from the
		// session's class, and the instance is replaced by its JDO object id.
		if (oid instanceof PersistenceCapable) {
			PersistenceCapable pc = (PersistenceCapable) oid;
			if (meta.getClazz() != pc.getClass()) {
				meta = persistenceManager.getMetaData(pc.getClass());
			}
			oid = JDOHelper.getObjectId(pc);
		} else if (meta.getObjectIdClazz() != (clazz = oid.getClass())) {
			meta = persistenceManager.getMetaData(oid);
		} else {
			// An id of the session's own id class is still looked up again when it is an IDKey
			// naming another persistent class.
			if (clazz == IDKey.OBJECT_INSTANCE.getClass() && meta.getClazz() != ((IDKey) oid).clazz) {
				meta = persistenceManager.getMetaData(oid);
			}
		}
		return ObjectCopy.dissolveObjectId(persistenceManager, meta, oid);
	}

	public final void setFetchManagerOwner(FetchManager.FetchManagerOwner owner) {
		fetchManagerOwner = owner;
	}

	public final JDBCFetchManager getFetchManager() {
		if (persistenceManager == null) {
			return null;
		}
		// A fetch manager owner, when set, takes precedence over the persistence manager's fetch
		// manager.
		return fetchManagerOwner != null ? (JDBCFetchManager) fetchManagerOwner.getFetchManager()
				: (JDBCFetchManager) persistenceManager.getFetchManager();
	}

	public final JDBCPerformanceOptions getPerformanceOptions() {
		return (JDBCPerformanceOptions) getConfiguration().getPerformanceOptions();
	}

	public final byte getFieldType(Object value) {
		return FieldMetaDataImpl.gusssTypeByObject(value);
	}

	public final boolean isLoggable(Level level) {
		return logger.isLoggable(level);
	}

	public final Object putUserValue(Object context, Object value) {
		if (userValues == null) {
			// Storing null with no map yet returns null without creating the map.
			if (value == null) {
				return null;
			}
			userValues = new HashMap(16);
		}

		// A null value removes the key, so storing null and never storing anything read back the
		// same way.
		Object result = value != null ? userValues.put(context, value) : userValues.remove(context);
		return resolveValue(result);
	}

	private final Object resolveValue(Object value) {
		// Stored ObjectProvider values are resolved on every read and on the previous value
		// returned by putUserValue; the provider itself is never handed out.
		return value instanceof ObjectProvider ? ((ObjectProvider) value).provideObject() : value;
	}

	public final Object getUserValue(Object context) {
		if (userValues == null) {
			return null;
		}
		return resolveValue(userValues.get(context));
	}

	public final void setChildren(SQLSession[] sessions) {
		putUserValue(childrenKey, sessions);
	}

	public final SQLSession[] getChildren() {
		return (SQLSession[]) getUserValue(childrenKey);
	}

	public final RowObjectFactory getFetchSource() {
		return fetchSQLSource;
	}

	public final void setFetchSource(RowObjectFactory source) {
		fetchSQLSource = source;
	}

	public final Collection createResultCollection() {
		return persistenceManager.getDataStore().createResultCollection(this);
	}

	public interface ResultSetHandler {
		public void onValue(Integer index, Object value, SizedCloseableCollection readable);

		public void onQuery(SizedCloseableCollection collection);

		public void onRead(SizedCloseableCollection collection);
	}

	// saved state restored by popContext()
	private static class SQLCtx {

		ResultSet resultSet;

		PreparedStatement statement;

		ResultSetGetter resultSetGetter;

		JoinSqlBuilder select;

		boolean pending;

		/**
		 * The getter field is never filled here, so restore leaves the session's getter null and
		 * getResultSetGetter builds a new one for the restored result set.
		 */
		SQLCtx(SQLSession connection) {
			resultSet = connection.resultSet;
			statement = connection.statement;
			pending = isPending(connection);
			select = getCurrentSelect(connection);
		}

		/**
		 * The statement goes back through setStatement, which also drops the prepared statement
		 * setter so it is rebuilt for the restored statement.
		 */
		final void restore(SQLSession connection) {
			connection.resultSet = resultSet;
			connection.setStatement(statement);
			setResultSetGetter(connection, resultSetGetter);
			setPendingFlag(connection, pending);
			setCurrentSelect(connection, select);
		}
	}

	/**
	 * These static accessors let SQLCtx read and write the session's private fields.
	 */
	static final boolean isPending(SQLSession c) {
		return c.pendingFlag;
	}

	static final JoinSqlBuilder getCurrentSelect(SQLSession c) {
		return c.currentSelect;
	}

	static final ResultSetGetter setResultSetGetter(SQLSession c, ResultSetGetter getter) {
		return c.resultSetGetter = getter;
	}

	static final boolean setPendingFlag(SQLSession c, boolean pending) {
		return c.pendingFlag = pending;
	}

	static final JoinSqlBuilder setCurrentSelect(SQLSession c, JoinSqlBuilder s) {
		return c.currentSelect = s;
	}

	static final Logger logger = JcredoLogManager.getLogger(SQLSession.class);

}
