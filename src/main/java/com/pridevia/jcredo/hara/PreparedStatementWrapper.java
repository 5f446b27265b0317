/*
 * Wraps a driver PreparedStatement so that setting parameters and executing go through the same
 * layer as StatementWrapper. The constructor passes the statement to StatementWrapper and also
 * keeps it typed as PreparedStatement, so inherited Statement calls and the prepared-only calls
 * here reach the same driver object. executeQuery returns a ResultSetWrapper tied to this wrapper,
 * and it and executeUpdate log at FINE. Every other method here forwards its arguments and result
 * unchanged.
 */
package com.pridevia.jcredo.hara;

import com.pridevia.jcredo.datastore.SQLConnectionImpl;
import com.pridevia.jcredo.logging.JcredoLogManager;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement {

	/**
	 * The same object that is handed to super; kept here because StatementWrapper's own reference
	 * is private and typed only as Statement.
	 */
	private PreparedStatement statement;

	/**
	 * FINE level for this class's execution messages.
	 */
	private static final Level logLevel2 = Level.FINE;

	/**
	 * A logger under this class's name, separate from the inherited one, so prepared executions
	 * can be filtered on their own.
	 */
	protected static final Logger logger2 =
						JcredoLogManager.getLogger(PreparedStatementWrapper.class);

	/**
	 * Constructor for PreparedStatementWrapper.
	 * @param statement
	 */
	public PreparedStatementWrapper(PreparedStatement statement, SQLConnectionImpl connectionImpl) {
		// StatementWrapper's constructor runs checkClosed before the field below is assigned.
		super(statement, connectionImpl);
		this.statement = statement;
	}

	/**
	 * @see java.sql.PreparedStatement#executeQuery()
	 */
	public final ResultSet executeQuery() throws SQLException {
		if (logger2.isLoggable(logLevel2)) logger2.log(logLevel2, "Executing Query ( ) ");
		// The driver's result set is wrapped with this wrapper as its statement; if the query
		// fails, it throws before any wrapper is made.
		return new ResultSetWrapper(this.statement.executeQuery(), this);
	}

	/**
	 * @see java.sql.PreparedStatement#executeUpdate()
	 */
	public final int executeUpdate() throws SQLException {
		if (logger2.isLoggable(logLevel2)) logger2.log(logLevel2, "Executing Update ( ) ");
		// The update count is returned as the driver gives it.
		return this.statement.executeUpdate();
	}

	/**
	 * @see java.sql.PreparedStatement#setNull(int, int)
	 */
	public final void setNull(int parameterIndex, int sqlType) throws SQLException {
		// Parameter indexes are 1-based as in JDBC, and every setter passes them through
		// unchecked.
		this.statement.setNull(parameterIndex, sqlType);
	}

	/**
	 * @see java.sql.PreparedStatement#setBoolean(int, boolean)
	 */
	public final void setBoolean(int parameterIndex, boolean x) throws SQLException {
		this.statement.setBoolean(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setByte(int, byte)
	 */
	public final void setByte(int parameterIndex, byte x) throws SQLException {
		this.statement.setByte(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setShort(int, short)
	 */
	public final void setShort(int parameterIndex, short x) throws SQLException {
		this.statement.setShort(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setInt(int, int)
	 */
	public final void setInt(int parameterIndex, int x) throws SQLException {
		this.statement.setInt(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setLong(int, long)
	 */
	public final void setLong(int parameterIndex, long x) throws SQLException {
		this.statement.setLong(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setFloat(int, float)
	 */
	public final void setFloat(int parameterIndex, float x) throws SQLException {
		this.statement.setFloat(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setDouble(int, double)
	 */
	public final void setDouble(int parameterIndex, double x) throws SQLException {
		this.statement.setDouble(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setBigDecimal(int, java.math.BigDecimal)
	 */
	public final void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		// A null value goes to the driver as it is; setNull is not substituted.
		this.statement.setBigDecimal(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setString(int, java.lang.String)
	 */
	public final void setString(int parameterIndex, String x) throws SQLException {
		this.statement.setString(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setBytes(int, byte[])
	 */
	public final void setBytes(int parameterIndex, byte[] x) throws SQLException {
		this.statement.setBytes(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setDate(int, java.sql.Date)
	 */
	public final void setDate(int parameterIndex, Date x) throws SQLException {
		this.statement.setDate(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setTime(int, java.sql.Time)
	 */
	public final void setTime(int parameterIndex, Time x) throws SQLException {
		this.statement.setTime(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setTimestamp(int, java.sql.Timestamp)
	 */
	public final void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		// Without a Calendar, time zone handling is left to the driver's default.
		this.statement.setTimestamp(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setAsciiStream(int, java.io.InputStream, int)
	 */
	public final void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// For the int-length stream setters, length states how many bytes or characters the stream
		// supplies.
		this.statement.setAsciiStream(parameterIndex, x, length);
	}

	/**
	 * @see java.sql.PreparedStatement#setUnicodeStream(int, java.io.InputStream, int)
	 */
	public final void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		// Deprecated in JDBC, yet still forwarded unchanged.
		this.statement.setUnicodeStream(parameterIndex, x, length);
	}

	/**
	 * @see java.sql.PreparedStatement#setBinaryStream(int, java.io.InputStream, int)
	 */
	public final void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		this.statement.setBinaryStream(parameterIndex, x, length);
	}

	/**
	 * @see java.sql.PreparedStatement#clearParameters()
	 */
	public final void clearParameters() throws SQLException {
		// Drops the values set so far, so the statement can be run again with fresh parameters.
		this.statement.clearParameters();
	}

	/**
	 * @see java.sql.PreparedStatement#setObject(int, java.lang.Object, int, int)
	 */
	public final void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		// scaleOrLength is the number of digits after the point for DECIMAL and NUMERIC targets,
		// or the length for stream and reader values.
		this.statement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	/**
	 * @see java.sql.PreparedStatement#setObject(int, java.lang.Object, int)
	 */
	public final void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		this.statement.setObject(parameterIndex, x, targetSqlType);
	}

	/**
	 * @see java.sql.PreparedStatement#setObject(int, java.lang.Object)
	 */
	public final void setObject(int parameterIndex, Object x) throws SQLException {
		// Without a target type, the driver picks the SQL type from the Java class of x.
		this.statement.setObject(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#execute()
	 */
	public final boolean execute() throws SQLException {
		// Unlike executeQuery and executeUpdate, this is neither logged nor wrapped; a result set
		// from it is reached through the inherited getResultSet, which wraps it.
		return this.statement.execute();
	}

	/**
	 * @see java.sql.PreparedStatement#addBatch()
	 */
	public final void addBatch() throws SQLException {
		// Adds the current parameter values to the batch; the inherited executeBatch runs them.
		this.statement.addBatch();
	}

	/**
	 * @see java.sql.PreparedStatement#setCharacterStream(int, java.io.Reader, int)
	 */
	public final void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		// Here length counts characters, not bytes.
		this.statement.setCharacterStream(parameterIndex, reader, length);
	}

	/**
	 * @see java.sql.PreparedStatement#setRef(int, java.sql.Ref)
	 */
	public final void setRef(int parameterIndex, Ref x) throws SQLException {
		this.statement.setRef(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setBlob(int, java.sql.Blob)
	 */
	public final void setBlob(int parameterIndex, Blob x) throws SQLException {
		this.statement.setBlob(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setClob(int, java.sql.Clob)
	 */
	public final void setClob(int parameterIndex, Clob x) throws SQLException {
		this.statement.setClob(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setArray(int, java.sql.Array)
	 */
	public final void setArray(int parameterIndex, Array x) throws SQLException {
		this.statement.setArray(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#getMetaData()
	 */
	public final ResultSetMetaData getMetaData() throws SQLException {
		// Metadata comes back unwrapped from the driver.
		return this.statement.getMetaData();
	}

	/**
	 * @see java.sql.PreparedStatement#setDate(int, java.sql.Date, java.util.Calendar)
	 */
	public final void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		// The Calendar supplies the time zone used to build the stored value.
		this.statement.setDate(parameterIndex, x, cal);
	}

	/**
	 * @see java.sql.PreparedStatement#setTime(int, java.sql.Time, java.util.Calendar)
	 */
	public final void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		this.statement.setTime(parameterIndex, x, cal);
	}

	/**
	 * @see java.sql.PreparedStatement#setTimestamp(int, java.sql.Timestamp, java.util.Calendar)
	 */
	public final void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		this.statement.setTimestamp(parameterIndex, x, cal);
	}

	/**
	 * @see java.sql.PreparedStatement#setNull(int, int, java.lang.String)
	 */
	public final void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
		// typeName names the user-defined or REF type for the null.
		this.statement.setNull(paramIndex, sqlType, typeName);
	}

	/**
	 * @see java.sql.PreparedStatement#setURL(int, java.net.URL)
	 */
	public final void setURL(int parameterIndex, URL x) throws SQLException {
		this.statement.setURL(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#getParameterMetaData()
	 */
	public final ParameterMetaData getParameterMetaData() throws SQLException {
		// Parameter metadata is also returned unwrapped.
		return this.statement.getParameterMetaData();
	}

	/**
	 * @see java.sql.PreparedStatement#setAsciiStream(int, java.io.InputStream)
	 */
	public final void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		// Setters without a length read until the end of the stream.
		this.statement.setAsciiStream(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setAsciiStream(int, java.io.InputStream, long)
	 */
	public final void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		this.statement.setAsciiStream(parameterIndex, x, length);
	}

	/**
	 * @see java.sql.PreparedStatement#setBinaryStream(int, java.io.InputStream)
	 */
	public final void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		this.statement.setBinaryStream(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setBinaryStream(int, java.io.InputStream, long)
	 */
	public final void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		// A long length allows streams beyond the int range.
		this.statement.setBinaryStream(parameterIndex, x, length);
	}

	/**
	 * @see java.sql.PreparedStatement#setBlob(int, java.io.InputStream)
	 */
	public final void setBlob(int parameterIndex, InputStream x) throws SQLException {
		// Builds the Blob from a stream, as opposed to the Blob object form above.
		this.statement.setBlob(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setBlob(int, java.io.InputStream, long)
	 */
	public final void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
		this.statement.setBlob(parameterIndex, x, length);
	}

	/**
	 * @see java.sql.PreparedStatement#setCharacterStream(int, java.io.Reader)
	 */
	public final void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		this.statement.setCharacterStream(parameterIndex, reader);
	}

	/**
	 * @see java.sql.PreparedStatement#setCharacterStream(int, java.io.Reader, long)
	 */
	public final void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		this.statement.setCharacterStream(parameterIndex, reader, length);
	}

	/**
	 * @see java.sql.PreparedStatement#setClob(int, java.io.Reader)
	 */
	public final void setClob(int parameterIndex, Reader reader) throws SQLException {
		this.statement.setClob(parameterIndex, reader);
	}

	/**
	 * @see java.sql.PreparedStatement#setClob(int, java.io.Reader, long)
	 */
	public final void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		this.statement.setClob(parameterIndex, reader, length);
	}

	/**
	 * @see java.sql.PreparedStatement#setNCharacterStream(int, java.io.Reader)
	 */
	public final void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		// The N variants carry national character data.
		this.statement.setNCharacterStream(parameterIndex, reader);
	}

	/**
	 * @see java.sql.PreparedStatement#setNCharacterStream(int, java.io.Reader, long)
	 */
	public final void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		this.statement.setNCharacterStream(parameterIndex, reader, length);
	}

	/**
	 * @see java.sql.PreparedStatement#setNClob(int, java.sql.NClob)
	 */
	public final void setNClob(int parameterIndex, NClob x) throws SQLException {
		this.statement.setNClob(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setNClob(int, java.io.Reader)
	 */
	public final void setNClob(int parameterIndex, Reader reader) throws SQLException {
		this.statement.setNClob(parameterIndex, reader);
	}

	/**
	 * @see java.sql.PreparedStatement#setNClob(int, java.io.Reader, long)
	 */
	public final void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		this.statement.setNClob(parameterIndex, reader, length);
	}

	/**
	 * @see java.sql.PreparedStatement#setNString(int, java.lang.String)
	 */
	public final void setNString(int parameterIndex, String x) throws SQLException {
		this.statement.setNString(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setRowId(int, java.sql.RowId)
	 */
	public final void setRowId(int parameterIndex, RowId x) throws SQLException {
		this.statement.setRowId(parameterIndex, x);
	}

	/**
	 * @see java.sql.PreparedStatement#setSQLXML(int, java.sql.SQLXML)
	 */
	public final void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
		// Like the setters before it, this forwards without logging.
		this.statement.setSQLXML(parameterIndex, x);
	}

}
