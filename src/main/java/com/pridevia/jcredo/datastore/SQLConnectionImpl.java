/*
 * Wraps one JDBC connection taken from a ConnectionProvider, with auto-commit switched off at
 * creation, and hands out statement, prepared-statement and callable-statement wrappers bound to
 * this object. Methods that would change transaction state or connection settings (commit,
 * rollback, savepoints, catalog, schema, isolation, holdability, read-only, type map, abort) throw
 * JDOUserException through raise(). Getters and object factories check the closed state and then
 * delegate to the driver. close() ends the life cycle: unless skipRollback was set, it rolls back
 * uncommitted work and closes the driver connection; otherwise the driver connection is left open
 * and not rolled back.
 */
package com.pridevia.jcredo.datastore;

import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.hara.CallableStatementWrapper;
import com.pridevia.jcredo.hara.PreparedStatementWrapper;
import com.pridevia.jcredo.hara.StatementWrapper;
import com.pridevia.jcredo.jdbcimpl.SQLConnection;
import com.pridevia.jcredo.logging.JcredoLogManager;
import com.pridevia.jcredo.sql.ConnectionProvider;
import com.pridevia.jcredo.util.OwnedCloseSupport;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jdo.JDOUserException;

/**
 * Abstract, so a concrete subclass must be created; it may override onCreate, and closing combines
 * the rollback logic below with OwnedCloseSupport's own close().
 */
public abstract class SQLConnectionImpl extends OwnedCloseSupport implements SQLConnection {
    /**
     * Every debug message in this class uses this level and is guarded by isLoggable, so the
     * StringBuffer message building is skipped entirely when FINE is off.
     */
    private static final Level fineLevel   = Level.FINE;
    /**
     * When true, close() skips the rollback and leaves the connection open, so uncommitted work on
     * the connection is not undone here.
     */
    final         boolean      skipRollback;
    /**
     * The driver connection, obtained once in the constructor and never replaced; every delegating
     * method below calls it directly.
     */
    final         Connection   connection;

    /**
     * The provider is asked for exactly one connection; if getConnection or onCreate throws, the
     * SQLException leaves the constructor and no wrapper is produced.
     */
    public SQLConnectionImpl(ConnectionProvider provider, boolean skipRollback) throws SQLException {
        this.connection = provider.getConnection();
        this.skipRollback = skipRollback;
        // Runs after both fields are assigned, so an override can use connection and skipRollback;
        // fields declared in a subclass are still at their defaults here because the subclass
        // constructor body has not run yet.
        onCreate();
    }

    protected void onCreate() throws SQLException {
        // Auto-commit stays off for the wrapper's whole life, since setAutoCommit and commit are
        // disabled below.
        connection.setAutoCommit(false);
    }

    public Statement createStatement() throws SQLException {
        if (logger.isLoggable(fineLevel)) logger.log(fineLevel, "Creating statement");
        // Callers always receive a wrapper built from the driver statement plus this connection,
        // never the raw driver statement.
        return new StatementWrapper(connection.createStatement(), this);
    }

    /**
     * Shared by every disabled method; it throws an unchecked JDOUserException rather than
     * SQLException, so callers that catch only SQLException will not catch it.
     */
    protected void raise() {
        throw new JDOUserException("method is disabled");
    }

