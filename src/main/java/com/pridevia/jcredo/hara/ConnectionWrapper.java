/*
 * Wraps a pooled JDBC Connection so that close() hands the wrapper back to ConnectionPool and does
 * not close the driver connection itself. Most Connection methods forward to the wrapped
 * connection and rethrow failures as SQLException. prepareStatement returns
 * TrackedPreparedStatement objects kept in openStatements. releaseStatement moves one into an
 * optional SoftCache keyed on SQL text and result-set type, where a later prepareStatement can
 * claim it. close() closes open and tracked statements, rolls back an uncommitted transaction and
 * returns the wrapper to the pool, or discards it if a step fails or the wrapper was finalized.
 */
package com.pridevia.jcredo.hara;

import com.pridevia.util.SoftCache;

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
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.logging.Level;

public class ConnectionWrapper extends SqlExceptionSupport
    implements Connection
{

    /**
     * With _stmtCaching false the cache field stays null, so cacheStatement stores nothing and
     * every prepareStatement call prepares a new statement on the driver connection.
     */
    public ConnectionWrapper(final Connection _conn, final ConnectionPool _pool, final boolean _stmtCaching)
    {
        this.connection = _conn;
        this.pool = _pool;
        this.cache = _stmtCaching ? new SoftCache(4) : null;
        this.openStatements = new HashSet(8);
        this.trackedStatements = new LinkedList();
        // A null connection is logged with a fresh Exception to record the constructing call's
        // stack, but the wrapper is still built; the problem shows at first use, where most
        // methods catch the resulting NullPointerException and rethrow it.
        if(_conn == null)
            logger.log(Level.SEVERE, "Null underlying connection!", new Exception("NULL"));
    }

    /**
     * Counterpart of prepareStatement: takes the statement out of the set that close() empties and
     * offers it to the cache under its key, so an equal later request can reuse it; with caching
     * off the statement is only removed from the set.
     */
    final void releaseStatement(final TrackedPreparedStatement _stmt)
    {
        this.openStatements.remove(_stmt);
        this.cacheStatement(_stmt.key, _stmt);
    }

    /**
     * Returns what the cache held for the key before _stmt was put, or null when caching is off.
     * prepareStatement passes null as _stmt to claim a cached statement; releaseStatement passes a
     * real statement to put one back.
     */
    final PreparedStatement cacheStatement(final Object _key, final PreparedStatement _stmt)
    {
        PreparedStatement _previous = null;
        if(this.cache != null)
            _previous = (PreparedStatement)this.cache.put(_key, _stmt);
        return _previous;
    }

    /**
     * Adds to a list that close() closes in bulk; the list's own monitor guards it here and in
     * close().
     */
    final void trackStatement(final PreparedStatement _stmt)
    {
        synchronized(this.trackedStatements)
        {
            this.trackedStatements.add(_stmt);
        }
    }

    /**
     * Closes the driver connection and ignores any failure; it does not close statements, roll
     * back or notify the pool as close() does.
     */
    final void closeQuietly()
    {
        try
        {
            this.connection.close();
        }
        catch(Exception _ex) { }
    }

    public final Statement createStatement()
        throws SQLException
    {
        Statement _stmt = null;
        try
        {
            _stmt = this.connection.createStatement();
        }
        catch(Exception e)
        {
            // Inline wrapping keeps only toString() as the message and chains no cause, unlike
            // toSqlException; the second argument is the SQLState.
            if(!(e instanceof SQLException))
                throw new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
        return _stmt;
    }

    public final PreparedStatement prepareStatement(final String _sql)
        throws SQLException
    {
        // Forwards with fixed result-set type and concurrency values, so it shares cache entries
        // with the three-argument form called with the same SQL and that type.
        return prepareStatement(_sql, 1005, 1007);
    }

    /**
     * Callable statements are neither cached nor added to openStatements, so close() does not
     * close them; the same holds for every createStatement and prepareCall overload.
     */
    public final CallableStatement prepareCall(final String _sql)
        throws SQLException
    {
        CallableStatement _stmt = null;
        try
        {
            _stmt = this.connection.prepareCall(_sql);
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
        return _stmt;
    }

    public final String nativeSQL(final String _sql)
        throws SQLException
    {
        try
        {
            return this.connection.nativeSQL(_sql);
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final void setAutoCommit(final boolean _autocommit)
        throws SQLException
    {
        try
        {
            this.connection.setAutoCommit(_autocommit);
            return;
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final boolean getAutoCommit()
        throws SQLException
    {
        try
        {
            return this.connection.getAutoCommit();
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    /**
     * close() rolls back whenever auto-commit is off, so work must be committed here before
     * close() for it to persist.
     */
    public final void commit()
        throws SQLException
    {
        try
        {
            this.connection.commit();
        }
        catch(Exception e)
        {
            if(!(e instanceof SQLException))
                throw new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
    }

    public final void rollback()
        throws SQLException
    {
        try
        {
            this.connection.rollback();
        }
        catch(Exception e)
        {
            if(!(e instanceof SQLException))
                throw new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
    }

    /**
     * Only records that finalization ran; close() reads the flag to discard the wrapper instead of
     * returning it.
     */
    protected final void finalize()
    {
        this.finalized = true;
    }

    /**
     * Steps run in order: open statements, then tracked statements, then rollback of an open
     * transaction, and only then is the wrapper given back, so statements are closed before the
     * connection is pooled again. Any exception from those steps discards the wrapper and is
     * rethrown.
     */
    public final void close()
        throws SQLException
    {
        // a finalized wrapper is not handed back to the pool
        if(this.finalized)
        {
            this.pool.discardConnection(this);
            return;
        }
        try
        {
            // Closes through a copy of the set so the loop stays valid if a statement's close()
            // calls back into releaseStatement and removes itself. A failure here is not caught
            // locally: if one close throws, the statements after it in the copy and all tracked
            // statements stay unclosed, and the catch below discards the connection.
            if(!this.openStatements.isEmpty())
            {
                final TrackedPreparedStatement[] _open = new TrackedPreparedStatement[this.openStatements.size()];
                this.openStatements.toArray(_open);
                for(int _i = 0; _i < _open.length; _i++)
                    _open[_i].close();

            }
            // Cleared even if the close calls did not remove their statements, so a returned
            // wrapper starts its next use with an empty set.
            this.openStatements.clear();
            if(!this.trackedStatements.isEmpty())
            {
                int _j;
                PreparedStatement ps[];
                // The lock covers only copying and clearing the list; the driver close() calls
                // below run outside it, and trackStatement can add new entries meanwhile.
                synchronized(this.trackedStatements)
                {
                    ps = new PreparedStatement[this.trackedStatements.size()];
                    this.trackedStatements.toArray(ps);
                    this.trackedStatements.clear();
                    _j = 0;
                }
                // Each SQLException is swallowed per statement, so one bad statement neither stops
                // the rest nor discards the connection, unlike the loop above; any other exception
                // type still reaches the catch below.
                for(; _j < ps.length; _j++)
                    try
                    {
                        ps[_j].close();
                    }
                    catch(SQLException sqlex) { }

            }
            // Reached only when every statement step succeeded. A transaction left open is rolled
            // back, so the next user does not find it.
            if(!this.connection.getAutoCommit())
                this.connection.rollback();
            // returnConnection receives this wrapper, not the driver connection.
            this.pool.returnConnection(this);
            return;
        }
        catch(final Exception ex)
        {
            // Discarding happens before the rethrow, so after a failed close the wrapper is never
            // handed back to the pool.
            this.pool.discardConnection(this);
            throw toSqlException(ex);
        }
    }

    /**
     * close() on this wrapper does not close the driver connection itself, so the answer after
     * close() depends on what the pool does with it.
     */
    public final boolean isClosed()
        throws SQLException
    {
        try
        {
            return this.connection.isClosed();
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final DatabaseMetaData getMetaData()
        throws SQLException
    {
        try
        {
            return this.connection.getMetaData();
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final void setReadOnly(final boolean _readonly)
        throws SQLException
    {
        try
        {
            this.connection.setReadOnly(_readonly);
            return;
        }
        catch(Exception e)
        {
            // Unlike createStatement, this form reassigns e and throws once; the exception that
            // leaves is the same.
            if(!(e instanceof SQLException))
                e = new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
    }

    public final boolean isReadOnly()
        throws SQLException
    {
        try
        {
            return this.connection.isReadOnly();
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final void setCatalog(final String _vendor)
        throws SQLException
    {
        try
        {
            this.connection.setCatalog(_vendor);
            return;
        }
        catch(Exception e)
        {
            if(!(e instanceof SQLException))
                e = new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
    }

    public final String getCatalog()
        throws SQLException
    {
        String _catalog = null;
        try
        {
            _catalog = this.connection.getCatalog();
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
        return _catalog;
    }

    public final void setTransactionIsolation(final int _level)
        throws SQLException
    {
        try
        {
            this.connection.setTransactionIsolation(_level);
            return;
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final int getTransactionIsolation()
        throws SQLException
    {
        int _transaction_isolation = 0;
        try
        {
            _transaction_isolation = this.connection.getTransactionIsolation();
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
        return _transaction_isolation;
    }

    public final SQLWarning getWarnings()
        throws SQLException
    {
        SQLWarning _warnings = null;
        try
        {
            _warnings = this.connection.getWarnings();
        }
        catch(Exception e)
        {
            if(!(e instanceof SQLException))
                e = new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
        return _warnings;
    }

    public final void clearWarnings()
        throws SQLException
    {
        try
        {
            this.connection.clearWarnings();
            return;
        }
        catch(Exception e)
        {
            if(!(e instanceof SQLException))
                e = new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
    }

    public final Statement createStatement(final int _resultset_type, final int _concurrency)
        throws SQLException
    {
        Statement _stmt = null;
        try
        {
            _stmt = this.connection.createStatement(_resultset_type, _concurrency);
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
        return _stmt;
    }

    public final PreparedStatement prepareStatement(final String _sql, final int _resultset_type, final int _concurrency)
        throws SQLException
    {
        // The key combines the SQL text with the result-set type; concurrency is not part of it,
        // so two requests that differ only in concurrency map to the same cache entry.
        final Object _key = PairFactory.createPair(_sql, _resultset_type);
        // Putting null under the key claims any cached statement: the cache is given null for that
        // key and the statement it held comes back for use. With caching off this is always null.
        PreparedStatement _stmt = cacheStatement(_key, null);
        if(_stmt == null)
        {
            PreparedStatement pstmt;
            try
            {
                pstmt = this.connection.prepareStatement(_sql, _resultset_type, _concurrency);
            }
            catch(final Exception _ex)
            {
                throw toSqlException(_ex);
            }
            // On a miss the driver prepares the statement and it is wrapped together with its key
            // and this wrapper.
            _stmt = new TrackedPreparedStatement(pstmt, _key, this);
        } else
        if(logger.isLoggable(Level.FINE))
            logger.finer((new StringBuilder("Cache prepared statements--> hit stmt: ")).append(_sql).toString());
        // Fresh and cached statements alike enter openStatements, which close() empties; this set
        // is a plain HashSet used without a lock, unlike trackedStatements.
        this.openStatements.add(_stmt);
        return _stmt;
    }

    public final CallableStatement prepareCall(final String _sql, final int _type, final int _concurrency)
        throws SQLException
    {
        CallableStatement _stmt = null;
        try
        {
            _stmt = this.connection.prepareCall(_sql, _type, _concurrency);
        }
        catch(Exception e)
        {
            if(!(e instanceof SQLException))
                e = new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
        return _stmt;
    }

    public final Map getTypeMap()
        throws SQLException
    {
        Map _map = null;
        try
        {
            _map = this.connection.getTypeMap();
        }
        catch(Exception e)
        {
            if(!(e instanceof SQLException))
                e = new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
        return _map;
    }

    public final void setTypeMap(final Map _map)
        throws SQLException
    {
        try
        {
            this.connection.setTypeMap(_map);
            return;
        }
        catch(Exception e)
        {
            if(!(e instanceof SQLException))
                e = new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
    }

    public final void setHoldability(final int _holdability)
        throws SQLException
    {
        try
        {
            this.connection.setHoldability(_holdability);
            return;
        }
        catch(Exception e)
        {
            if(!(e instanceof SQLException))
                e = new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
    }

    public final int getHoldability()
        throws SQLException
    {
        int _holdability = 0;
        try
        {
            _holdability = this.connection.getHoldability();
        }
        catch(Exception e)
        {
            if(!(e instanceof SQLException))
                e = new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
        return _holdability;
    }

    public final Savepoint setSavepoint()
        throws SQLException
    {
        Savepoint _savepoint = null;
        try
        {
            _savepoint = this.connection.setSavepoint();
        }
        catch(Exception e)
        {
            if(!(e instanceof SQLException))
                e = new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
        return _savepoint;
    }

    public final Savepoint setSavepoint(final String _name)
        throws SQLException
    {
        Savepoint _savepoint = null;
        try
        {
            _savepoint = this.connection.setSavepoint(_name);
        }
        catch(Exception e)
        {
            if(!(e instanceof SQLException))
                e = new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
        return _savepoint;
    }

    public final void rollback(final Savepoint _savepoint)
        throws SQLException
    {
        try
        {
            this.connection.rollback(_savepoint);
            return;
        }
        catch(Exception e)
        {
            if(!(e instanceof SQLException))
                e = new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
    }

    public final void releaseSavepoint(final Savepoint _savepoint)
        throws SQLException
    {
        try
        {
            this.connection.releaseSavepoint(_savepoint);
            return;
        }
        catch(Exception e)
        {
            if(!(e instanceof SQLException))
                e = new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
    }

    public final Statement createStatement(final int _type, final int _concurrency, final int _holdability)
        throws SQLException
    {
        try
        {
            return this.connection.createStatement(_type, _concurrency, _holdability);
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final PreparedStatement prepareStatement(final String _sql, final int _type, final int _concurrency, final int _holdability)
        throws SQLException
    {
        // The holdability argument is not used; the call goes through the three-argument form,
        // cache lookup included.
        return prepareStatement(_sql, _type, _concurrency);
    }

    public final CallableStatement prepareCall(final String _sql, final int _type, final int _concurrency, final int _holdability)
        throws SQLException
    {
        CallableStatement _stmt = null;
        try
        {
            _stmt = this.connection.prepareCall(_sql, _type, _concurrency, _holdability);
        }
        catch(Exception e)
        {
            if(!(e instanceof SQLException))
                e = new SQLException(e.toString(), "Unexpected exception");
            throw (SQLException)e;
        }
        return _stmt;
    }

    public final PreparedStatement prepareStatement(final String _sql, final int _autogeneratedkeys)
        throws SQLException
    {
        // Generated-key requests by flag, index or name end here; UnsupportedOperationException is
        // unchecked, so callers that catch only SQLException will not catch it.
        throw new UnsupportedOperationException("Method prepareStatement() implemented.");
    }

    public final PreparedStatement prepareStatement(final String _sql, final int _indexes[])
        throws SQLException
    {
        throw new UnsupportedOperationException("Method prepareStatement() implemented.");
    }

    public final PreparedStatement prepareStatement(final String _sql, final String _names[])
        throws SQLException
    {
        throw new UnsupportedOperationException("Method prepareStatement() implemented.");
    }

    public final void abort(final Executor _executor)
        throws SQLException
    {
        try
        {
            // Forwarded straight to the driver; the pool is not told, as only close() hands the
            // wrapper back or discards it.
            this.connection.abort(_executor);
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final Array createArrayOf(final String _typeName, final Object[] _elements)
        throws SQLException
    {
        try
        {
            return this.connection.createArrayOf(_typeName, _elements);
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final Blob createBlob()
        throws SQLException
    {
        try
        {
            return this.connection.createBlob();
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final Clob createClob()
        throws SQLException
    {
        try
        {
            return this.connection.createClob();
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final NClob createNClob()
        throws SQLException
    {
        try
        {
            return this.connection.createNClob();
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final SQLXML createSQLXML()
        throws SQLException
    {
        try
        {
            return this.connection.createSQLXML();
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final Struct createStruct(final String _typeName, final Object[] _attributes)
        throws SQLException
    {
        try
        {
            return this.connection.createStruct(_typeName, _attributes);
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final Properties getClientInfo()
        throws SQLException
    {
        try
        {
            return this.connection.getClientInfo();
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final String getClientInfo(final String _name)
        throws SQLException
    {
        try
        {
            return this.connection.getClientInfo(_name);
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final int getNetworkTimeout()
        throws SQLException
    {
        try
        {
            return this.connection.getNetworkTimeout();
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final String getSchema()
        throws SQLException
    {
        try
        {
            return this.connection.getSchema();
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final boolean isValid(final int _timeout)
        throws SQLException
    {
        try
        {
            return this.connection.isValid(_timeout);
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final void setClientInfo(final Properties _properties)
        throws SQLClientInfoException
    {
        // No try block here: whatever the driver throws, SQLClientInfoException or an unchecked
        // exception, reaches the caller unchanged; the two-argument form below behaves the same.
        this.connection.setClientInfo(_properties);
    }

    public final void setClientInfo(final String _name, final String _value)
        throws SQLClientInfoException
    {
        this.connection.setClientInfo(_name, _value);
    }

    public final void setNetworkTimeout(final Executor _executor, final int _milliseconds)
        throws SQLException
    {
        try
        {
            this.connection.setNetworkTimeout(_executor, _milliseconds);
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final void setSchema(final String _schema)
        throws SQLException
    {
        try
        {
            this.connection.setSchema(_schema);
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final boolean isWrapperFor(final Class<?> _iface)
        throws SQLException
    {
        try
        {
            return this.connection.isWrapperFor(_iface);
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }

    public final <T> T unwrap(final Class<T> _iface)
        throws SQLException
    {
        try
        {
            return this.connection.unwrap(_iface);
        }
        catch(final Exception _ex)
        {
            throw toSqlException(_ex);
        }
    }


    /**
     * The driver connection every method forwards to; closeQuietly and abort act on it directly,
     * while close() only passes the wrapper to the pool.
     */
    private final Connection connection;
    /**
     * Receives this wrapper from close(): returnConnection when cleanup succeeds,
     * discardConnection on failure or after finalization.
     */
    private final ConnectionPool pool;
    /**
     * Prepared statements handed out by prepareStatement and not yet passed to releaseStatement.
     */
    private final Set openStatements;
    /**
     * Null when statement caching is off; cacheStatement checks this before every put.
     */
    private final SoftCache cache;
    /**
     * Statements registered through trackStatement; guarded by its own monitor and emptied by
     * close().
     */
    private final List trackedStatements;
    long timestamp;
    /**
     * Set only by finalize() and never reset, so once true every later close() discards the
     * wrapper.
     */
    private boolean finalized;

}
