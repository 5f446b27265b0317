/*
 * Wraps a driver PreparedStatement so that most JDBC calls are forwarded to it, with any failure
 * passed through one of two conversions before it is rethrown as the method's SQLException. The
 * first conversion is the inherited toSqlException. The second is an inline form that keeps a
 * driver SQLException as it is and rebuilds any other exception. Result sets from executeQuery,
 * getResultSet and getGeneratedKeys come back as WrappedResultSet objects bound to this statement;
 * all other return values are passed on exactly as the driver gives them. A normal close clears
 * the parameters and any pending batch, then hands the wrapper back to the ConnectionWrapper. A
 * failed clear or a finalize instead hands the raw driver statement to the connection's
 * trackStatement.
 */
package com.pridevia.jcredo.hara;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.logging.Level;

/**
 * A tracked Prepared Statement
 */
public class TrackedPreparedStatement extends SqlExceptionSupport implements PreparedStatement {

    /**
     * Driver statement that every forwarding method calls. It is non-null from construction until
     * releaseStatement sets it to null. After that, close returns at once and getConnection still
     * works, because neither needs the delegate.
     */
    private PreparedStatement ps = null;

    /**
     * Connection wrapper that takes the statement back: releaseStatement(this) on a normal close,
     * trackStatement(ps) on a forced release. It is also what getConnection returns, so callers
     * see the wrapper rather than the driver's connection.
     */
    private final ConnectionWrapper conn;

    /** set while a batch is pending, so that clearBatch only reaches the driver when needed */
    private boolean batchPending = false;

    /**
     * Stored exactly as passed in and never read by this class. It is package-visible, so other
     * classes in the package can read it; the constructor does not check it for null.
     */
    final Object key;

    /**
     * Set to true by finalize just before the statement is handed off through releaseStatement.
     */
    private boolean finalized;

    /**
     * Only a null driver statement is rejected; key and conn are stored without checks. A
     * construction that throws here can still leave an object the finalizer reaches. Because ps is
     * null in that object, releaseStatement finds nothing to hand off and does not touch the null
     * conn.
     */
    public TrackedPreparedStatement(PreparedStatement ps, Object key, ConnectionWrapper conn) {
        this.ps = ps;
        if (ps == null)
            throw new NullPointerException();
        this.key = key;
        this.conn = conn;
    }

    /**
     * Backstop for a wrapper dropped without close. The driver statement goes straight to
     * conn.trackStatement, skipping the clearParameters and clearBatch steps that close performs.
     * The method is final, so a subclass cannot remove this hand-off.
     */
    protected final void finalize() throws Throwable {
        finalized = true;
        releaseStatement();
    }

    /**
     * Hands the driver statement to the connection for discard at most once. The field is nulled
     * before trackStatement runs, so a later close or finalize finds null and returns. Any other
     * call on this wrapper after that gets a NullPointerException from the null delegate, which
     * each catch block rethrows through its own conversion.
     */
    private final void releaseStatement() {
        // Reads the field once, so the null check and the hand-off use the same reference even if
        // close and finalize both reach this method.
        PreparedStatement ps = this.ps;
        if (ps != null) {
            this.ps = null;
            conn.trackStatement(ps);
        }
    }

