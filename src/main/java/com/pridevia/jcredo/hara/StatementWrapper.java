/*
 * Wraps a driver Statement for the SQLConnectionImpl that created it, logging SQL and setting
 * changes at FINE and handing out ResultSetWrapper objects instead of the driver's result sets.
 * Closing first updates OwnedCloseSupport, with the connection as owner, and then closes the
 * driver statement. Calls that need neither wrapping nor logging are forwarded unchanged.
 */
package com.pridevia.jcredo.hara;

import com.pridevia.jcredo.core.CloseSupport;
import com.pridevia.jcredo.datastore.SQLConnectionImpl;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.logging.JcredoLogManager;
import com.pridevia.jcredo.util.OwnedCloseSupport;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StatementWrapper extends OwnedCloseSupport implements Statement {

	/**
	 * The driver statement that every call ends at.
	 */
	private Statement statement;

	/**
	 * The close-support owner, and also the Connection that getConnection reports.
	 */
	protected final SQLConnectionImpl connectionImpl;

	/**
	 * Level for all SQL and setting messages; the isLoggable guards keep message strings from
	 * being built when FINE is off.
	 */
	private static final Level logLevel = Level.FINE;

	protected static final Logger logger =
				JcredoLogManager.getLogger(StatementWrapper.class);

	/**
	 * Constructor for StatementWrapper.
	 */
	public StatementWrapper(final Statement statement, final SQLConnectionImpl connectionImpl) {
		super();
		this.statement = statement;
		this.connectionImpl = connectionImpl;
		// Runs after connectionImpl is assigned, which getCloseSupportOwner returns.
		checkClosed();
	}

	protected final CloseSupport getCloseSupportOwner() {
		return this.connectionImpl;
	}

	public final ResultSet executeQuery(String query) throws SQLException {
		if (logger.isLoggable(logLevel)) logger.log(logLevel, "Executing query " + query);
		// Result sets get this wrapper as their statement.
		return new ResultSetWrapper(this.statement.executeQuery(query), this);
	}

	public final int executeUpdate(String query) throws SQLException {
		if (logger.isLoggable(logLevel)) logger.log(logLevel, "Executing statement " + query);
		// Update counts pass through unwrapped.
		return this.statement.executeUpdate(query);
	}

	public final void close() {
		// Close support is updated first; a driver error on close is handed to SQLExcp.regular,
		// since this close declares no SQLException.
		super.close();
		try {
			this.statement.close();
		} catch (SQLException ex) {
			SQLExcp.regular(ex);
		}
		if (logger.isLoggable(logLevel)) logger.log(logLevel, "Statement closed");
	}

	public final int getMaxFieldSize() throws SQLException {
		return this.statement.getMaxFieldSize();
	}

	public final void setMaxFieldSize(int max) throws SQLException {
		if (logger.isLoggable(logLevel)) logger.log(logLevel, "Setting max field size to " + max);
		this.statement.setMaxFieldSize(max);
	}

	public final int getMaxRows() throws SQLException {
		return this.statement.getMaxRows();
	}

	public final void setMaxRows(int max) throws SQLException {
		if (logger.isLoggable(logLevel)) logger.log(logLevel, "Setting max rows to " + max);
		this.statement.setMaxRows(max);
	}

	public final void setEscapeProcessing(boolean enable) throws SQLException {
		if (logger.isLoggable(logLevel)) logger.log(logLevel, "Setting escape processing to " + enable);
		this.statement.setEscapeProcessing(enable);
	}

	public final int getQueryTimeout() throws SQLException {
		return this.statement.getQueryTimeout();
	}

	public final void setQueryTimeout(int seconds) throws SQLException {
		if (logger.isLoggable(logLevel)) {
			logger.log(logLevel, "Setting query timeout to " + seconds + "seconds");
		}
		this.statement.setQueryTimeout(seconds);
	}

	public final void cancel() throws SQLException {
		this.statement.cancel();
	}

	public final SQLWarning getWarnings() throws SQLException {
		return this.statement.getWarnings();
	}

	public final void clearWarnings() throws SQLException {
		if (logger.isLoggable(logLevel)) logger.log(logLevel, "Clearing warnings");
		this.statement.clearWarnings();
	}

	public final void setCursorName(String name) throws SQLException {
		if (logger.isLoggable(logLevel)) logger.log(logLevel, "Setting cursor name to " + name);
		this.statement.setCursorName(name);
	}

	public final boolean execute(String sql) throws SQLException {
		if (logger.isLoggable(logLevel)) logger.log(logLevel, "Executing statement " + sql);
		return this.statement.execute(sql);
	}

	public final ResultSet getResultSet() throws SQLException {
		final ResultSet resultSet = this.statement.getResultSet();
		// A null driver result set, meaning there is no result or only an update count, stays null
		// instead of being wrapped.
		return resultSet == null ? null : new ResultSetWrapper(resultSet, this);
	}

	public final int getUpdateCount() throws SQLException {
		return this.statement.getUpdateCount();
	}

	public final boolean getMoreResults() throws SQLException {
		return this.statement.getMoreResults();
	}

	public final void setFetchDirection(int direction) throws SQLException {
		if (logger.isLoggable(logLevel)) logger.log(logLevel, "Setting fetch direction to " + direction);
		this.statement.setFetchDirection(direction);
	}

	public final int getFetchDirection() throws SQLException {
		return this.statement.getFetchDirection();
	}

	public final void setFetchSize(int rows) throws SQLException {
		if (logger.isLoggable(logLevel)) logger.log(logLevel, "Setting fetch size to " + rows);
		this.statement.setFetchSize(rows);
	}

	public final int getFetchSize() throws SQLException {
		return this.statement.getFetchSize();
	}

	public final int getResultSetConcurrency() throws SQLException {
		return this.statement.getResultSetConcurrency();
	}

	public final int getResultSetType() throws SQLException {
		return this.statement.getResultSetType();
	}

	public final void addBatch(String sql) throws SQLException {
		if (logger.isLoggable(logLevel)) logger.log(logLevel, "Adding batch " + sql);
		this.statement.addBatch(sql);
	}

	public final void clearBatch() throws SQLException {
		if (logger.isLoggable(logLevel)) logger.log(logLevel, "Clearing batch");
		this.statement.clearBatch();
	}

	/**
	 * Runs the statements added through addBatch, or for PreparedStatementWrapper its batched
	 * parameter sets; the update counts come back unchanged.
	 */
	public final int[] executeBatch() throws SQLException {
		if (logger.isLoggable(logLevel)) logger.log(logLevel, "Executing batch");
		return this.statement.executeBatch();
	}

	/**
	 * @see java.sql.Statement#getConnection()
	 */
	public final Connection getConnection() throws SQLException {
		// Reports the owning SQLConnectionImpl, not the driver's connection, so callers stay on
		// the wrapped layer.
		return this.connectionImpl;
	}

	/**
	 * @see java.sql.Statement#getMoreResults(int)
	 */
	public final boolean getMoreResults(int current) throws SQLException {
		return this.statement.getMoreResults(current);
	}

	/**
	 * @see java.sql.Statement#getGeneratedKeys()
	 */
	public final ResultSet getGeneratedKeys() throws SQLException {
		// Wrapped without a null check, unlike getResultSet.
		return new ResultSetWrapper(this.statement.getGeneratedKeys(), this);
	}

	/**
	 * @see java.sql.Statement#executeUpdate(java.lang.String, int)
	 */
	public final int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
		if (logger.isLoggable(logLevel)) {
			logger.log(logLevel, "Executing statement " + sql + " , autoGeneratedKeys: " + autoGeneratedKeys);
		}
		return this.statement.executeUpdate(sql, autoGeneratedKeys);
	}

	/**
	 * @see java.sql.Statement#executeUpdate(java.lang.String, int[])
	 */
	public final int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		if (logger.isLoggable(logLevel)) {
			// Arrays appear in the log by their default toString, not by their elements.
			logger.log(logLevel, "Executing statement " + sql + " , columnIndexes: " + columnIndexes);
		}
		return this.statement.executeUpdate(sql, columnIndexes);
	}

	/**
	 * @see java.sql.Statement#executeUpdate(java.lang.String, java.lang.String[])
	 */
	public final int executeUpdate(String sql, String[] columnNames) throws SQLException {
		if (logger.isLoggable(logLevel)) {
			logger.log(logLevel, "Executing statement " + sql + " , columnNames: " + columnNames);
		}
		return this.statement.executeUpdate(sql, columnNames);
	}

	/**
	 * @see java.sql.Statement#execute(java.lang.String, int)
	 */
	public final boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
		if (logger.isLoggable(logLevel)) {
			logger.log(logLevel, "Executing statement " + sql + " , autoGeneratedKeys: " + autoGeneratedKeys);
		}
		return this.statement.execute(sql, autoGeneratedKeys);
	}

	/**
	 * @see java.sql.Statement#execute(java.lang.String, int[])
	 */
	public final boolean execute(String sql, int[] columnIndexes) throws SQLException {
		if (logger.isLoggable(logLevel)) {
			logger.log(logLevel, "Executing statement " + sql + " , columnIndexes: " + columnIndexes);
		}
		return this.statement.execute(sql, columnIndexes);
	}

	/**
	 * @see java.sql.Statement#execute(java.lang.String, java.lang.String[])
	 */
	public final boolean execute(String sql, String[] columnNames) throws SQLException {
		if (logger.isLoggable(logLevel)) {
			logger.log(logLevel, "Executing statement " + sql + " , columnNames: " + columnNames);
		}
		return this.statement.execute(sql, columnNames);
	}

	/**
	 * @see java.sql.Statement#getResultSetHoldability()
	 */
	public final int getResultSetHoldability() throws SQLException {
		return this.statement.getResultSetHoldability();
	}

	/**
	 * @see java.sql.Statement#closeOnCompletion()
	 */
	public final void closeOnCompletion() throws SQLException {
		// Acts on the driver statement only; this wrapper's own close support is not involved.
		this.statement.closeOnCompletion();
	}

	/**
	 * @see java.sql.Statement#isCloseOnCompletion()
	 */
	public final boolean isCloseOnCompletion() throws SQLException {
		return this.statement.isCloseOnCompletion();
	}

	/**
	 * @see java.sql.Statement#isPoolable()
	 */
	public final boolean isPoolable() throws SQLException {
		return this.statement.isPoolable();
	}

	/**
	 * @see java.sql.Statement#setPoolable(boolean)
	 */
	public final void setPoolable(boolean poolable) throws SQLException {
		this.statement.setPoolable(poolable);
	}

	/**
	 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
	 */
	public final boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Wrapper checks go to the driver statement, so they describe it rather than this wrapper.
		return this.statement.isWrapperFor(iface);
	}

	/**
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
	public final <T> T unwrap(Class<T> iface) throws SQLException {
		return this.statement.unwrap(iface);
	}

}
