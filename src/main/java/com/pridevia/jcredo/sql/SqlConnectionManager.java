/*
 * Owns one lazily opened JDBC connection and runs everything a session sends through it: queued
 * update statements, queries, direct statements, commits, rollbacks and schema metadata reads.
 * Statements queued by addPending wait in an insertion-ordered map with their result handlers
 * until flushWith or commit2 orders them, groups runs of identical pristine SQL into JDBC batches
 * and passes each update count to its handler, collecting handler errors for takeExceptions.
 * currentContext is swapped in for the duration of each query or flush and restored afterwards,
 * and prepared statements take their timeout from it. Metadata methods switch the connection to
 * the dictionary's auto-commit setting and wrap result sets through iterate with RowObjectFactory
 * implementations. Once close2 runs, flushing and rollback throw until reset is called.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.excp.ClosedException;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.hara.ConnectionPool;
import com.pridevia.jcredo.pub.JDBCFetchManager;
import com.pridevia.jdbc.RowObjectFactory;
import com.pridevia.jdbc.SizedCloseableCollection;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOUserException;

public class SqlConnectionManager {
	private final ConnectionProvider connectionProvider;
	private final DBDictionary dictionary;
	private final boolean autoCommit;
	/**
	 * Evaluated once when the manager is built, so the INFO messages guarded by it follow the
	 * logger level at that moment.
	 */
	private final boolean infoLogging = SQLSession.logger.isLoggable(Level.INFO);
	private final boolean applySessionSettings;
	/**
	 * Opened on the first getConnection call and cached until close2 closes it and sets it to
	 * null.
	 */
	private Connection connection;

	/**
	 * Queued statements mapped to their EntryHandler; insertion order is the flush order unless
	 * orderedStatements reorders, and handleResults looks handlers up here, so the map is cleared
	 * only after every group has run.
	 */
	private Map pendingStatements;
	/**
	 * Set by close2; while non-null, throwIfClosed rethrows its user exception, and reset clears
	 * it.
	 */
	private ClosedException closedError;
	/**
	 * Turned off after the driver throws AbstractMethodError for the three-argument
	 * prepareStatement; clearState turns it back on.
	 */
	private boolean extendedPrepareSupported;
	/**
	 * Session whose query or flush is running; executeQuery and flushWith swap it in and restore
	 * the previous value, and handler calls, parameter binding and query timeouts read it.
	 */
	SQLSession currentContext;
	/**
	 * JDOUserExceptions raised by update handlers during a flush, kept until takeExceptions or
	 * clearState empties them.
	 */
	Collection exceptions;
	/**
	 * Shared empty result so takeExceptions allocates nothing when no errors were collected.
	 */
	private final static Throwable[] NO_EXCEPTIONS = new Throwable[0];

	public SqlConnectionManager(ConnectionProvider provider, DBDictionary dict, boolean autoCommit) {
		this(provider, dict, autoCommit, true);
	}

	/**
	 * apply decides whether initConnection also sets auto-commit and the dictionary's isolation
	 * level; dictionary initialization of the connection runs either way.
	 */
	public SqlConnectionManager(ConnectionProvider cp, DBDictionary dict, boolean autoCommit, boolean apply) {
		this.connectionProvider = cp;
		this.pendingStatements = new LinkedHashMap(16);
		this.dictionary = dict;
		this.exceptions = new ArrayList(4);
		this.extendedPrepareSupported = true;
		this.autoCommit = autoCommit;
		this.applySessionSettings = apply;
	}

	/**
	 * Defaults to manual commit with session settings applied.
	 */
	public SqlConnectionManager(ConnectionProvider cp, DBDictionary dict) {
		this(cp, dict, false);
	}

	private final void throwIfClosed() {
		if (closedError != null)
			throw closedError.getUserException();
	}

	/**
	 * Drops queued statements and handler errors and reopens the manager after close2; no
	 * connection is opened here, getConnection opens one on demand.
	 */
	public final void reset() {
		clearState();
		closedError = null;
	}

	/**
	 * Drains the collected handler exceptions, so each error is returned by exactly one call.
	 */
	public final Throwable[] takeExceptions() {
		int cnt = exceptions.size();
		Throwable[] errs = (cnt == 0) ? NO_EXCEPTIONS : (Throwable[]) exceptions.toArray(new Throwable[cnt]);
		exceptions.clear();
		return errs;
	}

	private final void clearState() {
		exceptions.clear();
		pendingStatements.clear();
		extendedPrepareSupported = true;
	}

	private final PreparedStatement prepare(Buf sql) throws SQLException {
		return prepareWithOptions(sql, 0, false);
	}

	/**
	 * First tries the overload taking the dictionary's scroll type for selectType and its
	 * concurrency type for forUpdate; a driver lacking it throws AbstractMethodError, after which
	 * the plain form is used for this and later calls until clearState. The query timeout is
	 * applied in both cases.
	 */
	private final PreparedStatement prepareWithOptions(Buf sql, int selectType, boolean forUpdate) throws SQLException {
		PreparedStatement stmnt = null;
		if (extendedPrepareSupported) {
			try {
				stmnt = getConnection().prepareStatement(sql.toString(), scrollType(selectType),
						concurrencyType(forUpdate));
			} catch (AbstractMethodError ame) {
				// if not implemented, we'll fall back to the simpler prepare
				// statement method below
				this.extendedPrepareSupported = false;
				SQLSession.logger.warning(ame.getMessage());
			}
		}
		if (stmnt == null)
			stmnt = getConnection().prepareStatement(sql.toString());
		applyQueryTimeout(stmnt);
		return stmnt;
	}

	/**
	 * Also registers the prepared statement on currentContext, which must already be set, as
	 * flushWith does.
	 */
	private final PreparedStatement prepareLogged(Buf statement) throws SQLException {
		if (infoLogging) {
			SQLSession.logger.info(new StringBuilder().append("Preparing statement ").append(statement.toString()).toString());
		}
		PreparedStatement prepareStatement = prepare(statement);
		currentContext.setStatement(prepareStatement);
		return prepareStatement;
	}

	/**
	 * Runs a query with context as currentContext, restoring the previous session even when
	 * preparing, binding or executing throws. The result set is stored on context and returned
	 * open; neither it nor its statement is closed here.
	 */
	final ResultSet executeQuery(QueryRequest query, SQLSession context) throws SQLException {
		if (infoLogging) {
			SQLSession.logger.info(new StringBuilder().append("Preparing query ").append(query.buildStatement().toString())
					.toString());
		}

		logStatement(query);
		SQLSession prevContext = currentContext;
		try {
			currentContext = context;
			int selectKind = query.getSelectKind();
			JDBCFetchManager fetch = context.getFetchManager();
			// Without large result set support the select kind is forced to 3 before the
			// dictionary maps it to a scroll type.
			if (fetch != null && !fetch.isLargeResultSetSupportEnabled())
				selectKind = 3;
			PreparedStatement stmnt = prepareWithOptions(query.buildStatement(), selectKind, query.isForUpdate());
			context.setStatement(stmnt);
			query.bindParameters(context);
			ResultSet rs = stmnt.executeQuery();
			context.resultSet = rs;
		} finally {
			currentContext = prevContext;
		}
		SQLSession.logger.info("Query executed");
		return context.resultSet;
	}

	final void closeResults(SQLSession sql) throws SQLException {
		closeResultSet(sql.resultSet, sql.ownsResultSet);
	}

	/**
	 * The statement is fetched before the result set is closed, because JDBC methods on a closed
	 * result set throw; it is closed only when closeStatement is true.
	 */
	private final void closeResultSet(ResultSet rset, boolean closeStatement) throws SQLException {
		if (infoLogging) {
			SQLSession.logger.info(new StringBuilder().append("Closing result set rs:").append(
					Integer.toHexString(System.identityHashCode(rset))).toString());
		}
		Statement stmnt = null;
		if (closeStatement)
			stmnt = rset.getStatement();
		rset.close();
		if (stmnt != null)
			stmnt.close();
		SQLSession.logger.info("Result set closed");
	}

	/**
	 * Putting an existing key again replaces its handler but keeps its original position in the
	 * map; a null handler becomes EntryHandler.NO_OP.
	 */
	final void addPending(BaseSqlBuilder sql, EntryHandler ip) {
		this.pendingStatements.put(sql, ip != null ? ip : EntryHandler.NO_OP);
	}

	final void flushWith(SQLSession ctx) throws SQLException {
		SQLSession prevContext = currentContext;
		try {
			currentContext = ctx;
			flushPending();
		} finally {
			currentContext = prevContext;
		}
	}

	/**
	 * Keeps insertion order when there is no session or persistence manager, or fewer than two
	 * statements. Otherwise, if the dictionary's checkForeignKeysOnCommit is false,
	 * PersistenceOrderer computes the order from the statements and session; if it is true, the
	 * statements are sorted with PersistenceOrderer.opComparator only when the session's
	 * optimize-statements-order option is on.
	 */
	private final Collection orderedStatements() {
		if (currentContext == null || currentContext.getPersistenceManager() == null)
			return pendingStatements.keySet();
		if (pendingStatements.size() < 2)
			return pendingStatements.keySet();
		Collection returnThis = null;
		if (!dictionary.checkForeignKeysOnCommit()) {
			PersistenceOrderer poi = new PersistenceOrderer(pendingStatements, currentContext);
			poi.process();
			returnThis = poi.getOrdered();
		} else if (currentContext.getPerformanceOptions().getOptimizeStatementsOrder()) {
			BaseSqlBuilder[] pending = new BaseSqlBuilder[pendingStatements.size()];
			pendingStatements.keySet().toArray(pending);
			Arrays.sort(pending, PersistenceOrderer.opComparator);
			returnThis = Arrays.asList(pending);
		} else {
			returnThis = pendingStatements.keySet();
		}
		return returnThis;		
	}

	/**
	 * Execute all statements into the current connection.
	 */
	private final void flushPending() throws SQLException {
		// A closed manager refuses to flush and leaves the queue untouched.
		throwIfClosed();
		ArrayList batchSet = new ArrayList(pendingStatements.size());
		BaseSqlBuilder last = null;
		Iterator itr = orderedStatements().iterator();
		while (itr.hasNext()) {
			boolean fits = false;
			BaseSqlBuilder curr = (BaseSqlBuilder) itr.next();
			boolean currPristine = curr.isPristine();
			// A statement joins the current group only if it builds the same SQL as the previous
			// one and both are pristine; the first statement always starts a group. For A and B
			// with equal pristine SQL followed by C, A and B run as one group when C arrives and C
			// starts the next group.
			if (last == null || curr.buildStatement().equals(last.buildStatement()) && currPristine
					&& last.isPristine()) {
				// add to batch set if first statement or if both statements are pristine
				// and share the same SQL
				fits = true;
				batchSet.add(curr);
				// When the fitting statement is also the last one, control falls through so the
				// group runs inside the loop; curr is then set to null so nothing is left to
				// rerun.
				if (itr.hasNext()) {
					last = curr;
					continue;
				}
			}
			// if the current stmnt does not fit the batch or no more elements in the iterator
			// we execute the collected batch
			executeGroup(batchSet);
			batchSet.clear();
			if (!fits) {
				// if the current statement does not fit with the built batch then we set
				// is as first element of the next one.
				batchSet.add(curr);
			} else {
				curr = null;
			}
			last = curr;
		}

		// Runs the group started by a final statement that did not fit the previous one.
		if (!batchSet.isEmpty())
			executeGroup(batchSet);

		// Cleared only here because handleResults needs the handlers from this map; an exception
		// from any group leaves the whole queue in place.
		pendingStatements.clear();
	}

	private final void executeGroup(ArrayList batchSet) throws SQLException {
		// Single statements, and every group when the dictionary lacks batch updates, go through
		// executeIndividually.
		if (dictionary.supportsBatchUpdates() && batchSet.size() > 1) {
			executeAsBatch(batchSet);
		} else {
			executeIndividually(batchSet);
		}
	}

	/**
	 * JDOUserExceptions from a handler are collected instead of thrown so the remaining handlers
	 * still run; other exceptions propagate.
	 */
	private final void notifyListener(BaseSqlBuilder sql, EntryHandler updateListener, int res) {
		if (updateListener != null) {
			try {
				updateListener.handle(sql, res, currentContext);
			} catch (JDOUserException e) {
				this.exceptions.add(e);
			}
		}
	}

	/**
	 * Pairs update counts with statements by position and finds each handler in pendingStatements;
	 * a length mismatch is only logged, and the loop runs over the count array.
	 */
	private final void handleResults(ArrayList nonSelects, int[] res) {
		if (nonSelects.size() != res.length) {
			SQLSession.logger.warning("handleOnUpdate:: nonSelects.size()!=results.length");
		}
		for (int i = 0; i < res.length; i++) {
			BaseSqlBuilder sql = (BaseSqlBuilder) nonSelects.get(i);
			EntryHandler updateListener = (EntryHandler) this.pendingStatements.get(sql);
			notifyListener(sql, updateListener, res[i]);
		}
	}

	/**
	 * At FINER, logs the parameter description for anything except inserts and the value list for
	 * UpdateEntry instances, labelled INSERT or UPDATE.
	 */
	private final void logStatement(QueryBuilder pr) {
		if (!SQLSession.logger.isLoggable(Level.FINER))
			return;
		if (!(pr instanceof InsertSqlBuilder)) {
			SQLSession.logger.finer(new StringBuilder().append("Statement executing WHERE = {").append(pr.describeParams())
					.append("}").toString());
		}

		if (pr instanceof UpdateEntry) {
			final UpdateEntry update = ((UpdateEntry) pr);
			String verb = update instanceof InsertSqlBuilder ? "INSERT" : "UPDATE";
			SQLSession.logger.finer(new StringBuilder().append("Statement executing ").append(verb).append(" = {").append(
					update.toValuesString()).append("}").toString());
		}
	}

	/**
	 * Prepares once from the first entry's SQL and reuses that statement for every entry, which
	 * holds because flushPending groups more than one entry only when their SQL is equal. Counts
	 * reach the handlers only after every entry has executed, and the statement is closed in every
	 * case.
	 */
	private final void executeIndividually(ArrayList batchSet) throws SQLException {
		PreparedStatement stmnt = null;
		int[] results = new int[batchSet.size()];
		try {
			// Prepare, set parameters, execute update, and process results.
			for (int i = 0, c = batchSet.size(); i < c; i++) {
				BaseSqlBuilder sql = (BaseSqlBuilder) batchSet.get(i);
				if (stmnt == null) {
					stmnt = prepareLogged(sql.buildStatement());
				}

				sql.bindParameters(this.currentContext);
				if (SQLSession.logger.isLoggable(Level.INFO)) {
					SQLSession.logger.info(new StringBuilder().append("Executing statement ").append(
							sql.buildStatement().toString()).toString());
				}

				logStatement(sql);

				results[i] = stmnt.executeUpdate();
				SQLSession.logger.info("Statement executed");
			}
			handleResults(batchSet, results);
		} finally {
			if (stmnt != null)
				stmnt.close();
		}
	}

	/**
	 * Binds each entry on one statement prepared from the first entry's SQL and adds it to the
	 * batch, then executes once; a BatchUpdateException is passed with the group to
	 * SQLExcp.regular instead of reaching the handlers.
	 */
	private final void executeAsBatch(ArrayList batchSet) throws SQLException {
		PreparedStatement stmnt = null;
		int[] results = null;
		try {
			// Prepare, set parameters, add to batch, execute, and process results.
			for (int i = 0, c = batchSet.size(); i < c; i++) {
				BaseSqlBuilder sql = (BaseSqlBuilder) batchSet.get(i);
				if (stmnt == null) {
					stmnt = prepareLogged(sql.buildStatement());
					if (SQLSession.logger.isLoggable(Level.INFO)) {
						SQLSession.logger.info(new StringBuilder().append("Executing batch statement ").append(stmnt).toString());
					}
				}

				sql.bindParameters(this.currentContext);
				logStatement(sql);
				stmnt.addBatch();
			}
			try {
				results = stmnt.executeBatch();
				SQLSession.logger.info("Batch statement executed");
				handleResults(batchSet, results);
			} catch (BatchUpdateException bue) {
				SQLExcp.regular(bue, batchSet);
			}
		} finally {
			if (stmnt != null)
				stmnt.close();
		}
	}

	private final int scrollType(int selectType) {
		return dictionary.getStmtScrollType(selectType);
	}

	private final int concurrencyType(boolean forUpdate) {
		return dictionary.getStmtConcurencyType(forUpdate);
	}

	/**
	 * Only a positive fetch-manager timeout, in seconds under JDBC, is set; without a session or
	 * fetch manager, or with 0, the driver default stays.
	 */
	private final void applyQueryTimeout(Statement stmnt) throws SQLException {
		int timeOut = 0;
		if (currentContext != null) {
			JDBCFetchManager fetch = currentContext.getFetchManager();
			if (fetch != null)
				timeOut = fetch.getQueryTimeout();
		}
		if (timeOut > 0)
			stmnt.setQueryTimeout(timeOut);
	}

	/**
	 * For closeable providers, connections are requested until one passes
	 * ConnectionPool.pingConnection; other providers' connections are used as returned. The chosen
	 * connection is initialized and cached before being returned.
	 */
	final Connection getConnection() throws SQLException {
		if (connection != null) {
			return connection;
		}
		Connection result = null;
		if (connectionProvider.isCloseable()) {
			// Math.random() lies in [0,1), so the cast gives 0 to 12 and the try count 3 to 15;
			// for example 0.5 gives 3 + 6 = 9 tries.
			int numTries = 3 + ((int) (Math.random() * 13));
			Object[] savedConns = new Object[numTries];
			for (int i = 0; i < numTries && result == null; i++) {
				Connection newConn = connectionProvider.getConnection();
				if (ConnectionPool.pingConnection(newConn, dictionary, null)) {
					result = newConn;
				} else {
					savedConns[i] = newConn;
				}
			}
		} else {
			result = connectionProvider.getConnection();
		}

		initConnection(result);
		connection = result;
		return result;
	}

	private final void initConnection(Connection conn) throws SQLException {
		applyDictionaryInit(conn);
		if (applySessionSettings)
			applyTransactionSettings(conn);
	}

	protected final void applyTransactionSettings(Connection conn) throws SQLException {
		conn.setAutoCommit(autoCommit);
		conn.setTransactionIsolation(dictionary.getIsolationLevel());
	}

	protected final void applyDictionaryInit(Connection conn) throws SQLException {
		dictionary.initializeConnection(conn);
	}

	public final boolean hasPending() {
		return !pendingStatements.isEmpty();
	}

	/**
	 * Flushes queued statements before committing, so a statement that fails leaves the
	 * transaction uncommitted.
	 */
	public final void commit2() throws SQLException {
		flushPending();
		SQLSession.logger.info("Connection commiting...");
		Connection conn = getConnection();
		conn.commit();
		SQLSession.logger.info("Connection commited");
	}

	/**
	 * Discards queued statements and handler errors without executing them, then rolls back.
	 */
	public final void rollback2() throws SQLException {
		throwIfClosed();
		clearState();
		Connection conn = getConnection();
		conn.rollback();
		SQLSession.logger.info("Connection rolled back");
	}

	/**
	 * Only the first call acts; it marks the manager closed even when no connection was ever
	 * opened.
	 */
	public final void close2() throws SQLException {
		if (closedError != null)
			return;
		closedError = new ClosedException();
		if (connection != null) {
			connection.close();
			connection = null;
			SQLSession.logger.info("Connection close");
		}
	}

	/**
	 * Lets other code share this manager's connection; isCloseable returns false, so a
	 * SqlConnectionManager built on this provider takes the connection without the ping loop.
	 * SQLExceptions are handed to SQLExcp.regular.
	 */
	public final ConnectionProvider asConnectionProvider() {
		return new ConnectionProvider() {
			private final SqlConnectionManager manager = SqlConnectionManager.this;

			public final Connection getConnection() {
				Connection result = null;
				try {
					result = manager.getConnection();
				} catch (SQLException sql) {
					SQLExcp.regular(sql);
				}
				return result;
			}

			public final boolean isCloseable() {
				return false;
			}
		};
	}

	/**
	 * Switches the connection to the dictionary's metadata auto-commit setting, then runs
	 * executeDirect.
	 */
	public final boolean executeDirectAfterFlush(Buf sql) throws SQLException {
		Connection conn = getMetadataConnection();
		return executeDirect(sql);
	}

	/**
	 * Runs SQL without parameters and returns JDBC's execute flag, true when the first result is a
	 * result set.
	 */
	public final boolean executeDirect(Buf sql) throws SQLException {
		if (infoLogging) {
			SQLSession.logger.fine(new StringBuilder().append("Preparing direct statement ").append(sql.toString()).toString());
		}
		PreparedStatement stmnt = prepare(sql);
		if (infoLogging) {
			SQLSession.logger.info(new StringBuilder().append("Executing direct statement ").append(sql.toString()).toString());
		}
		boolean result = stmnt.execute();
		stmnt.close();
		if (infoLogging) {
			SQLSession.logger.info("Direct statement executed");
		}
		return result;
	}

	/**
	 * Reads index metadata with non-unique indexes included and approximate data allowed, groups
	 * column names by index name in first-seen order, then adds one index per name with the
	 * columns found in the table and reserves that name. Rows without an index name, such as JDBC
	 * table statistics rows, are skipped.
	 */
	public final void applyIndexInfo(Table table) throws SQLException {
		if (infoLogging) {
			SQLSession.logger.info(new StringBuilder().append("Applying index information to ").append(table.getName()).toString());
		}
		Connection conn = getMetadataConnection();
		DatabaseMetaData data = conn.getMetaData();

		ResultSet results = data.getIndexInfo(getCatalogName(), null, table.getName(), false, true);
		Map indexes = new LinkedHashMap();

		while (results.next()) {
			String indexName = results.getString("INDEX_NAME");
			if (indexName == null) {
				continue;
			}

			Set columns = (Set) indexes.get(indexName);
			if (columns == null) {
				columns = new HashSet();
				indexes.put(indexName, columns);
			}
			columns.add(results.getString("COLUMN_NAME"));
		}

		closeMetaDataResult(results);

		List cols = new ArrayList(4);
		for (Iterator i = indexes.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			String ixName = (String) entry.getKey();
			Set indexCols = (Set) entry.getValue();

			cols.clear();
			// Column order comes from a HashSet, so it need not follow the database's key order;
			// an index whose columns are all missing is still added with an empty array.
			for (Iterator ci = indexCols.iterator(); ci.hasNext();) {
				String colName = (String) ci.next();
				if (table.getColumn(colName) == null) {
					SQLSession.logger.info(new StringBuilder().append("Skipping Column ").append(colName).append(" for index ")
							.append(indexCols).append(" not found in table ").append(table.getName()).toString());
					continue;
				}

				cols.add(table.getColumn(colName));
			}

			table.reserveIndexName(ixName, table.addIndex((Column[]) cols.toArray(new Column[cols.size()])));
		}
	}

	private final void closeMetaDataResult(ResultSet results) throws SQLException {
		closeResultSet(results, dictionary.closeMetaDataStatement());
	}

	/**
	 * Marks every column listed by getPrimaryKeys, whose column 4 is COLUMN_NAME, as part of the
	 * primary key; names not in the table are logged and skipped.
	 */
	public final void applyPrimaryKeys(Table table) throws SQLException {
		if (infoLogging) {
			SQLSession.logger.info(new StringBuilder().append("Applying primary keys information to ").append(table.getName())
					.toString());
		}
		Connection conn = getMetadataConnection();
		DatabaseMetaData data = conn.getMetaData();
		ResultSet results = data.getPrimaryKeys(getCatalogName(), null, table.getName());

		while (results.next()) {
			String pkName = results.getString(4);
			Column col = table.getColumn(pkName);
			if (col == null) {
				SQLSession.logger.info(new StringBuilder().append("Skipping Column ").append(pkName).append(
						" for pk index; not found in table ").append(table.getName()).toString());
				continue;
			}
			col.setPrimaryKey(true);
		}

		closeMetaDataResult(results);
	}

	/**
	 * Each imported-key row is resolved through tables by primary-key table name and against this
	 * table's columns; rows with any missing piece are logged and skipped. Rows pointing at the
	 * same primary-key table merge into one ForeignKey, which keeps the rules, name and
	 * deferrability of the first row, and the merged keys are registered after the rows are
	 * closed.
	 */
	public final void applyForeignKeys(Table table, Map tables) throws SQLException {
		if (infoLogging) {
			SQLSession.logger.info(new StringBuilder().append("Applying foreign keys information to ").append(table.getName())
					.toString());
		}
		Connection conn = getMetadataConnection();
		DatabaseMetaData data = conn.getMetaData();

		SizedCloseableCollection c = iterate(data.getImportedKeys(getCatalogName(), null, table.getName()),
				new ForeignKeyDescriptorFactory());

		Map descriptors = new LinkedHashMap();
		for (Iterator i = c.iterator(); i.hasNext();) {
			FKDescriptor fkDescriptor = (FKDescriptor) i.next();
			Table pkTbl = (Table) tables.get(fkDescriptor.primaryKeyTable);
			if (pkTbl == null) {
				SQLSession.logger.warning(new StringBuilder().append("Table ").append(fkDescriptor.primaryKeyTable).append(
						" not found, cannot apply foreign keys to ").append(table.getName()).toString());
				continue;
			}
			Column pkCol = pkTbl.getColumn(fkDescriptor.primaryKeyColumn);
			if (pkCol == null) {
				SQLSession.logger.warning(new StringBuilder().append("Column ").append(fkDescriptor.primaryKeyColumn).append(
						" not found in  ").append(pkTbl.getName()).toString());
				continue;
			}
			Column fkCol = table.getColumn(fkDescriptor.foreignKeyColumn);
			if (fkCol == null) {
				SQLSession.logger.warning(new StringBuilder().append("Column ").append(fkDescriptor.foreignKeyColumn).append(
						" not found in  ").append(table.getName()).toString());
				continue;
			}
			ForeignKey key = (ForeignKey) descriptors.get(pkTbl);
			if (key == null) {
				key = new ForeignKey(new Column[] { fkCol }, new Column[] { pkCol });
				key.setUpdateRule(fkDescriptor.updateRule);
				key.setDeleteRule(fkDescriptor.deleteRule);
				key.setName(fkDescriptor.foreignKeyName);
				key.setDeferrable(fkDescriptor.deferrable);
			} else {
				key = key.extendWith(fkCol, pkCol);
			}

			// The stored key is replaced by whatever extendWith returned.
			descriptors.put(pkTbl, key);
		}

		c.close();

		for (Iterator i = descriptors.values().iterator(); i.hasNext();) {
			table.registerForeignKey((ForeignKey) i.next());
		}
	}

	/**
	 * Creates the table in the schema, then lets ColumnLoader add one column for each row of
	 * getColumns, where the column pattern % matches every column.
	 */
	public final Table loadColumns(String name, Schema schema) throws SQLException {
		if (infoLogging) {
			SQLSession.logger.info(new StringBuilder().append("Getting columns for table: ").append(name).toString());
		}
		Connection conn = getMetadataConnection();
		DatabaseMetaData metaData = conn.getMetaData();
		ResultSet rs = metaData.getColumns(getCatalogName(), null, name, "%");
		Table table = schema.createTable(name);
		iterate(rs, new ColumnLoader(schema, name, table)).close();
		return table;
	}

	/**
	 * Wraps a metadata result set in a fresh SQLSession bound to this manager, whose statement
	 * closing follows the dictionary's closeMetaDataStatement, and hands it to ResultSetFactory
	 * with the row factory.
	 */
	private final SizedCloseableCollection iterate(ResultSet rs, RowObjectFactory factory) throws SQLException {
		SQLSession session = new SQLSession(null, dictionary);
		session.setExecutor(this);
		session.setResultSetState(rs, dictionary.closeMetaDataStatement());
		return ResultSetFactory.query(session, -1, factory);
	}

	/**
	 * Tables and aliases, plus views when asked; no synonyms and no extra types.
	 */
	public final Set getTableNames(boolean includeViews, boolean tabToUpper) throws SQLException {
		return this.listTableNames(includeViews, false, tabToUpper, Collections.EMPTY_SET);
	}

	/**
	 * A null catalog tells JDBC metadata calls not to narrow the lookup by catalog.
	 */
	private final String getCatalogName() throws SQLException {
		String catalogName = null;
		if (dictionary.useCatalogForTableInfo()) {
			catalogName = getConnection().getCatalog();
		}
		return catalogName;
	}

	/**
	 * Puts the connection into the dictionary's auto-commit mode for metadata work, committing
	 * pending work first when auto-commit is being turned on; the previous mode is not restored.
	 */
	private final Connection getMetadataConnection() throws SQLException {
		Connection conn = getConnection();

		boolean autoCommit = dictionary.ddsAutoCommit();
		if (conn.getAutoCommit() != autoCommit) {
			if (autoCommit) {
				conn.commit();
			}
			conn.setAutoCommit(autoCommit);
		}
		return conn;
	}

	/**
	 * Determine whether a table, alias, synonym or view with the given name exists.
	 */
	public final boolean hasObject(String name, Set tableTypes) throws SQLException {
		if (name == null)
			throw new NullPointerException("Must specify object");

		// check for tables with lowercase name
		String lower = name;
		// On databases storing lower- or upper-case identifiers the name is looked up in that case
		// first. With tabToUpper true the set compares case-insensitively, so for "Orders" the
		// lookup of "orders" that returns ORDERS still matches.
		if (dictionary.getDBMetaData().storesLowerCaseIdentifiers) {
			lower = lower.toLowerCase();
			if (queryTableNames(lower, true, true, true, tableTypes).contains(name))
				return true;
		}

		if (dictionary.getDBMetaData().storesUpperCaseIdentifiers) {
			String upper = lower.toUpperCase();
			if (queryTableNames(upper, true, true, true, tableTypes).contains(name))
				return true;
		}

		// Finally the name exactly as given, which covers databases storing mixed case.
		return queryTableNames(name, true, true, true, tableTypes).contains(name);
	}

	/**
	 * Return the names of all existing tables.
	 * 
	 * @param tableTypes
	 *            additional table types to include
	 */
	public final Set listTableNames(boolean includeViews, boolean includeSys, boolean tabToUpper, Set tableTypes)
			throws SQLException {
		return queryTableNames(null, includeViews, includeSys, tabToUpper, tableTypes);
	}

	/**
	 * Asks getTables for the name pattern, where null means % for every name, and for TABLE and
	 * ALIAS plus SYNONYM, VIEW and any extra types as requested. The row factory turns excluded
	 * schemas, excluded names and unwanted types into an empty string, which is removed from the
	 * result.
	 */
	private final Set queryTableNames(String tableName, boolean includeViews, boolean includeSys, boolean tabToUpper,
			Set tableTypes) throws SQLException {
		if (tableName == null)
			tableName = "%";
		final Set allTypes = (tableTypes != null) ? tableTypes : Collections.EMPTY_SET;
		if (infoLogging) {
			if ("%".equals(tableName)) {
				SQLSession.logger.info("Getting all the tables from DB");
			} else {
				SQLSession.logger.info(new StringBuilder().append("Checking object: ").append(tableName).toString());
			}
		}
		Collection types = new ArrayList();
		types.add("TABLE");
		types.add("ALIAS");
		if (includeSys)
			types.add("SYNONYM");
		if (includeViews)
			types.add("VIEW");
		types.addAll(allTypes);
		Connection conn = getMetadataConnection();
		DatabaseMetaData metaData = conn.getMetaData();
		ResultSet tableResults = metaData.getTables(getCatalogName(), null, tableName, (String[]) types
				.toArray(new String[types.size()]));

		RowObjectFactory factory = new RowObjectFactory() {
			Set excludedSchemas = dictionary.getExcludedSchemas();
			Set excludedObjectNames = dictionary.getExcludedObjectNames();
			private final boolean includeSysSynonyms = includeSys;
			private final boolean includeViews2 = includeViews;
			private final Set tableTypes = allTypes;
			private final boolean upperCase = tabToUpper;

			public final Object createObject(ResultSet rs) {
				try {
					String currentSchema = rs.getString(2);
					if (excludedSchemas.contains(currentSchema))
						return "";

					String objName = rs.getString(3);
					if (excludedObjectNames.contains(objName))
						return "";

					String typeName = rs.getString(4);
					if ("TABLE".equals(typeName) || "ALIAS".equals(typeName)
							|| "SYNONYM".equals(typeName) && includeSysSynonyms || "VIEW".equals(typeName)
							&& includeViews2 || tableTypes.contains(typeName))
						return this.upperCase ? objName.toUpperCase() : objName;
				} catch (SQLException e) {
					if (SQLSession.logger.isLoggable(Level.WARNING))
						SQLSession.logger.warning(e.getMessage());
				}
				// A row that fails to read is logged and dropped like an excluded one.
				return "";
			}
		};

		SizedCloseableCollection c = iterate(tableResults, factory);
		Comparator comp = tabToUpper ? String.CASE_INSENSITIVE_ORDER : null;
		// With a null comparator the TreeSet uses natural String order, so names come back sorted;
		// with tabToUpper it ignores case.
		Set set = new TreeSet(comp);
		set.addAll(c);
		set.remove("");
		c.close();
		return set;
	}

	/**
	 * Reads the first column of the first row as a timestamp; an empty result raises an
	 * SQLException naming the query.
	 */
	public final Date queryDate(Buf query) throws SQLException {
		final PreparedStatement stmnt = prepare(query);
		ResultSet rs = stmnt.executeQuery();
		if (!rs.next()) {
			throw new SQLException(new StringBuilder()
					.append("[").append(query).append("] returned no results").toString());
		}
		long time = rs.getTimestamp(1).getTime();
		Date result = new Date(time);
		rs.close();
		stmnt.close();
		return result;
	}

	/**
	 * Runs the session's own select when req is null, otherwise req, and reads the count from the
	 * first row. No row gives 0 when useGroupByInSelectCount is set, since a grouped count over no
	 * groups returns no rows, and is otherwise fatal; the result set is closed either way.
	 */
	public final int executeCount(SQLSession sql, QueryRequest req) throws SQLException {
		int result;
		final ResultSet rs = (req == null) ? sql.executeSelect() : sql.executeQuery(req);
		try {
			if (rs.next()) {
				result = sql.getResultSetGetter().getInt(1);
			} else {
				if (dictionary.useGroupByInSelectCount()) {
					result = 0;
				} else {
					throw new JDOFatalDataStoreException("select count failed");
				}
			}
		} finally {
			sql.closeResultSet();
		}
		return result;
	}

	/**
	 * Copies one getImportedKeys row by standard index: 3 PKTABLE_NAME, 4 PKCOLUMN_NAME, 8
	 * FKCOLUMN_NAME, 10 and 11 the update and delete rules, 12 FK_NAME, 14 DEFERRABILITY.
	 */
	static class FKDescriptor {
		String primaryKeyTable;
		String primaryKeyColumn;
		String foreignKeyColumn;
		int updateRule;
		int deleteRule;
		String foreignKeyName;
		boolean deferrable;

		FKDescriptor(ResultSet results) throws SQLException {
			primaryKeyTable = results.getString(3);
			primaryKeyColumn = results.getString(4);
			foreignKeyColumn = results.getString(8);
			updateRule = mapRule(results.getShort(10));
			deleteRule = mapRule(results.getShort(11));
			// A failure here leaves the name null and deferrable false; if column 12 fails, column
			// 14 is not read.
			try {
				foreignKeyName = results.getString(12);
				deferrable = results.getShort(14) == DatabaseMetaData.importedKeyInitiallyDeferred;
			} catch (SQLException e) {
				// optional columns; not supported in all dbs
			}
		}

		/**
		 * Maps JDBC rule codes to the ints passed to setUpdateRule and setDeleteRule: NO ACTION
		 * and RESTRICT both give 0, CASCADE 1, SET NULL 2, SET DEFAULT 3, anything else -1.
		 */
		private static int mapRule(short jdbcRule) {
			switch (jdbcRule) {
			case DatabaseMetaData.importedKeyNoAction:
				return 0;
			case DatabaseMetaData.importedKeyCascade:
				return 1;
			case DatabaseMetaData.importedKeyRestrict:
				return 0;
			case DatabaseMetaData.importedKeySetNull:
				return 2;
			case DatabaseMetaData.importedKeySetDefault:
				return 3;
			default:
				return -1;
			}
		}
	}
}