    /**
     * Each call wraps the driver's result set in a new WrappedResultSet given this statement. A
     * driver failure, including the NullPointerException after release, goes through
     * toSqlException.
     */
    public final ResultSet executeQuery() throws SQLException {
        try {
            return new WrappedResultSet(ps.executeQuery(), this);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * The initial 0 is never returned on failure: a failing driver call always ends in a throw, so
     * the value returned is always the driver's update count.
     */
    public final int executeUpdate() throws SQLException {
        int result = 0;
        try {
            result = ps.executeUpdate();
        } catch (Exception e) {
            throw toSqlException(e);
        }
        return result;
    }

    /**
     * Like the other parameter setters below, this forwards the index and value unchanged.
     * Checking the index range and converting the type are left entirely to the driver.
     */
    public final void setNull(int paramIndex, int sqlType) throws SQLException {
        try {
            ps.setNull(paramIndex, sqlType);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setBoolean(int paramIndex, boolean x) throws SQLException {
        try {
            ps.setBoolean(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * Forwarded as is; widening or checking the byte against the column type happens in the
     * driver, not here.
     */
    public final void setByte(int paramIndex, byte x) throws SQLException {
        try {
            ps.setByte(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setShort(int paramIndex, short x) throws SQLException {
        try {
            ps.setShort(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setInt(int paramIndex, int x) throws SQLException {
        try {
            ps.setInt(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * Non-SQL failures become a new SQLException whose reason is the original exception's toString
     * and whose SQLState is the text "Unexpected exception"; the original is not attached as the
     * cause. An SQLException from the driver passes through unchanged. Every method using this
     * inline form behaves the same way, unlike the methods that call toSqlException.
     */
    public final void setLong(int paramIndex, long x) throws SQLException {
        try {
            ps.setLong(paramIndex, x);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    public final void setFloat(int paramIndex, float x) throws SQLException {
        try {
            ps.setFloat(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setDouble(int paramIndex, double x) throws SQLException {
        try {
            ps.setDouble(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * A null BigDecimal is forwarded as null. Whether that binds SQL NULL or fails is up to the
     * driver.
     */
    public final void setBigDecimal(int paramIndex, BigDecimal x) throws SQLException {
        try {
            ps.setBigDecimal(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * The string goes to the driver untouched, with no trimming or length check. An empty string
     * stays empty.
     */
    public final void setString(int paramIndex, String x) throws SQLException {
        try {
            ps.setString(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * The same array reference goes to the driver with no copy made by this wrapper. Changing the
     * array before execute may therefore matter, depending on the driver.
     */
    public final void setBytes(int paramIndex, byte x[]) throws SQLException {
        try {
            ps.setBytes(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * Uses the plain form without a Calendar; the three-argument overload below passes the
     * caller's Calendar through.
     */
    public final void setDate(int paramIndex, Date x) throws SQLException {
        try {
            ps.setDate(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setTime(int paramIndex, Time x) throws SQLException {
        try {
            ps.setTime(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setTimestamp(int paramIndex, Timestamp x) throws SQLException {
        try {
            ps.setTimestamp(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * The int-length overload uses the inline conversion, while the long-length and no-length
     * overloads further down use toSqlException. Callers catching these see different SQLState
     * values depending on which overload failed.
     */
    public final void setAsciiStream(int paramIndex, InputStream x, int length) throws SQLException {
        try {
            ps.setAsciiStream(paramIndex, x, length);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * Forwarded with the int length unchanged; failures go through toSqlException, unlike the
     * int-length setAsciiStream above.
     */
    public final void setUnicodeStream(int paramIndex, InputStream x, int length) throws SQLException {
        try {
            ps.setUnicodeStream(paramIndex, x, length);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * Same routing as setUnicodeStream. The long-length and no-length binary overloads below also
     * use toSqlException.
     */
    public final void setBinaryStream(int paramIndex, InputStream x, int length) throws SQLException {
        try {
            ps.setBinaryStream(paramIndex, x, length);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * A NullPointerException from a driver whose class name starts with "oracle" is wrapped with
     * an extra explanatory message. Any other non-SQL exception is wrapped with a null message
     * argument. The wrapped result still goes through toSqlException, like the other failures in
     * this class.
     */
    public final void clearParameters() throws SQLException {
        try {
            // Also runs as the first step of close. A failure here during close makes close
            // force-release the driver statement.
            ps.clearParameters();
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                String m = null;
                // The ps check matters because this catch is also reached after release, when the
                // null delegate itself threw. In that case no driver class name is available, so
                // the message stays null.
                if (ps != null && e instanceof NullPointerException
                        && ps.getClass().getName().startsWith("oracle")) {
                    m = "a bug in oracle driver prevents clearParams to be executed!\r\n Original message:";
                }
                e = SqlExceptionSupport.wrapException(e, m);
            }
            throw toSqlException(e);
        }

    }

    /**
     * The scale argument goes straight to the driver. This overload uses toSqlException, while the
     * two shorter setObject overloads use the inline conversion.
     */
    public final void setObject(int paramIndex, Object x, int targetSqlType, int scale)
            throws SQLException {
        try {
            ps.setObject(paramIndex, x, targetSqlType, scale);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * Inline conversion: a non-SQL failure becomes an SQLException whose SQLState is the text
     * "Unexpected exception", with no cause attached.
     */
    public final void setObject(int paramIndex, Object x, int targetSqlType) throws SQLException {
        try {
            ps.setObject(paramIndex, x, targetSqlType);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * The driver infers the SQL type from the object. A type it cannot map usually surfaces as its
     * own SQLException, which passes through unchanged.
     */
    public final void setObject(int paramIndex, Object x) throws SQLException {
        try {
            ps.setObject(paramIndex, x);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * result is only read after a successful call, so the false default is never returned on
     * failure. A true result is meant to be fetched through getResultSet, which adds the wrapping.
     */
    public final boolean execute() throws SQLException {
        boolean result = false;
        try {
            result = ps.execute();
        } catch (Exception e) {
            throw toSqlException(e);
        }
        return result;
    }

    /**
     * The flag is set only after the driver accepts the row. A failing addBatch leaves
     * batchPending as it was, so close does not call clearBatch for a batch that was never
     * started.
     */
    public final void addBatch() throws SQLException {
        try {
            ps.addBatch();
            batchPending = true;
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * Forwarded with the int length; the long-length and no-length overloads further down behave
     * the same way.
     */
    public final void setCharacterStream(int paramIndex, Reader reader, int length) throws SQLException {
        try {
            ps.setCharacterStream(paramIndex, reader, length);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * This setter and the three after it use the index name i but forward it exactly like
     * paramIndex.
     */
    public final void setRef(int i, Ref x) throws SQLException {
        try {
            ps.setRef(i, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setBlob(int i, Blob x) throws SQLException {
        try {
            ps.setBlob(i, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setClob(int i, Clob x) throws SQLException {
        try {
            ps.setClob(i, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setArray(int i, Array x) throws SQLException {
        try {
            ps.setArray(i, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * Returns the driver's metadata object directly, not wrapped.
     */
    public final ResultSetMetaData getMetaData() throws SQLException {
        try {
            return ps.getMetaData();
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * The Calendar is forwarded unchanged; a null Calendar is handled by the driver.
     */
    public final void setDate(int paramIndex, Date x, Calendar cal) throws SQLException {
        try {
            ps.setDate(paramIndex, x, cal);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setTime(int paramIndex, Time x, Calendar cal) throws SQLException {
        try {
            ps.setTime(paramIndex, x, cal);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setTimestamp(int paramIndex, Timestamp x, Calendar cal) throws SQLException {
        try {
            ps.setTimestamp(paramIndex, x, cal);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * The typeName form forwards all three arguments, for drivers that need a user-defined type
     * name to bind NULL.
     */
    public final void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
        try {
            ps.setNull(paramIndex, sqlType, typeName);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * The URL is forwarded as the caller gave it.
     */
    public final void setURL(int paramIndex, URL x) throws SQLException {
        try {
            ps.setURL(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * Returned unwrapped, like getMetaData, but failures use the inline conversion rather than
     * toSqlException.
     */
    public final ParameterMetaData getParameterMetaData() throws SQLException {
        try {
            return ps.getParameterMetaData();
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * The SQL-string form of Statement is forwarded to the driver even on a prepared statement.
     * Its result set is wrapped the same way as executeQuery, but failures use the inline
     * conversion.
     */
    public final ResultSet executeQuery(String sql) throws SQLException {
        try {
            return new WrappedResultSet(ps.executeQuery(sql), this);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * Forwards the SQL string; the count comes straight from the driver.
     */
    public final int executeUpdate(String sql) throws SQLException {
        try {
            return ps.executeUpdate(sql);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * A null delegate means the statement was already force-released or finalized, so close does
     * nothing. The normal path does not null ps, so a second close on a returned statement clears
     * again and calls con.releaseStatement again.
     */
    public final void close() throws SQLException {
        PreparedStatement delegate = ps;
        ConnectionWrapper con = conn;
        if (delegate == null) {
            return;
        }

        try {
            // Runs against this.ps, so the parameters are cleared before the wrapper goes back to
            // the connection. If that step fails, the wrapper is not handed back through
            // releaseStatement.
            clearParameters();
            // Reaches the driver only when a batch was added and not yet cleared. A brand-new
            // statement closed at once makes no driver clearBatch call.
            clearBatch();
            // Reached only if both clears succeeded. An SQLException from this call also leads to
            // the forced release below; a RuntimeException from it is not caught.
            con.releaseStatement(this);
        } catch (SQLException e) {
            // The exception is logged through the inherited logger and not rethrown, so close
            // completes normally for the caller even when clearing failed.
            logger.log(Level.WARNING, "Prepared statement killed not 'cleared'", e);
            // Nulls ps and passes the driver statement to conn.trackStatement, so any later close
            // or finalize returns without doing anything.
            releaseStatement();
        }

    }

    /**
     * This statement-level getter and setter, and the ones after it up to getResultSetConcurrency,
     * all use the inline conversion.
     */
    public final int getMaxFieldSize() throws SQLException {
        try {
            return ps.getMaxFieldSize();
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    public final void setMaxFieldSize(int max) throws SQLException {
        try {
            ps.setMaxFieldSize(max);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    public final int getMaxRows() throws SQLException {
        try {
            return ps.getMaxRows();
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * The limit is applied by the driver; the wrapper does not record it, so it is lost if the
     * driver statement is replaced.
     */
    public final void setMaxRows(int max) throws SQLException {
        try {
            ps.setMaxRows(max);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    public final void setEscapeProcessing(boolean enable) throws SQLException {
        try {
            ps.setEscapeProcessing(enable);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    public final int getQueryTimeout() throws SQLException {
        try {
            return ps.getQueryTimeout();
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * Seconds are forwarded unchanged; the meaning of zero or a negative value is the driver's.
     */
    public final void setQueryTimeout(int seconds) throws SQLException {
        try {
            ps.setQueryTimeout(seconds);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * Forwarded directly; the wrapper holds no lock around ps while doing so.
     */
    public final void cancel() throws SQLException {
        try {
            ps.cancel();
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * The driver's warning chain is returned as is, and clearWarnings below clears it on the
     * driver statement.
     */
    public final SQLWarning getWarnings() throws SQLException {
        try {
            return ps.getWarnings();
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    public final void clearWarnings() throws SQLException {
        try {
            ps.clearWarnings();
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    public final void setCursorName(String name) throws SQLException {
        try {
            ps.setCursorName(name);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * SQL-string execute goes to the driver; any result it produces is then reachable through
     * getResultSet, which wraps it.
     */
    public final boolean execute(String sql) throws SQLException {
        try {
            return ps.execute(sql);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * Wrapped the same way as executeQuery; a null from the driver is returned as null.
     */
    public final ResultSet getResultSet() throws SQLException {
        ResultSet result = null;
        try {
            result = ps.getResultSet();
            // For example, after an update the driver returns null and the caller gets null; after
            // a query the caller gets a new WrappedResultSet around the driver's set.
            return result == null ? null : new WrappedResultSet(result, this);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    public final int getUpdateCount() throws SQLException {
        try {
            return ps.getUpdateCount();
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * Moving to the next result through this call closes the current driver result set by the JDBC
     * default, so an earlier wrapper may then refer to a closed set.
     */
    public final boolean getMoreResults() throws SQLException {
        try {
            return ps.getMoreResults();
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    public final void setFetchDirection(int direction) throws SQLException {
        try {
            ps.setFetchDirection(direction);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    public final int getFetchDirection() throws SQLException {
        try {
            return ps.getFetchDirection();
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * The fetch size is a hint forwarded unchanged; zero means the driver picks.
     */
    public final void setFetchSize(int rows) throws SQLException {
        try {
            ps.setFetchSize(rows);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    public final int getFetchSize() throws SQLException {
        try {
            return ps.getFetchSize();
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    public final int getResultSetConcurrency() throws SQLException {
        try {
            return ps.getResultSetConcurrency();
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * From here on the conversion varies by method: this one uses toSqlException, while
     * getResultSetConcurrency just above used the inline form.
     */
    public final int getResultSetType() throws SQLException {
        try {
            return ps.getResultSetType();
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * Marks the batch pending in the same way as addBatch(), so close clears it.
     */
    public final void addBatch(String sql) throws SQLException {
        try {
            ps.addBatch(sql);
            batchPending = true;
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void clearBatch() throws SQLException {
        // Without a pending batch, nothing reaches the driver. That covers close on a statement
        // that never batched and a second clearBatch in a row.
        if (!batchPending) {
            return;
        }
        try {
            ps.clearBatch();
            // Reset only after the driver succeeds. If the driver throws, the flag stays true and
            // the next clearBatch or close tries again.
            batchPending = false;
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * batchPending is not changed here. After a successful executeBatch, the next clearBatch or
     * close still makes one driver clearBatch call.
     */
    public final int[] executeBatch() throws SQLException {
        try {
            return ps.executeBatch();
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final Connection getConnection() throws SQLException {
        // Returns the wrapper without touching ps, so this works even after release and never
        // throws.
        return conn;
    }

    /**
     * The current argument uses the JDBC CLOSE/KEEP constants and is passed to the driver
     * unchanged.
     */
    public final boolean getMoreResults(int current) throws SQLException {
        try {
            return ps.getMoreResults(current);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    public final ResultSet getGeneratedKeys() throws SQLException {
        try {
            // Wrapped without the null check that getResultSet applies, so whatever the driver
            // returns goes into a new WrappedResultSet.
            return new WrappedResultSet(ps.getGeneratedKeys(), this);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return ps.executeUpdate(sql, autoGeneratedKeys);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        try {
            return ps.executeUpdate(sql, columnIndexes);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    public final int executeUpdate(String sql, String[] columnNames) throws SQLException {
        try {
            return ps.executeUpdate(sql, columnNames);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    public final boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return ps.execute(sql, autoGeneratedKeys);
        } catch (Exception e) {
            if (!(e instanceof SQLException)) {
                e = new SQLException(e.toString(), "Unexpected exception");
            }
            throw (SQLException) e;
        }
    }

    /**
     * The column-index and column-name execute overloads go back to toSqlException.
     */
    public final boolean execute(String sql, int[] columnIndexes) throws SQLException {
        try {
            return ps.execute(sql, columnIndexes);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final boolean execute(String sql, String[] columnNames) throws SQLException {
        try {
            return ps.execute(sql, columnNames);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final int getResultSetHoldability() throws SQLException {
        try {
            return ps.getResultSetHoldability();
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * Forwarded to the driver; this wrapper's close does not check or apply the flag.
     */
    public final void closeOnCompletion() throws SQLException {
        try {
            ps.closeOnCompletion();
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final boolean isCloseOnCompletion() throws SQLException {
        try {
            return ps.isCloseOnCompletion();
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * Reports the driver statement's state. A normal close leaves the driver statement open, so
     * this can answer false after close.
     */
    public final boolean isClosed() throws SQLException {
        try {
            return ps.isClosed();
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final boolean isPoolable() throws SQLException {
        try {
            return ps.isPoolable();
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * This and the JDBC 4 stream and reader setters after it all forward unchanged and use
     * toSqlException, with and without a length.
     */
    public final void setAsciiStream(int paramIndex, InputStream x) throws SQLException {
        try {
            ps.setAsciiStream(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setAsciiStream(int paramIndex, InputStream x, long length) throws SQLException {
        try {
            ps.setAsciiStream(paramIndex, x, length);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setBinaryStream(int paramIndex, InputStream x) throws SQLException {
        try {
            ps.setBinaryStream(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setBinaryStream(int paramIndex, InputStream x, long length) throws SQLException {
        try {
            ps.setBinaryStream(paramIndex, x, length);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setBlob(int paramIndex, InputStream x) throws SQLException {
        try {
            ps.setBlob(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setBlob(int paramIndex, InputStream x, long length) throws SQLException {
        try {
            ps.setBlob(paramIndex, x, length);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setCharacterStream(int paramIndex, Reader reader) throws SQLException {
        try {
            ps.setCharacterStream(paramIndex, reader);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setCharacterStream(int paramIndex, Reader reader, long length) throws SQLException {
        try {
            ps.setCharacterStream(paramIndex, reader, length);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setClob(int paramIndex, Reader reader) throws SQLException {
        try {
            ps.setClob(paramIndex, reader);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setClob(int paramIndex, Reader reader, long length) throws SQLException {
        try {
            ps.setClob(paramIndex, reader, length);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setNCharacterStream(int paramIndex, Reader reader) throws SQLException {
        try {
            ps.setNCharacterStream(paramIndex, reader);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setNCharacterStream(int paramIndex, Reader reader, long length) throws SQLException {
        try {
            ps.setNCharacterStream(paramIndex, reader, length);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * The NClob object is forwarded; the Reader overloads below give the driver a stream to read
     * instead.
     */
    public final void setNClob(int paramIndex, NClob x) throws SQLException {
        try {
            ps.setNClob(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setNClob(int paramIndex, Reader reader) throws SQLException {
        try {
            ps.setNClob(paramIndex, reader);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setNClob(int paramIndex, Reader reader, long length) throws SQLException {
        try {
            ps.setNClob(paramIndex, reader, length);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setNString(int paramIndex, String x) throws SQLException {
        try {
            ps.setNString(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * The hint goes to the driver statement; the pooling done by ConnectionWrapper is separate
     * from it.
     */
    public final void setPoolable(boolean poolable) throws SQLException {
        try {
            ps.setPoolable(poolable);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * Forwarded unchanged, as is setSQLXML below.
     */
    public final void setRowId(int paramIndex, RowId x) throws SQLException {
        try {
            ps.setRowId(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    public final void setSQLXML(int paramIndex, SQLXML x) throws SQLException {
        try {
            ps.setSQLXML(paramIndex, x);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * The answer describes the driver statement, not this wrapper. For example, asking about
     * TrackedPreparedStatement.class goes to the driver, whatever it answers.
     */
    public final boolean isWrapperFor(Class<?> iface) throws SQLException {
        try {
            return ps.isWrapperFor(iface);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

    /**
     * Unwrapping is delegated to the driver, so this wrapper is never returned. The result is the
     * driver's own object or what it wraps.
     */
    public final <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            return ps.unwrap(iface);
        } catch (Exception e) {
            throw toSqlException(e);
        }
    }

}
