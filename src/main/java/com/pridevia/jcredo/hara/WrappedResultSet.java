/*
 * Wraps one JDBC ResultSet so that each call goes straight to the driver's result set and any
 * Exception it raises reaches the caller as an SQLException. Two conversion styles appear. Some
 * methods pass the caught exception to toSqlException, inherited from SqlExceptionSupport, and
 * throw what it returns. Most spell the rule out inline: an SQLException is rethrown unchanged,
 * and anything else becomes a new SQLException whose reason is the original's toString() and whose
 * SQLState is "Unexpected exception". The wrapper keeps no cursor, row, fetch or warning state;
 * all of that lives in the delegate, and getStatement is the only method that answers from this
 * object's own field.
 */
package com.pridevia.jcredo.hara;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Result set wrapper that delegates to an underlying result set and
 * rethrows any failure as an SQLException.
 */
public class WrappedResultSet extends SqlExceptionSupport implements ResultSet {
	
	/**
	 * Delegate for every call except getStatement. It is set once in the constructor and never
	 * replaced, so a wrapper stays bound to one driver result set for its whole life.
	 */
	final private ResultSet resultSet;
	/**
	 * Returned by getStatement in place of whatever statement the delegate would report, so code
	 * that navigates from the rows back to their statement reaches the TrackedPreparedStatement.
	 * No other method reads this field.
	 */
	final private TrackedPreparedStatement statement;
	
	/**
	 * Constructor.
	 * 
	 * @param resultSet
	 * @param statement
	 */
	public WrappedResultSet(ResultSet resultSet, TrackedPreparedStatement statement) {
		// Neither argument is checked. A null resultSet shows up later: the first delegating call
		// throws NullPointerException inside its try block, and that exception is converted like
		// any other failure. A null statement is simply handed back by getStatement.
		super();
		this.resultSet = resultSet;
		this.statement = statement;
	}

	/**
	 * Moves the delegate's cursor and returns the driver's answer, true while a row is current.
	 * The catch takes Exception rather than SQLException, so driver RuntimeExceptions also go
	 * through toSqlException. Errors are not caught and propagate unchanged.
	 */
	@Override
	public final boolean next() throws SQLException {
		try {
			return resultSet.next();
		}
		catch (Exception e) {
			// Whatever toSqlException returns is thrown from here. The same one-line pattern is
			// used by every method that calls the helper rather than converting inline.
			throw toSqlException(e);
		}
	}