    /**
     * Repeated calls do nothing once closed. Any rollback happens first, then super.close(), then
     * the physical close (skipped with skipRollback), so super.close() still runs against an open
     * connection.
     */
    public void close() {
        if (isClosedSelf()) return;
        if (!this.skipRollback) {
            try {
                // With auto-commit off since onCreate, this discards every change not yet
                // committed on the driver connection.
                connection.rollback();
                if (logger.isLoggable(fineLevel)) logger.log(fineLevel, "Connection rolled back.");
            }
            catch (SQLException ex) {
                // If SQLExcp.regular returns, closing continues; if it throws, super.close() and
                // the physical close below are not reached.
                SQLExcp.regular(ex);
            }
        }
        super.close();
        try {
            // the connection of a datastore transaction stays open for that transaction
            if (!this.skipRollback) connection.close();
        }
        catch (SQLException ex) {
            // Same handling as the rollback failure; the closing log message is written only when
            // this returns normally.
            SQLExcp.regular(ex);
        }

        if (logger.isLoggable(fineLevel)) logger.log(fineLevel, "Connection closed.");
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        if (logger.isLoggable(fineLevel)) {
            // Example: for sql "SELECT 1" the logged text is "Preparing Statement ( sql: SELECT 1
            // )".
            logger.log(fineLevel, new StringBuffer("Preparing Statement ( ").append(SQL_ARG).append(sql)
                                               .append(" )").toString());
        }
        // The driver prepares the SQL first; if it throws, no wrapper is created and its
        // SQLException propagates unchanged.
        return new PreparedStatementWrapper(connection.prepareStatement(sql), this);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        if (logger.isLoggable(fineLevel)) {
            logger.log(fineLevel, new StringBuffer("Preparing Call ( ").append(SQL_ARG).append(sql)
                                               .append(" )").toString());
        }
        // Callable statements get their own wrapper type rather than the prepared-statement
        // wrapper.
        return new CallableStatementWrapper(connection.prepareCall(sql), this);
    }

    /**
     * Returns the driver's native form of the given SQL.
     *
     * @throws SQLException if this connection is closed or the driver fails
     */
    public String nativeSQL(String src) throws SQLException {
        checkClosed();
        return connection.nativeSQL(src);
    }

    /**
     * Disabled.  Will throw <code>javax.jdo.JDOUserException</code>.
     */
    public void setAutoCommit(boolean commit) throws SQLException {
        raise();
    }

    /**
     * Retrieve whether this connection's <code>commit</code> method is called after execute.
     *
     * @throws SQLException on error or if the connection is in a closed state.
     */
    public boolean getAutoCommit() throws SQLException {
        checkClosed();
        return connection.getAutoCommit();
    }

    /**
     * Disabled.  Will throw <code>javax.jdo.JDOUserException</code>.
     */
    public void commit() throws SQLException {
        raise();
    }

    /**
     * Disabled.  Will throw <code>javax.jdo.JDOUserException</code>.
     */
    public void rollback() throws SQLException {
        raise();
    }

    /**
     * This method is disabled and will throw an <code>javax.jdo.JDOUserException</code>.
     */
    public DatabaseMetaData getMetaData() throws SQLException {
        raise();
        //to get rid of seemingly unreachable code
        return null;
    }

    /**
     * Disabled.  Will always throw <code>javax.jdo.JDOUserException</code>.
     */
    public void setReadOnly(boolean readOnly) throws SQLException {
        raise();
    }

    /**
     * Retrieve whether the underlying connection is in read-only mode.
     *
     * @throws SQLException on error or if the connection is in a closed state.
     */
    public boolean isReadOnly() throws SQLException {
        checkClosed();
        return connection.isReadOnly();
    }

    /**
     * Disabled. Will always throw <code>javax.jdo.JDOUserException</code>
     */
    public void setCatalog(String catalog) throws SQLException {
        raise();
    }

    /**
     * Retrieve name of the catalog this connection is in.
     *
     * @throws SQLException on error or if the connection is in a closed state.
     */
    public String getCatalog() throws SQLException {
        checkClosed();
        return connection.getCatalog();
    }

    /**
     * Disabled. Throws <code>javax.jdo.JDOUserException</code>.
     */
    public void setTransactionIsolation(int level) throws SQLException {
        raise();
    }