	/**
	 * Closes only the delegate. The tracked statement is not touched, so its lifecycle stays with
	 * whoever created it. A failure during close is converted and thrown, so a caller closing in a
	 * finally block will still see it.
	 */
	@Override
	public final void close() throws SQLException {
		try {
			resultSet.close();
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Answers about the last column read through any getter on this wrapper, because all getters
	 * reach the same delegate. It must be called right after the getter in question; another
	 * getter in between changes the answer.
	 */
	@Override
	public final boolean wasNull() throws SQLException {
		try {
			return resultSet.wasNull();
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Column indexes pass through untouched, so they are 1-based as in JDBC. Index 0, or one past
	 * the column count, fails inside the driver, and that failure comes back converted.
	 */
	@Override
	public final String getString(int columnIndex) throws SQLException {
		try {
			return resultSet.getString(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * A SQL NULL comes back from the driver as false. Only wasNull tells it apart from a stored
	 * false.
	 */
	@Override
	public final boolean getBoolean(int columnIndex) throws SQLException {
		try {
			return resultSet.getBoolean(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Primitive getters yield 0 for SQL NULL under JDBC. Range checks for values that do not fit
	 * in a byte are the driver's, and its exception is converted here.
	 */
	@Override
	public final byte getByte(int columnIndex) throws SQLException {
		try {
			return resultSet.getByte(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Unlike the neighbouring index getters, this one stores the delegate's value in r before
	 * returning. The initial 0 is never the result, because the catch block always throws.
	 */
	@Override
	public final short getShort(int columnIndex) throws SQLException {
		short r = 0;
		try {
			r = resultSet.getShort(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
		return r;
	}

	/**
	 * Pure pass-through. A driver that cannot convert the column to int raises an SQLException,
	 * which reaches the caller by way of toSqlException.
	 */
	@Override
	public final int getInt(int columnIndex) throws SQLException {
		try {
			return resultSet.getInt(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Same pattern as getInt. Overflow handling for values wider than long is left to the driver.
	 */
	@Override
	public final long getLong(int columnIndex) throws SQLException {
		try {
			return resultSet.getLong(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Forwards to the delegate. Any rounding from the column's stored type to float happens in the
	 * driver, not here.
	 */
	@Override
	public final float getFloat(int columnIndex) throws SQLException {
		try {
			return resultSet.getFloat(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Forwards to the delegate and converts failures. A NULL column reads as 0.0, so check wasNull
	 * when the distinction matters.
	 */
	@Override
	public final double getDouble(int columnIndex) throws SQLException {
		try {
			return resultSet.getDouble(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * The deprecated form that takes a scale. The scale goes to the driver unchanged, so rounding,
	 * for example to 2 decimal places, is the driver's work and not this class's.
	 */
	@Override
	public final BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException {
		try {
			return resultSet.getBigDecimal(columnIndex, scale);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * The array is returned exactly as the driver hands it over. Nothing is wrapped or inspected
	 * on the way out.
	 */
	@Override
	public final byte[] getBytes(int columnIndex) throws SQLException {
		try {
			return resultSet.getBytes(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Date conversion uses the driver's default calendar. The Calendar overload further down lets
	 * the caller choose the time zone.
	 */
	@Override
	public final Date getDate(int columnIndex) throws SQLException {
		try {
			return resultSet.getDate(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * First of the methods that convert inline instead of calling toSqlException. Every path
	 * either returns the delegate's value or throws, so r's initial null is never returned.
	 */
	@Override
	public final Time getTime(int columnIndex) throws SQLException {
		Time r = null;
		try {
			r = resultSet.getTime(columnIndex);
		}
		catch (Exception e) {
			// t starts as the caught exception and is replaced only when it is not already an
			// SQLException.
			Throwable t = e;
			// An SQLException from the driver passes through as the same object, keeping its
			// SQLState, error code and chain.
			if (!(t instanceof SQLException)) {
				// Example: a driver IllegalStateException with message "x" becomes an SQLException
				// whose reason is "java.lang.IllegalStateException: x" and whose SQLState is
				// "Unexpected exception". The original object is not attached as the cause, so
				// only its text survives.
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			// The cast cannot fail. t is either e, already tested as an SQLException, or the new
			// one built just above.
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Uses the driver's default calendar, like getDate. The Calendar overload exists for explicit
	 * time zones.
	 */
	@Override
	public final Timestamp getTimestamp(int columnIndex) throws SQLException {
		try {
			return resultSet.getTimestamp(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * The stream belongs to the delegate's current row. Under JDBC it should be fully read before
	 * the cursor moves or another column is read, because the driver may close it then.
	 */
	@Override
	public final InputStream getAsciiStream(int columnIndex) throws SQLException {
		InputStream r = null;
		try {
			r = resultSet.getAsciiStream(columnIndex);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Deprecated in JDBC and present because ResultSet declares it. The call and its failures
	 * follow the same inline conversion as its neighbours.
	 */
	@Override
	public final InputStream getUnicodeStream(int columnIndex) throws SQLException {
		InputStream r = null;
		try {
			r = resultSet.getUnicodeStream(columnIndex);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Returns the driver's stream for raw bytes. The same read-before-moving rule as
	 * getAsciiStream applies, because the stream comes from the same delegate.
	 */
	@Override
	public final InputStream getBinaryStream(int columnIndex) throws SQLException {
		InputStream r = null;
		try {
			r = resultSet.getBinaryStream(columnIndex);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form. The driver resolves the label, so case sensitivity and duplicate labels (JDBC
	 * says the first matching column wins) follow the driver's rules.
	 */
	@Override
	public final String getString(String columnLabel) throws SQLException {
		String r = null;
		try {
			r = resultSet.getString(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getBoolean. An unknown label fails in the driver and leaves here as an
	 * SQLException.
	 */
	@Override
	public final boolean getBoolean(String columnLabel) throws SQLException {
		boolean r = false;
		try {
			r = resultSet.getBoolean(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label lookup and byte conversion both happen in the delegate. r is always either assigned or
	 * bypassed by the throw.
	 */
	@Override
	public final byte getByte(String columnLabel) throws SQLException {
		byte r = 0;
		try {
			r = resultSet.getByte(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getShort, using the inline conversion. The result matches what the delegate
	 * returns for the same column by index.
	 */
	@Override
	public final short getShort(String columnLabel) throws SQLException {
		short r = 0;
		try {
			r = resultSet.getShort(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Returns the delegate's int for the labelled column. Driver runtime failures, such as a
	 * NullPointerException on a null delegate, leave as SQLException with the "Unexpected
	 * exception" SQLState.
	 */
	@Override
	public final int getInt(String columnLabel) throws SQLException {
		int r = 0;
		try {
			r = resultSet.getInt(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Same delegation as getLong by index. Only the column lookup differs.
	 */
	@Override
	public final long getLong(String columnLabel) throws SQLException {
		long r = 0;
		try {
			r = resultSet.getLong(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getFloat. A NULL column gives 0, so check with wasNull.
	 */
	@Override
	public final float getFloat(String columnLabel) throws SQLException {
		float r = 0;
		try {
			r = resultSet.getFloat(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getDouble. It uses the inline conversion rather than toSqlException, though
	 * the two paths are meant to throw the same kind of exception.
	 */
	@Override
	public final double getDouble(String columnLabel) throws SQLException {
		double r = 0;
		try {
			r = resultSet.getDouble(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Deprecated scale form with a label. Scale handling is entirely the driver's.
	 */
	@Override
	public final BigDecimal getBigDecimal(String columnLabel, int scale)
			throws SQLException {
		BigDecimal r = null;
		try {
			r = resultSet.getBigDecimal(columnLabel, scale);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getBytes. The returned array is whatever the delegate produced.
	 */
	@Override
	public final byte[] getBytes(String columnLabel) throws SQLException {
		byte[] r = null;
		try {
			r = resultSet.getBytes(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getDate with the driver's default calendar.
	 */
	@Override
	public final Date getDate(String columnLabel) throws SQLException {
		Date r = null;
		try {
			r = resultSet.getDate(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getTime with the driver's default calendar.
	 */
	@Override
	public final Time getTime(String columnLabel) throws SQLException {
		Time r = null;
		try {
			r = resultSet.getTime(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getTimestamp. Fractional seconds are kept or dropped by the driver, not by
	 * this wrapper.
	 */
	@Override
	public final Timestamp getTimestamp(String columnLabel) throws SQLException {
		Timestamp r = null;
		try {
			r = resultSet.getTimestamp(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getAsciiStream. The stream is tied to the delegate's current row.
	 */
	@Override
	public final InputStream getAsciiStream(String columnLabel) throws SQLException {
		InputStream r = null;
		try {
			r = resultSet.getAsciiStream(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * The annotation silences the deprecation warning raised by calling the delegate's deprecated
	 * getUnicodeStream.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final InputStream getUnicodeStream(String columnLabel) throws SQLException {
		InputStream r = null;
		try {
			r = resultSet.getUnicodeStream(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getBinaryStream. The same read-before-moving rule applies.
	 */
	@Override
	public final InputStream getBinaryStream(String columnLabel) throws SQLException {
		InputStream r = null;
		try {
			r = resultSet.getBinaryStream(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Returns the delegate's warning chain; null means it has none. Warnings held by the tracked
	 * statement are not merged in.
	 */
	@Override
	public final SQLWarning getWarnings() throws SQLException {
		SQLWarning r = null;
		try {
			r = resultSet.getWarnings();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Clears only the delegate's warnings. A later getWarnings therefore returns null until the
	 * driver records new ones.
	 */
	@Override
	public final void clearWarnings() throws SQLException {
		try {
			resultSet.clearWarnings();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Returns the delegate's cursor name. Drivers without positioned-update support may throw, and
	 * the caller sees that failure converted.
	 */
	@Override
	public final String getCursorName() throws SQLException {
		String r = null;
		try {
			r = resultSet.getCursorName();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Metadata comes from the delegate, so the column count and labels it reports match the
	 * indexes and labels accepted by every getter here.
	 */
	@Override
	public final ResultSetMetaData getMetaData() throws SQLException {
		ResultSetMetaData r = null;
		try {
			r = resultSet.getMetaData();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Returns the driver's default Java mapping for the column. The value reaches the caller
	 * without being wrapped.
	 */
	@Override
	public final Object getObject(int columnIndex) throws SQLException {
		Object r = null;
		try {
			r = resultSet.getObject(columnIndex);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getObject. Type mapping and label resolution both belong to the driver.
	 */
	@Override
	public final Object getObject(String columnLabel) throws SQLException {
		Object r = null;
		try {
			r = resultSet.getObject(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * r starts at -1 only to be definitely assigned. An unknown label makes the driver throw, so
	 * -1 is never returned.
	 */
	@Override
	public final int findColumn(String columnLabel) throws SQLException {
		int r = -1;
		try {
			r = resultSet.findColumn(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Returns the delegate's Reader for the column. Like the streams above, it must be consumed
	 * before the cursor moves.
	 */
	@Override
	public final Reader getCharacterStream(int columnIndex) throws SQLException {
		Reader r = null;
		try {
			r = resultSet.getCharacterStream(columnIndex);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getCharacterStream, with the same conversion path.
	 */
	@Override
	public final Reader getCharacterStream(String columnLabel) throws SQLException {
		Reader r = null;
		try {
			r = resultSet.getCharacterStream(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Non-deprecated BigDecimal getter. It keeps the column's own scale as delivered by the
	 * driver.
	 */
	@Override
	public final BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		BigDecimal r = null;
		try {
			r = resultSet.getBigDecimal(columnIndex);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getBigDecimal. A NULL column yields null, unlike the primitive getters.
	 */
	@Override
	public final BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		BigDecimal r = null;
		try {
			r = resultSet.getBigDecimal(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Cursor-position queries always ask the delegate; nothing about position is cached here. This
	 * one is true only before the first row of a non-empty result.
	 */
	@Override
	public final boolean isBeforeFirst() throws SQLException {
		boolean r = false;
		try {
			r = resultSet.isBeforeFirst();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Delegates and uses toSqlException. A driver that does not support this query on forward-only
	 * results throws, and that failure is converted.
	 */
	@Override
	public final boolean isAfterLast() throws SQLException {
		try {
			return resultSet.isAfterLast();
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * True only when the delegate's cursor is on the first row. It uses the inline conversion.
	 */
	@Override
	public final boolean isFirst() throws SQLException {
		boolean r = false;
		try {
			r = resultSet.isFirst();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Some drivers have to fetch ahead to answer this. Any failure from doing so is converted like
	 * the rest.
	 */
	@Override
	public final boolean isLast() throws SQLException {
		try {
			return resultSet.isLast();
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Moving the cursor backwards needs a scrollable delegate. On a TYPE_FORWARD_ONLY result set
	 * the driver throws, and that is the error the caller sees.
	 */
	@Override
	public final void beforeFirst() throws SQLException {
		try {
			resultSet.beforeFirst();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Positions the delegate after the last row. It has the same scrollability requirement as
	 * beforeFirst.
	 */
	@Override
	public final void afterLast() throws SQLException {
		try {
			resultSet.afterLast();
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Returns false when the result has no rows, as reported by the driver.
	 */
	@Override
	public final boolean first() throws SQLException {
		try {
			return resultSet.first();
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Returns false for an empty result. Otherwise later getters read the final row.
	 */
	@Override
	public final boolean last() throws SQLException {
		try {
			return resultSet.last();
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Returns the delegate's 1-based row number, or 0 when there is no current row.
	 */
	@Override
	public final int getRow() throws SQLException {
		try {
			return resultSet.getRow();
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Negative values count from the end: absolute(-1) goes to the last row and absolute(0) to
	 * before the first. All of that arithmetic is the driver's.
	 */
	@Override
	public final boolean absolute(int row) throws SQLException {
		boolean r = false;
		try {
			r = resultSet.absolute(row);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Offset from the current row. For example, relative(2) on row 3 lands on row 5, if it exists,
	 * and returns whether a row is current.
	 */
	@Override
	public final boolean relative(int rows) throws SQLException {
		boolean r = false;
		try {
			r = resultSet.relative(rows);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Backward step that needs a scrollable delegate. It returns false once the cursor passes
	 * before the first row.
	 */
	@Override
	public final boolean previous() throws SQLException {
		boolean r = false;
		try {
			r = resultSet.previous();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * The direction hint is forwarded and not stored, so getFetchDirection always asks the
	 * delegate again.
	 */
	@Override
	public final void setFetchDirection(int direction) throws SQLException {
		try {
			resultSet.setFetchDirection(direction);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Returns the delegate's current direction, one of the FETCH_ constants. The initial 0 is
	 * never returned.
	 */
	@Override
	public final int getFetchDirection() throws SQLException {
		int r = 0;
		try {
			r = resultSet.getFetchDirection();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Hint for how many rows the driver fetches per round trip. A negative value is rejected by
	 * the driver, not here.
	 */
	@Override
	public final void setFetchSize(int rows) throws SQLException {
		try {
			resultSet.setFetchSize(rows);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Returns the delegate's fetch size. The initial 0 only satisfies definite assignment.
	 */
	@Override
	public final int getFetchSize() throws SQLException {
		int r = 0;
		try {
			r = resultSet.getFetchSize();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Returns the delegate's TYPE_ constant, which decides whether the scrolling methods above
	 * will succeed.
	 */
	@Override
	public final int getType() throws SQLException {
		int r = 0;
		try {
			r = resultSet.getType();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * CONCUR_READ_ONLY is only the starting value. It is always overwritten by the delegate's
	 * answer or skipped by the throw, so it is never the result on its own.
	 */
	@Override
	public final int getConcurrency() throws SQLException {
		int r = CONCUR_READ_ONLY;
		try {
			r = resultSet.getConcurrency();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Reports the driver's own detection of a row changed through this result set.
	 */
	@Override
	public final boolean rowUpdated() throws SQLException {
		boolean r = false;
		try {
			r = resultSet.rowUpdated();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Reports whether the driver detected the current row as inserted. Support varies by driver.
	 */
	@Override
	public final boolean rowInserted() throws SQLException {
		boolean r = false;
		try {
			r = resultSet.rowInserted();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Reports the driver's view of whether the current row was deleted.
	 */
	@Override
	public final boolean rowDeleted() throws SQLException {
		boolean r = false;
		try {
			r = resultSet.rowDeleted();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Update methods change only the delegate's current row or insert row. Nothing is written
	 * until updateRow or insertRow, and a read-only delegate rejects the call.
	 */
	@Override
	public final void updateNull(int columnIndex) throws SQLException {
		try {
			resultSet.updateNull(columnIndex);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a boolean on the delegate's current row. It follows the same staging rules as
	 * updateNull.
	 */
	@Override
	public final void updateBoolean(int columnIndex, boolean x) throws SQLException {
		try {
			resultSet.updateBoolean(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a byte value. Range and type checks are the driver's.
	 */
	@Override
	public final void updateByte(int columnIndex, byte x) throws SQLException {
		try {
			resultSet.updateByte(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a short value on the delegate.
	 */
	@Override
	public final void updateShort(int columnIndex, short x) throws SQLException {
		try {
			resultSet.updateShort(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages an int value. A closed delegate fails and the failure is converted inline.
	 */
	@Override
	public final void updateInt(int columnIndex, int x) throws SQLException {
		try {
			resultSet.updateInt(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a long value on the delegate's current or insert row.
	 */
	@Override
	public final void updateLong(int columnIndex, long x) throws SQLException {
		try {
			resultSet.updateLong(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a float value. No conversion happens in this class.
	 */
	@Override
	public final void updateFloat(int columnIndex, float x) throws SQLException {
		try {
			resultSet.updateFloat(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a double value on the delegate.
	 */
	@Override
	public final void updateDouble(int columnIndex, double x) throws SQLException {
		try {
			resultSet.updateDouble(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a BigDecimal. Passing null is handled by the driver the same way as any other value.
	 */
	@Override
	public final void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {
		try {
			resultSet.updateBigDecimal(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a String by column index.
	 */
	@Override
	public final void updateString(int columnIndex, String x) throws SQLException {
		try {
			resultSet.updateString(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a byte array. The array reference goes to the driver as is.
	 */
	@Override
	public final void updateBytes(int columnIndex, byte[] x) throws SQLException {
		try {
			resultSet.updateBytes(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a date using the driver's default calendar handling.
	 */
	@Override
	public final void updateDate(int columnIndex, Date x) throws SQLException {
		try {
			resultSet.updateDate(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a time value on the delegate.
	 */
	@Override
	public final void updateTime(int columnIndex, Time x) throws SQLException {
		try {
			resultSet.updateTime(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a timestamp on the delegate.
	 */
	@Override
	public final void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		try {
			resultSet.updateTimestamp(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Int-length stream form. The driver reads up to length bytes from x; the wrapper neither
	 * reads nor closes the stream.
	 */
	@Override
	public final void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		try {
			resultSet.updateAsciiStream(columnIndex, x, length);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Binary stream with an int length. The stream is passed through unread.
	 */
	@Override
	public final void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		try {
			resultSet.updateBinaryStream(columnIndex, x, length);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Character stream with an int length, passed to the delegate without buffering.
	 */
	@Override
	public final void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		try {
			resultSet.updateCharacterStream(columnIndex, x, length);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * scaleOrLength is the decimal scale for numeric types or the length for streams, as JDBC
	 * defines it. The choice between the two is the driver's.
	 */
	@Override
	public final void updateObject(int columnIndex, Object x, int scaleOrLength)
			throws SQLException {
		try {
			resultSet.updateObject(columnIndex, x, scaleOrLength);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages an object with the driver's default SQL type mapping.
	 */
	@Override
	public final void updateObject(int columnIndex, Object x) throws SQLException {
		try {
			resultSet.updateObject(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Label forms of the update methods behave like the index forms, apart from the label lookup
	 * the driver does.
	 */
	@Override
	public final void updateNull(String columnLabel) throws SQLException {
		try {
			resultSet.updateNull(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a boolean by label.
	 */
	@Override
	public final void updateBoolean(String columnLabel, boolean x) throws SQLException {
		try {
			resultSet.updateBoolean(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a byte by label.
	 */
	@Override
	public final void updateByte(String columnLabel, byte x) throws SQLException {
		try {
			resultSet.updateByte(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a short by label.
	 */
	@Override
	public final void updateShort(String columnLabel, short x) throws SQLException {
		try {
			resultSet.updateShort(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages an int by label. An unknown label fails in the driver and is rethrown here.
	 */
	@Override
	public final void updateInt(String columnLabel, int x) throws SQLException {
		try {
			resultSet.updateInt(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a long by label.
	 */
	@Override
	public final void updateLong(String columnLabel, long x) throws SQLException {
		try {
			resultSet.updateLong(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a float by label.
	 */
	@Override
	public final void updateFloat(String columnLabel, float x) throws SQLException {
		try {
			resultSet.updateFloat(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a double by label.
	 */
	@Override
	public final void updateDouble(String columnLabel, double x) throws SQLException {
		try {
			resultSet.updateDouble(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a BigDecimal by label.
	 */
	@Override
	public final void updateBigDecimal(String columnLabel, BigDecimal x)
			throws SQLException {
		try {
			resultSet.updateBigDecimal(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a String by label.
	 */
	@Override
	public final void updateString(String columnLabel, String x) throws SQLException {
		try {
			resultSet.updateString(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a byte array by label.
	 */
	@Override
	public final void updateBytes(String columnLabel, byte[] x) throws SQLException {
		try {
			resultSet.updateBytes(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a date by label.
	 */
	@Override
	public final void updateDate(String columnLabel, Date x) throws SQLException {
		try {
			resultSet.updateDate(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a time by label.
	 */
	@Override
	public final void updateTime(String columnLabel, Time x) throws SQLException {
		try {
			resultSet.updateTime(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a timestamp by label.
	 */
	@Override
	public final void updateTimestamp(String columnLabel, Timestamp x)
			throws SQLException {
		try {
			resultSet.updateTimestamp(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Ascii stream by label with an int length. The driver reads the stream.
	 */
	@Override
	public final void updateAsciiStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		try {
			resultSet.updateAsciiStream(columnLabel, x, length);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Binary stream by label with an int length.
	 */
	@Override
	public final void updateBinaryStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		try {
			resultSet.updateBinaryStream(columnLabel, x, length);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Character stream by label. The reader is handed to the delegate unchanged.
	 */
	@Override
	public final void updateCharacterStream(String columnLabel, Reader reader,
			int length) throws SQLException {
		try {
			resultSet.updateCharacterStream(columnLabel, reader, length);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Label form of the scale-or-length updateObject.
	 */
	@Override
	public final void updateObject(String columnLabel, Object x, int scaleOrLength)
			throws SQLException {
		try {
			resultSet.updateObject(columnLabel, x, scaleOrLength);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Label form of updateObject using the default mapping.
	 */
	@Override
	public final void updateObject(String columnLabel, Object x) throws SQLException {
		try {
			resultSet.updateObject(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Writes the insert row staged on the delegate. moveToInsertRow must come first; because both
	 * calls reach the same delegate, the pair works across this wrapper.
	 */
	@Override
	public final void insertRow() throws SQLException {
		try {
			resultSet.insertRow();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Sends staged changes for the current row to the database through the delegate. Staged values
	 * are lost if the cursor moves before this call.
	 */
	@Override
	public final void updateRow() throws SQLException {
		try {
			resultSet.updateRow();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Deletes the delegate's current row, which needs an updatable result set.
	 */
	@Override
	public final void deleteRow() throws SQLException {
		try {
			resultSet.deleteRow();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Reloads the current row from the database, discarding any updates staged since the last
	 * updateRow.
	 */
	@Override
	public final void refreshRow() throws SQLException {
		try {
			resultSet.refreshRow();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Drops staged changes on the current row. It must be called before updateRow to have any
	 * effect.
	 */
	@Override
	public final void cancelRowUpdates() throws SQLException {
		try {
			resultSet.cancelRowUpdates();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Switches the delegate to its insert row. Later update calls then stage values there until
	 * moveToCurrentRow.
	 */
	@Override
	public final void moveToInsertRow() throws SQLException {
		try {
			resultSet.moveToInsertRow();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Returns the delegate from the insert row to the row it was on before.
	 */
	@Override
	public final void moveToCurrentRow() throws SQLException {
		try {
			resultSet.moveToCurrentRow();
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * The only method that neither delegates nor has a try block. It cannot throw and returns the
	 * stored statement even after close.
	 */
	@Override
	public final Statement getStatement() throws SQLException {
		return statement;
	}

	/**
	 * Uses the caller's type map for user-defined types. The map goes to the driver untouched.
	 */
	@Override
	public final Object getObject(int columnIndex, Map<String, Class<?>> map)
			throws SQLException {
		Object r = null;
		try {
			r = resultSet.getObject(columnIndex, map);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Returns the driver's Ref. Many drivers do not support REF columns and throw, which is
	 * converted.
	 */
	@Override
	public final Ref getRef(int columnIndex) throws SQLException {
		Ref r = null;
		try {
			r = resultSet.getRef(columnIndex);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Returns the driver's Blob directly. Its lifetime follows the driver's rules, not this
	 * wrapper's close.
	 */
	@Override
	public final Blob getBlob(int columnIndex) throws SQLException {
		try {
			return resultSet.getBlob(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Returns the driver's Clob, with the inline conversion on failure.
	 */
	@Override
	public final Clob getClob(int columnIndex) throws SQLException {
		Clob r = null;
		try {
			r = resultSet.getClob(columnIndex);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Returns the driver's Array object, not a Java array.
	 */
	@Override
	public final Array getArray(int columnIndex) throws SQLException {
		Array r = null;
		try {
			r = resultSet.getArray(columnIndex);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getObject with a type map.
	 */
	@Override
	public final Object getObject(String columnLabel, Map<String, Class<?>> map)
			throws SQLException {
		Object r = null;
		try {
			r = resultSet.getObject(columnLabel, map);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getRef.
	 */
	@Override
	public final Ref getRef(String columnLabel) throws SQLException {
		Ref r = null;
		try {
			r = resultSet.getRef(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getBlob, using the inline conversion, unlike the index form.
	 */
	@Override
	public final Blob getBlob(String columnLabel) throws SQLException {
		Blob r = null;
		try {
			r = resultSet.getBlob(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getClob.
	 */
	@Override
	public final Clob getClob(String columnLabel) throws SQLException {
		Clob r = null;
		try {
			r = resultSet.getClob(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getArray.
	 */
	@Override
	public final Array getArray(String columnLabel) throws SQLException {
		Array r = null;
		try {
			r = resultSet.getArray(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * The Calendar supplies the time zone the driver uses to build the Date. A null cal means the
	 * driver's default.
	 */
	@Override
	public final Date getDate(int columnIndex, Calendar cal) throws SQLException {
		Date r = null;
		try {
			r = resultSet.getDate(columnIndex, cal);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getDate with a calendar.
	 */
	@Override
	public final Date getDate(String columnLabel, Calendar cal) throws SQLException {
		Date r = null;
		try {
			r = resultSet.getDate(columnLabel, cal);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Calendar-aware time getter. Time zone arithmetic happens in the driver.
	 */
	@Override
	public final Time getTime(int columnIndex, Calendar cal) throws SQLException {
		Time r = null;
		try {
			r = resultSet.getTime(columnIndex, cal);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getTime with a calendar.
	 */
	@Override
	public final Time getTime(String columnLabel, Calendar cal) throws SQLException {
		Time r = null;
		try {
			r = resultSet.getTime(columnLabel, cal);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Calendar-aware timestamp getter, forwarded unchanged.
	 */
	@Override
	public final Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		Timestamp r = null;
		try {
			r = resultSet.getTimestamp(columnIndex, cal);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getTimestamp with a calendar.
	 */
	@Override
	public final Timestamp getTimestamp(String columnLabel, Calendar cal)
			throws SQLException {
		Timestamp r = null;
		try {
			r = resultSet.getTimestamp(columnLabel, cal);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * A malformed URL in the column is reported by the driver as an SQLException, which passes
	 * through unchanged.
	 */
	@Override
	public final URL getURL(int columnIndex) throws SQLException {
		URL r = null;
		try {
			r = resultSet.getURL(columnIndex);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Label form of getURL.
	 */
	@Override
	public final URL getURL(String columnLabel) throws SQLException {
		URL r = null;
		try {
			r = resultSet.getURL(columnLabel);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
		return r;
	}

	/**
	 * Stages a Ref by index. Support depends on the driver.
	 */
	@Override
	public final void updateRef(int columnIndex, Ref x) throws SQLException {
		try {
			resultSet.updateRef(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a Ref by label.
	 */
	@Override
	public final void updateRef(String columnLabel, Ref x) throws SQLException {
		try {
			resultSet.updateRef(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a Blob by index.
	 */
	@Override
	public final void updateBlob(int columnIndex, Blob x) throws SQLException {
		try {
			resultSet.updateBlob(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a Blob by label.
	 */
	@Override
	public final void updateBlob(String columnLabel, Blob x) throws SQLException {
		try {
			resultSet.updateBlob(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a Clob by index.
	 */
	@Override
	public final void updateClob(int columnIndex, Clob x) throws SQLException {
		try {
			resultSet.updateClob(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages a Clob by label.
	 */
	@Override
	public final void updateClob(String columnLabel, Clob x) throws SQLException {
		try {
			resultSet.updateClob(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages an Array by index.
	 */
	@Override
	public final void updateArray(int columnIndex, Array x) throws SQLException {
		try {
			resultSet.updateArray(columnIndex, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Stages an Array by label.
	 */
	@Override
	public final void updateArray(String columnLabel, Array x) throws SQLException {
		try {
			resultSet.updateArray(columnLabel, x);
		}
		catch (Exception e) {
			Throwable t = e;
			if (!(t instanceof SQLException)) {
				t = new SQLException(e.toString(), "Unexpected exception");
			}
			throw (SQLException)t;
		}
	}

	/**
	 * Returns the delegate's holdability, meaning whether its cursor survives a commit.
	 */
	@Override
	public final int getHoldability() throws SQLException {
		try {
			return resultSet.getHoldability();
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * National-character reader by label, from the delegate.
	 */
	@Override
	public final Reader getNCharacterStream(String columnLabel) throws SQLException {
		try {
			return resultSet.getNCharacterStream(columnLabel);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * National-character reader by index.
	 */
	@Override
	public final Reader getNCharacterStream(int columnIndex) throws SQLException {
		try {
			return resultSet.getNCharacterStream(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Returns the driver's NClob by label.
	 */
	@Override
	public final NClob getNClob(String columnLabel) throws SQLException {
		try {
			return resultSet.getNClob(columnLabel);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Returns the driver's NClob by index.
	 */
	@Override
	public final NClob getNClob(int columnIndex) throws SQLException {
		try {
			return resultSet.getNClob(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * National-character string by label. A NULL column yields null.
	 */
	@Override
	public final String getNString(String columnLabel) throws SQLException {
		try {
			return resultSet.getNString(columnLabel);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * National-character string by index.
	 */
	@Override
	public final String getNString(int columnIndex) throws SQLException {
		try {
			return resultSet.getNString(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Typed getObject. The driver decides whether the requested class, such as
	 * java.time.LocalDate, is supported, and an unsupported type throws and is converted.
	 */
	@Override
	public final <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		try {
			return resultSet.getObject(columnLabel, type);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Index form of typed getObject.
	 */
	@Override
	public final <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		try {
			return resultSet.getObject(columnIndex, type);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Returns the driver's RowId for the labelled column.
	 */
	@Override
	public final RowId getRowId(String columnLabel) throws SQLException {
		try {
			return resultSet.getRowId(columnLabel);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Returns the driver's RowId for the indexed column.
	 */
	@Override
	public final RowId getRowId(int columnIndex) throws SQLException {
		try {
			return resultSet.getRowId(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Returns the driver's SQLXML object by label.
	 */
	@Override
	public final SQLXML getSQLXML(String columnLabel) throws SQLException {
		try {
			return resultSet.getSQLXML(columnLabel);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Returns the driver's SQLXML object by index.
	 */
	@Override
	public final SQLXML getSQLXML(int columnIndex) throws SQLException {
		try {
			return resultSet.getSQLXML(columnIndex);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Reports the delegate's state. Because close only forwards, a closed wrapper and a closed
	 * delegate are the same condition here.
	 */
	@Override
	public final boolean isClosed() throws SQLException {
		try {
			return resultSet.isClosed();
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Length-less stream updates make the driver read x until end of stream.
	 */
	@Override
	public final void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		try {
			resultSet.updateAsciiStream(columnLabel, x);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Index form of the length-less ascii update.
	 */
	@Override
	public final void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		try {
			resultSet.updateAsciiStream(columnIndex, x);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Long-length form of the ascii update, for sizes beyond the int overloads.
	 */
	@Override
	public final void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		try {
			resultSet.updateAsciiStream(columnLabel, x, length);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Index form of the long-length ascii update.
	 */
	@Override
	public final void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		try {
			resultSet.updateAsciiStream(columnIndex, x, length);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Length-less binary update. The driver reads x to its end.
	 */
	@Override
	public final void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		try {
			resultSet.updateBinaryStream(columnLabel, x);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Index form of the length-less binary update.
	 */
	@Override
	public final void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		try {
			resultSet.updateBinaryStream(columnIndex, x);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Long-length binary update by label.
	 */
	@Override
	public final void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		try {
			resultSet.updateBinaryStream(columnLabel, x, length);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Long-length binary update by index.
	 */
	@Override
	public final void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		try {
			resultSet.updateBinaryStream(columnIndex, x, length);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Builds the Blob value from a stream read by the driver.
	 */
	@Override
	public final void updateBlob(String columnLabel, InputStream x) throws SQLException {
		try {
			resultSet.updateBlob(columnLabel, x);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Index form of updateBlob from a stream.
	 */
	@Override
	public final void updateBlob(int columnIndex, InputStream x) throws SQLException {
		try {
			resultSet.updateBlob(columnIndex, x);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Stream Blob update by label, limited to length bytes.
	 */
	@Override
	public final void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		try {
			resultSet.updateBlob(columnLabel, x, length);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Stream Blob update by index, limited to length bytes.
	 */
	@Override
	public final void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		try {
			resultSet.updateBlob(columnIndex, x, length);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Length-less character stream update. The reader is consumed by the driver.
	 */
	@Override
	public final void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		try {
			resultSet.updateCharacterStream(columnLabel, reader);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Index form of the length-less character update.
	 */
	@Override
	public final void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
		try {
			resultSet.updateCharacterStream(columnIndex, reader);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Long-length character update by label.
	 */
	@Override
	public final void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		try {
			resultSet.updateCharacterStream(columnLabel, reader, length);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Long-length character update by index.
	 */
	@Override
	public final void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
		try {
			resultSet.updateCharacterStream(columnIndex, reader, length);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Builds a Clob value from the reader inside the driver.
	 */
	@Override
	public final void updateClob(String columnLabel, Reader reader) throws SQLException {
		try {
			resultSet.updateClob(columnLabel, reader);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Index form of updateClob from a reader.
	 */
	@Override
	public final void updateClob(int columnIndex, Reader reader) throws SQLException {
		try {
			resultSet.updateClob(columnIndex, reader);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Reader-based Clob update by label with a length.
	 */
	@Override
	public final void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		try {
			resultSet.updateClob(columnLabel, reader, length);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Reader-based Clob update by index with a length.
	 */
	@Override
	public final void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		try {
			resultSet.updateClob(columnIndex, reader, length);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * National-character stream update by label, with no length.
	 */
	@Override
	public final void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		try {
			resultSet.updateNCharacterStream(columnLabel, reader);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Index form of the national-character stream update.
	 */
	@Override
	public final void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
		try {
			resultSet.updateNCharacterStream(columnIndex, reader);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * National-character stream update by label with a long length.
	 */
	@Override
	public final void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		try {
			resultSet.updateNCharacterStream(columnLabel, reader, length);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * National-character stream update by index with a long length.
	 */
	@Override
	public final void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
		try {
			resultSet.updateNCharacterStream(columnIndex, reader, length);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Stages an NClob object by label.
	 */
	@Override
	public final void updateNClob(String columnLabel, NClob x) throws SQLException {
		try {
			resultSet.updateNClob(columnLabel, x);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Builds an NClob from a reader by label.
	 */
	@Override
	public final void updateNClob(String columnLabel, Reader reader) throws SQLException {
		try {
			resultSet.updateNClob(columnLabel, reader);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Stages an NClob object by index.
	 */
	@Override
	public final void updateNClob(int columnIndex, NClob x) throws SQLException {
		try {
			resultSet.updateNClob(columnIndex, x);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Builds an NClob from a reader by index.
	 */
	@Override
	public final void updateNClob(int columnIndex, Reader reader) throws SQLException {
		try {
			resultSet.updateNClob(columnIndex, reader);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Reader-based NClob update by label with a length.
	 */
	@Override
	public final void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		try {
			resultSet.updateNClob(columnLabel, reader, length);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Reader-based NClob update by index with a length.
	 */
	@Override
	public final void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		try {
			resultSet.updateNClob(columnIndex, reader, length);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Stages a national-character string by label.
	 */
	@Override
	public final void updateNString(String columnLabel, String x) throws SQLException {
		try {
			resultSet.updateNString(columnLabel, x);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Stages a national-character string by index.
	 */
	@Override
	public final void updateNString(int columnIndex, String x) throws SQLException {
		try {
			resultSet.updateNString(columnIndex, x);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Stages a RowId by label. Most drivers reject RowId updates, and that failure is converted.
	 */
	@Override
	public final void updateRowId(String columnLabel, RowId x) throws SQLException {
		try {
			resultSet.updateRowId(columnLabel, x);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Stages a RowId by index.
	 */
	@Override
	public final void updateRowId(int columnIndex, RowId x) throws SQLException {
		try {
			resultSet.updateRowId(columnIndex, x);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Stages an SQLXML value by label.
	 */
	@Override
	public final void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		try {
			resultSet.updateSQLXML(columnLabel, x);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Stages an SQLXML value by index.
	 */
	@Override
	public final void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		try {
			resultSet.updateSQLXML(columnIndex, x);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Asks only the delegate, so the answer describes the driver's result set. This wrapper's own
	 * type is never checked.
	 */
	@Override
	public final boolean isWrapperFor(Class<?> iface) throws SQLException {
		try {
			return resultSet.isWrapperFor(iface);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

	/**
	 * Returns whatever the delegate's unwrap gives. The result never comes from this wrapper
	 * itself, so calls made on it skip this class's exception conversion.
	 */
	@Override
	public final <T> T unwrap(Class<T> iface) throws SQLException {
		try {
			return resultSet.unwrap(iface);
		}
		catch (Exception e) {
			throw toSqlException(e);
		}
	}

}