    /**
     * Get the transaction isolation level for this connection.
     *
     * @throws SQLException on error or if the connection is in a closed state.
     */
    public int getTransactionIsolation() throws SQLException {
        checkClosed();
        return connection.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException {
        checkClosed();
        return connection.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        // Disabled, unlike getWarnings above, so the driver's warning chain can be read but not
        // cleared through this wrapper.
        raise();
    }

    public Map getTypeMap() throws SQLException {
        checkClosed();
        Map map = connection.getTypeMap();
        // A null map from the driver is returned as null; otherwise callers get a read-only view,
        // so put on it throws UnsupportedOperationException instead of changing the driver's map,
        // consistent with setTypeMap being disabled.
        if (map != null) map = Collections.unmodifiableMap(map);
        return map;
    }

    public void setTypeMap(Map map) throws SQLException {
        raise();
    }

    /**
     * Property setters throw through raise() while the matching getters delegate after
     * checkClosed, so settings chosen when the connection was made cannot be changed through this
     * wrapper.
     */
    public void setHoldability(int holdability) throws SQLException {
        raise();
    }

    public int getHoldability() throws SQLException {
        checkClosed();
        return connection.getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException {
        // Both setSavepoint overloads, rollback(Savepoint) and releaseSavepoint all throw, so
        // partial rollback is not possible through this wrapper.
        raise();
        //to get rid of seemingly unreachable code
        return null;
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        raise();
        //to get rid of seemingly unreachable code
        return null;
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        raise();
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        raise();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws
            SQLException {
        if (logger.isLoggable(fineLevel)) {
            // Example: type 1003 and concurrency 1007 log as "Creating Statement ( resultSetType:
            // 1003 , resultSetConcurrency: 1007 )".
            logger.log(fineLevel, new StringBuffer("Creating Statement ( resultSetType: ").append(
                    resultSetType).append(RS_CONC_ARG).append(resultSetConcurrency).append(" )")
                                               .toString());
        }
        return new StatementWrapper(connection.createStatement(resultSetType, resultSetConcurrency), this);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws
            SQLException {
        if (logger.isLoggable(fineLevel)) {
            logger.log(fineLevel, new StringBuffer("Preparing Call ( ").append(SQL_ARG).append(sql).append(
                    RS_TYPE_ARG).append(resultSetType).append(RS_CONC_ARG).append(resultSetConcurrency).append(
                    " )").toString());
        }
        return new CallableStatementWrapper(connection.prepareCall(sql, resultSetType, resultSetConcurrency),
                                            this);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws
            SQLException {
        if (logger.isLoggable(fineLevel)) {
            logger.log(fineLevel, new StringBuffer("Creating Statement ( resultSetType: ").append(
                    resultSetType).append(RS_CONC_ARG).append(resultSetConcurrency).append(RS_HOLDABILITY_ARG).
                                               append(resultSetHoldability).append(" )").toString());
        }
        // Holdability passed to a statement overload reaches the driver unchanged; only
        // setHoldability on the connection itself is disabled.
        return new StatementWrapper(connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), this);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws
            SQLException {
        if (logger.isLoggable(fineLevel)) {
            logger.log(fineLevel, new StringBuffer("Preparing Call ( ").append(SQL_ARG).append(sql).append(
                    RS_TYPE_ARG).append(resultSetType).append(RS_CONC_ARG).append(resultSetConcurrency).append(
                    RS_HOLDABILITY_ARG).append(resultSetHoldability).append(" )").toString());
        }
        return new CallableStatementWrapper(connection.prepareCall(sql, resultSetType, resultSetConcurrency,
                                                     resultSetHoldability), this);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws
            SQLException {
        if (logger.isLoggable(fineLevel)) {
            logger.log(fineLevel, new StringBuffer("Preparing Statement ( ").append(SQL_ARG).append(sql).append(
                    RS_TYPE_ARG).append(resultSetType).append(RS_CONC_ARG).append(resultSetConcurrency).append(
                    RS_HOLDABILITY_ARG).append(resultSetHoldability).append(" )").toString());
        }
        return new PreparedStatementWrapper(connection.prepareStatement(sql, resultSetType, resultSetConcurrency,
                                                          resultSetHoldability), this);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws
            SQLException {
        if (logger.isLoggable(fineLevel)) {
            logger.log(fineLevel, new StringBuffer("Preparing Statement ( ").append(SQL_ARG).append(sql).append(
                    RS_TYPE_ARG).append(resultSetType).append(RS_CONC_ARG).append(resultSetConcurrency).append(
                    " )").toString());
        }
        return new PreparedStatementWrapper(connection.prepareStatement(sql, resultSetType, resultSetConcurrency), this);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        if (logger.isLoggable(fineLevel)) {
            logger.log(fineLevel, new StringBuffer("Preparing Statement ( ").append(SQL_ARG).append(sql).append(
                    AUTO_KEYS_ARG).append(autoGeneratedKeys).append(" )").toString());
        }
        return new PreparedStatementWrapper(connection.prepareStatement(sql, autoGeneratedKeys), this);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        if (logger.isLoggable(fineLevel)) {
            logger.log(fineLevel, new StringBuffer("Preparing Statement ( ").append(SQL_ARG).append(sql).append(
                    COLUMN_INDICES_ARG).append(columnIndexes).append(" )").toString());
        }
        // The indexes only tell the driver which generated-key columns to return; they are passed
        // as given.
        return new PreparedStatementWrapper(connection.prepareStatement(sql, columnIndexes), this);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        if (logger.isLoggable(fineLevel)) {
            logger.log(fineLevel, new StringBuffer("Preparing Statement ( ").append(SQL_ARG).append(sql).append(
                    COLUMN_NAMES_ARG).append(columnNames).append(" )").toString());
        }
        return new PreparedStatementWrapper(connection.prepareStatement(sql, columnNames), this);
    }

    public Clob createClob() throws SQLException {
        // The LOB and structured-type factories check the closed state first, then return the
        // driver's own objects, which are not wrapped, unlike statements.
        checkClosed();
        return connection.createClob();
    }

    public Blob createBlob() throws SQLException {
        checkClosed();
        return connection.createBlob();
    }

    public NClob createNClob() throws SQLException {
        checkClosed();
        return connection.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException {
        checkClosed();
        return connection.createSQLXML();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        checkClosed();
        return connection.createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        checkClosed();
        return connection.createStruct(typeName, attributes);
    }

    public boolean isValid(int timeout) throws SQLException {
        // Short-circuits: once this wrapper reports closed the driver is not asked and false is
        // returned, even when skipRollback left the driver connection open.
        return !isClosed() && connection.isValid(timeout);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        connection.setClientInfo(name, value);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        connection.setClientInfo(properties);
    }

    public String getClientInfo(String name) throws SQLException {
        checkClosed();
        return connection.getClientInfo(name);
    }

    public Properties getClientInfo() throws SQLException {
        checkClosed();
        return connection.getClientInfo();
    }

    /**
     * Disabled like setCatalog.
     */
    public void setSchema(String schema) throws SQLException {
        raise();
    }

    public String getSchema() throws SQLException {
        checkClosed();
        return connection.getSchema();
    }

    /**
     * Disabled. The connection is ended through close() only.
     */
    public void abort(Executor executor) throws SQLException {
        raise();
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        // Among setters, only the network timeout and the two client-info methods reach the
        // driver; every other setter is disabled.
        checkClosed();
        connection.setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException {
        checkClosed();
        return connection.getNetworkTimeout();
    }

    public Object unwrap(Class iface) throws SQLException {
        // Returns this wrapper whenever it already implements iface, so the driver is consulted
        // only for other interfaces, and per JDBC the driver throws SQLException if it cannot
        // supply one.
        return iface.isInstance(this) ? this : connection.unwrap(iface);
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        // Mirrors the two cases of unwrap, so a true answer here matches an unwrap call that
        // returns an object.
        return iface.isInstance(this) || connection.isWrapperFor(iface);
    }

    /**
     * Fragments placed between values in the FINE messages above; their leading commas and spaces
     * differ from one another.
     */
    static final String RS_TYPE_ARG = ", resultSetType: ";
    static final String SQL_ARG = "sql: ";
    static final String RS_CONC_ARG = " , resultSetConcurrency: ";
    static final String RS_HOLDABILITY_ARG = " , resultSetHoldaility: ";
    static final String AUTO_KEYS_ARG = ", autoGenerateKeys: ";
    static final String COLUMN_NAMES_ARG = ", columnNames: ";
    static final String COLUMN_INDICES_ARG = ", columnIndexes: ";

    /**
     * Static initializers run in textual order, so loggerClass, declared below, is still null
     * here; the class is looked up by name, stored in loggerClass, and used to obtain the logger.
     */
    protected static final Logger logger = JcredoLogManager.getLogger(SQLConnectionImpl.loggerClass == null
            ? (SQLConnectionImpl.loggerClass = classForName("com.pridevia.jcredo.datastore.SQLConnectionImpl"))
            : SQLConnectionImpl.loggerClass);

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so it can be
     * called from the static initializer above, which cannot throw checked exceptions.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Has no initializer, so reaching this declaration does not overwrite the value assigned while
     * logger was being initialized.
     */
    static Class loggerClass;
}
