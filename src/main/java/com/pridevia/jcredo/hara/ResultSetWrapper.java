/*
 * Presents a driver ResultSet as a JDBC ResultSet tied to the library's StatementWrapper. The
 * constructor keeps the driver result set and the producing statement, then runs the inherited
 * checkClosed, and getCloseSupportOwner returns that statement to the inherited close support.
 * Nearly every method forwards to the driver result set unchanged, so driver objects and
 * exceptions reach the caller as is. The two exceptions are close, which runs the inherited close
 * first and then closes the driver result set, handing any SQLException to SQLExcp.regular, and
 * getStatement, which returns the wrapper statement instead of the driver's.
 */
package com.pridevia.jcredo.hara;

import com.pridevia.jcredo.core.CloseSupport;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.util.OwnedCloseSupport;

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
 * A wrapper over the real ResultSet.
 */
public class ResultSetWrapper extends OwnedCloseSupport
                              implements ResultSet {

  /**
   * Driver result set that does the real work; final and set once in the constructor, so every
   * forwarded call goes to the same object.
   */
  private final ResultSet delegate;
  /**
   * Statement wrapper that produced this result set; it is both the close-support owner and the
   * value getStatement returns, so getStatement hands back the wrapper, not the driver's
   * statement.
   */
  private final StatementWrapper statement;

  /**
   * Initialise a new wrapper over a successfull query.
   * @param delegateResultSet The wrapped result set doing the real work.
   * @param stmt The statement that produced the result set.
   */
  public ResultSetWrapper(ResultSet delegateResultSet,
                          StatementWrapper stmt) {
    this.delegate = delegateResultSet;
    this.statement = stmt;
    // Runs after both fields are assigned, so if the inherited check consults getCloseSupportOwner
    // it sees the statement rather than null.
    checkClosed();
  }

  /**
   * Names the producing StatementWrapper as this object's owner for the inherited close support;
   * since the field is final, the owner cannot change after construction.
   */
  protected final CloseSupport getCloseSupportOwner() {
      return statement;
  }

  /** See {@link java.sql.ResultSet#next} */
  public final boolean next() throws SQLException {
      // Moves the driver cursor forward one row; the cursor starts before the first row, so the
      // first call lands on row 1, and on an empty result the first call already returns false.
      return delegate.next();
  }

  /** See {@link java.sql.ResultSet#close} */
  public final void close() {
    // The inherited close runs before the driver is touched, so this wrapper's own close handling
    // has run even if the driver close below fails.
    super.close();
    // close is declared without throws, so the checked SQLException from the driver cannot leave
    // this method as is and is handed to SQLExcp.regular instead.
    try {
      delegate.close();
    } catch (SQLException e) {
      SQLExcp.regular(e);
    }
  }

  /** See {@link java.sql.ResultSet#wasNull} */
  public final boolean wasNull() throws SQLException {
      // True when the last column read was SQL NULL; primitive getters return 0 or false for NULL,
      // so a getInt result of 0 needs this call to tell NULL from a stored zero.
      return delegate.wasNull();
  }

  /** See {@link java.sql.ResultSet#getString} */
  public final String getString(int columnIndex) throws SQLException {
      // Column indexes are 1-based, so getString(1) reads the first column of the current row; a
      // read is valid only while the cursor is on a row.
      return delegate.getString(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getBoolean} */
  public final boolean getBoolean(int columnIndex) throws SQLException {
    return delegate.getBoolean(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getByte} */
  public final byte getByte(int columnIndex) throws SQLException {
      return delegate.getByte(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getShort} */
  public final short getShort(int columnIndex) throws SQLException {
      return delegate.getShort(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getInt} */
  public final int getInt(int columnIndex) throws SQLException {
      // Primitive getters return 0 for SQL NULL, and the driver raises SQLException for a
      // conversion it does not support; call wasNull afterwards to tell NULL from a stored 0.
      return delegate.getInt(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getLong} */
  public final long getLong(int columnIndex) throws SQLException {
      return delegate.getLong(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getFloat} */
  public final float getFloat(int columnIndex) throws SQLException {
      return delegate.getFloat(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getDouble} */
  public final double getDouble(int columnIndex) throws SQLException {
      return delegate.getDouble(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getBigDecimal} */
  public final BigDecimal getBigDecimal(int columnIndex, int scale)
    throws SQLException {
    // Deprecated scale form: the value comes back with scale digits after the decimal point; the
    // overloads without scale further down return the value at its own scale.
    return delegate.getBigDecimal(columnIndex, scale);
  }

  /** See {@link java.sql.ResultSet#getBytes} */
  public final byte [] getBytes(int columnIndex) throws SQLException {
      return delegate.getBytes(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getDate} */
  public final Date getDate(int columnIndex) throws SQLException {
      return delegate.getDate(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getTime} */
  public final Time getTime(int columnIndex) throws SQLException {
      return delegate.getTime(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getTimestamp} */
  public final Timestamp getTimestamp(int columnIndex) throws SQLException {
      return delegate.getTimestamp(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getAsciiStream} */
  public final java.io.InputStream getAsciiStream(int columnIndex)
    throws SQLException {
      // Stream getters hand back the driver's stream for the column; under JDBC it must be read
      // before the next getter call or cursor move, since those may close it.
      return delegate.getAsciiStream(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getUnicodeStream} */
  public final java.io.InputStream getUnicodeStream(int columnIndex)
    throws SQLException {
      // getUnicodeStream is deprecated in JDBC; getCharacterStream is its replacement and is
      // forwarded the same way.
      return delegate.getUnicodeStream(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getBinaryStream} */
  public final java.io.InputStream getBinaryStream(int columnIndex)
    throws SQLException {
      return delegate.getBinaryStream(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getString} */
  public final String getString(String columnName)
    throws SQLException {
      // Name-based getters find the column by label, case-insensitively under JDBC; with duplicate
      // labels the first matching column is used, so two columns both labelled ID resolve to the
      // leftmost one.
      return delegate.getString(columnName);
  }

  /** See {@link java.sql.ResultSet#getBoolean} */
  public final boolean getBoolean(String columnName)
    throws SQLException {
      return delegate.getBoolean(columnName);
  }

  /** See {@link java.sql.ResultSet#getByte} */
  public final byte getByte(String columnName)
    throws SQLException {
      return delegate.getByte(columnName);
  }

  /** See {@link java.sql.ResultSet#getShort} */
  public final short getShort(String columnName)
    throws SQLException {
      return delegate.getShort(columnName);
  }

  /** See {@link java.sql.ResultSet#getInt} */
  public final int getInt(String columnName)
    throws SQLException {
      return delegate.getInt(columnName);
  }

  /** See {@link java.sql.ResultSet#getLong} */
  public final long getLong(String columnName)
    throws SQLException {
      return delegate.getLong(columnName);
  }

  /** See {@link java.sql.ResultSet#getFloat} */
  public final float getFloat(String columnName)
    throws SQLException {
      return delegate.getFloat(columnName);
  }

  /** See {@link java.sql.ResultSet#getDouble} */
  public final double getDouble(String columnName)
    throws SQLException {
      return delegate.getDouble(columnName);
  }

  /** See {@link java.sql.ResultSet#getBigDecimal} */
  public final BigDecimal getBigDecimal(String columnName, int scale)
    throws SQLException {
      return delegate.getBigDecimal(columnName, scale);
  }

  /** See {@link java.sql.ResultSet#getBytes} */
  public final byte [] getBytes(String columnName)
    throws SQLException {
      return delegate.getBytes(columnName);
  }

  /** See {@link java.sql.ResultSet#getDate} */
  public final Date getDate(String columnName)
    throws SQLException {
      return delegate.getDate(columnName);
  }

  /** See {@link java.sql.ResultSet#getTime} */
  public final Time getTime(String columnName)
    throws SQLException {
      return delegate.getTime(columnName);
  }

  /** See {@link java.sql.ResultSet#getTimestamp} */
  public final Timestamp getTimestamp(String columnName)
    throws SQLException {
      return delegate.getTimestamp(columnName);
  }

  /** See {@link java.sql.ResultSet#getAsciiStream} */
  public final java.io.InputStream getAsciiStream(String columnName)
    throws SQLException {
      return delegate.getAsciiStream(columnName);
  }

  /** See {@link java.sql.ResultSet#getUnicodeStream} */
  public final java.io.InputStream getUnicodeStream(String columnName)
    throws SQLException {
      return delegate.getUnicodeStream(columnName);
  }

  /** See {@link java.sql.ResultSet#getBinaryStream} */
  public final java.io.InputStream getBinaryStream(String columnName)
    throws SQLException {
      return delegate.getBinaryStream(columnName);
  }

  /** See {@link java.sql.ResultSet#getWarnings} */
  public final SQLWarning getWarnings() throws SQLException {
      // The driver's warning chain for this result set; clearWarnings empties it, and under JDBC
      // reading a new row clears it too.
      return delegate.getWarnings();
  }

  /** See {@link java.sql.ResultSet#clearWarnings} */
  public final void clearWarnings() throws SQLException {
      delegate.clearWarnings();
  }

  /** See {@link java.sql.ResultSet#getCursorName} */
  public final String getCursorName() throws SQLException {
      return delegate.getCursorName();
  }

  /** See {@link java.sql.ResultSet#getMetaData} */
  public final ResultSetMetaData getMetaData() throws SQLException {
      // Returns the driver's metadata object directly; column counts and types are reported by the
      // driver unchanged.
      return delegate.getMetaData();
  }

  /** See {@link java.sql.ResultSet#getObject} */
  public final Object getObject(int columnIndex)
    throws SQLException {
      return delegate.getObject(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getObject} */
  public final Object getObject(String columnName)
    throws SQLException {
      return delegate.getObject(columnName);
  }

  /** See {@link java.sql.ResultSet#findColumn} */
  public final int findColumn(String columnName) throws SQLException {
      // Maps a column label to its 1-based index, for example the second selected column yields 2,
      // so a loop can resolve a name once and then read by position.
      return delegate.findColumn(columnName);
  }


  /* After interface JDBC 2.0 */

  /** See {@link java.sql.ResultSet#getCharacterStream} */
  public final java.io.Reader getCharacterStream(int columnIndex)
    throws SQLException {
      // Character reader for text columns; like the byte streams, it should be consumed before the
      // next column read.
      return delegate.getCharacterStream(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getCharacterStream} */
  public final java.io.Reader getCharacterStream(String columnName)
    throws SQLException {
      return delegate.getCharacterStream(columnName);
  }

  /** See {@link java.sql.ResultSet#getBigDecimal} */
  public final BigDecimal getBigDecimal(int columnIndex)
    throws SQLException {
      // Full-scale BigDecimal read; SQL NULL comes back as null, so wasNull is not needed for this
      // getter.
      return delegate.getBigDecimal(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getBigDecimal} */
  public final BigDecimal getBigDecimal(String columnName)
    throws SQLException {
      return delegate.getBigDecimal(columnName);
  }

  /** See {@link java.sql.ResultSet#isBeforeFirst} */
  public final boolean isBeforeFirst() throws SQLException {
      return delegate.isBeforeFirst();
  }

  /** See {@link java.sql.ResultSet#isAfterLast} */
  public final boolean isAfterLast() throws SQLException {
      return delegate.isAfterLast();
  }

  /** See {@link java.sql.ResultSet#isFirst} */
  public final boolean isFirst() throws SQLException {
      return delegate.isFirst();
  }

  /** See {@link java.sql.ResultSet#isLast} */
  public final boolean isLast() throws SQLException {
      return delegate.isLast();
  }

  /** See {@link java.sql.ResultSet#beforeFirst} */
  public final void beforeFirst() throws SQLException {
      // Moves other than forward need a scrollable result set; on a TYPE_FORWARD_ONLY set the
      // driver raises SQLException for this and the backward or absolute moves that follow.
      delegate.beforeFirst();
  }

  /** See {@link java.sql.ResultSet#afterLast} */
  public final void afterLast() throws SQLException {
      delegate.afterLast();
  }

  /** See {@link java.sql.ResultSet#first} */
  public final boolean first() throws SQLException {
      return delegate.first();
  }

  /** See {@link java.sql.ResultSet#last} */
  public final boolean last() throws SQLException {
      return delegate.last();
  }

  /** See {@link java.sql.ResultSet#getRow} */
  public final int getRow() throws SQLException {
      // Current row number starting at 1, or 0 when there is no current row, such as before the
      // first or after the last row.
      return delegate.getRow();
  }

  /** See {@link java.sql.ResultSet#absolute} */
  public final boolean absolute(int row) throws SQLException {
      // Positive numbers count from the start and negative ones from the end: absolute(1) is the
      // first row, absolute(-1) the last, and absolute(0) moves before the first row and returns
      // false.
      return delegate.absolute(row);
  }

  /** See {@link java.sql.ResultSet#relative} */
  public final boolean relative(int rows) throws SQLException {
      // Moves by a signed offset from the current row, for example relative(-2) from row 5 lands
      // on row 3; relative(0) leaves the cursor where it is.
      return delegate.relative(rows);
  }

  /** See {@link java.sql.ResultSet#previous} */
  public final boolean previous() throws SQLException {
    // Steps back one row; false means the cursor is now before the first row, and a forward-only
    // result set rejects the call.
    return delegate.previous();
  }

  /** See {@link java.sql.ResultSet#setFetchDirection} */
  public final void setFetchDirection(int direction) throws SQLException {
    // Direction is a hint such as FETCH_FORWARD or FETCH_REVERSE; under JDBC a forward-only result
    // set accepts only FETCH_FORWARD.
    delegate.setFetchDirection(direction);
  }

  /** See {@link java.sql.ResultSet#getFetchDirection} */
  public final int getFetchDirection() throws SQLException {
    return delegate.getFetchDirection();
  }

  /** See {@link java.sql.ResultSet#setFetchSize} */
  public final void setFetchSize(int rows) throws SQLException {
    // Fetch size is a hint for how many rows the driver fetches per round trip; 0 leaves the
    // choice to the driver.
    delegate.setFetchSize(rows);
  }

  /** See {@link java.sql.ResultSet#getFetchSize} */
  public final int getFetchSize() throws SQLException {
    return delegate.getFetchSize();
  }

  /** See {@link java.sql.ResultSet#getType} */
  public final int getType() throws SQLException {
      // Type and concurrency were fixed when the statement was created; the update methods below
      // work only when getConcurrency reports CONCUR_UPDATABLE.
      return delegate.getType();
  }

  /** See {@link java.sql.ResultSet#getConcurrency} */
  public final int getConcurrency() throws SQLException {
      return delegate.getConcurrency();
  }

  /** See {@link java.sql.ResultSet#rowUpdated} */
  public final boolean rowUpdated() throws SQLException {
      // rowUpdated, rowInserted and rowDeleted report whether the driver detected a change to the
      // current row; their answers depend on what changes the driver can see.
      return delegate.rowUpdated();
  }

  /** See {@link java.sql.ResultSet#rowInserted} */
  public final boolean rowInserted() throws SQLException {
      return delegate.rowInserted();
  }

  /** See {@link java.sql.ResultSet#rowDeleted} */
  public final boolean rowDeleted() throws SQLException {
      return delegate.rowDeleted();
  }

  /** See {@link java.sql.ResultSet#updateNull} */
  public final void updateNull(int columnIndex) throws SQLException {
      // Update methods change only the current row in the result set or the insert row; nothing
      // reaches the database until updateRow or insertRow runs, and moving the cursor first
      // discards the changes.
      delegate.updateNull(columnIndex);
  }

  /** See {@link java.sql.ResultSet#updateBoolean} */
  public final void updateBoolean(int columnIndex, boolean x)
    throws SQLException {
      delegate.updateBoolean(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateByte} */
  public final void updateByte(int columnIndex, byte x)
    throws SQLException {
      delegate.updateByte(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateShort} */
  public final void updateShort(int columnIndex, short x)
    throws SQLException {
      delegate.updateShort(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateInt} */
  public final void updateInt(int columnIndex, int x)
    throws SQLException {
      delegate.updateInt(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateLong} */
  public final void updateLong(int columnIndex, long x)
    throws SQLException {
      delegate.updateLong(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateFloat} */
  public final void updateFloat(int columnIndex, float x)
    throws SQLException {
      delegate.updateFloat(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateDouble} */
  public final void updateDouble(int columnIndex, double x)
    throws SQLException {
      delegate.updateDouble(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateBigDecimal} */
  public final void updateBigDecimal(int columnIndex, BigDecimal x)
    throws SQLException {
      delegate.updateBigDecimal(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateString} */
  public final void updateString(int columnIndex, String x)
    throws SQLException {
      delegate.updateString(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateBytes} */
  public final void updateBytes(int columnIndex, byte [] x)
    throws SQLException {
      delegate.updateBytes(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateDate} */
  public final void updateDate(int columnIndex, Date x)
    throws SQLException {
      delegate.updateDate(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateTime} */
  public final void updateTime(int columnIndex, Time x)
    throws SQLException {
      delegate.updateTime(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateTimestamp} */
  public final void updateTimestamp(int columnIndex, Timestamp x)
    throws SQLException {
      delegate.updateTimestamp(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateAsciiStream} */
  public final void updateAsciiStream(int columnIndex,
                                      java.io.InputStream x,
                                      int length) throws SQLException {
                                        // Older int-length stream update; the long-length forms
                                        // near the end of the class cover lengths past the int
                                        // range.
                                        delegate.updateAsciiStream(columnIndex, x, length);
                                      }

  /** See {@link java.sql.ResultSet#updateBinaryStream} */
  public final void updateBinaryStream(int columnIndex,
                                        java.io.InputStream x,
                                        int length) throws SQLException {
                                          delegate.updateBinaryStream(columnIndex, x, length);
                                        }

  /** See {@link java.sql.ResultSet#updateCharacterStream} */
  public final void updateCharacterStream(int columnIndex,
                                        java.io.Reader x,
                                        int length) throws SQLException {
                                          delegate.updateCharacterStream(columnIndex, x, length);
                                        }

  /** See {@link java.sql.ResultSet#updateObject} */
  public final void updateObject(int columnIndex, Object x, int scale)
    throws SQLException {
      // For DECIMAL and NUMERIC values the scale gives the digits after the decimal point, for
      // example 2 for an amount like 9.99; other types ignore it.
      delegate.updateObject(columnIndex, x, scale);
  }

  /** See {@link java.sql.ResultSet#updateObject} */
  public final void updateObject(int columnIndex, Object x)
    throws SQLException {
      delegate.updateObject(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateNull} */
  public final void updateNull(String columnName) throws SQLException {
      // Name-based updaters find the column label the same way the name-based getters do, then act
      // like their positional counterparts.
      delegate.updateNull(columnName);
  }

  /** See {@link java.sql.ResultSet#updateBoolean} */
  public final void updateBoolean(String columnName, boolean x)
    throws SQLException {
      delegate.updateBoolean(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateByte} */
  public final void updateByte(String columnName, byte x)
    throws SQLException {
      delegate.updateByte(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateShort} */
  public final void updateShort(String columnName, short x)
    throws SQLException {
      delegate.updateShort(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateInt} */
  public final void updateInt(String columnName, int x)
    throws SQLException {
      delegate.updateInt(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateLong} */
  public final void updateLong(String columnName, long x)
    throws SQLException {
      delegate.updateLong(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateFloat} */
  public final void updateFloat(String columnName, float x)
    throws SQLException {
      delegate.updateFloat(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateDouble} */
  public final void updateDouble(String columnName, double x)
    throws SQLException {
      delegate.updateDouble(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateBigDecimal} */
  public final void updateBigDecimal(String columnName, BigDecimal x)
    throws SQLException {
      delegate.updateBigDecimal(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateString} */
  public final void updateString(String columnName, String x)
    throws SQLException {
      delegate.updateString(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateBytes} */
  public final void updateBytes(String columnName, byte [] x)
    throws SQLException {
      delegate.updateBytes(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateDate} */
  public final void updateDate(String columnName, Date x)
    throws SQLException {
      delegate.updateDate(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateTime} */
  public final void updateTime(String columnName, Time x)
    throws SQLException {
      delegate.updateTime(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateTimestamp} */
  public final void updateTimestamp(String columnName, Timestamp x)
    throws SQLException {
      delegate.updateTimestamp(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateAsciiStream} */
  public final void updateAsciiStream(String columnName,
                                      java.io.InputStream x,
                                      int length) throws SQLException {
                                        delegate.updateAsciiStream(columnName, x, length);
                                      }

  /** See {@link java.sql.ResultSet#updateBinaryStream} */
  public final void updateBinaryStream(String columnName,
                                        java.io.InputStream x,
                                        int length) throws SQLException {
                                          delegate.updateBinaryStream(columnName, x, length);
                                        }

  /** See {@link java.sql.ResultSet#updateCharacterStream} */
  public final void updateCharacterStream(String columnName,
                                        java.io.Reader x,
                                        int length) throws SQLException {
                                          delegate.updateCharacterStream(columnName, x, length);
                                        }

  /** See {@link java.sql.ResultSet#updateObject} */
  public final void updateObject(String columnName, Object x, int scale)
    throws SQLException {
      delegate.updateObject(columnName, x, scale);
  }

  /** See {@link java.sql.ResultSet#updateObject} */
  public final void updateObject(String columnName, Object x)
    throws SQLException {
      delegate.updateObject(columnName, x);
  }

  /** See {@link java.sql.ResultSet#insertRow} */
  public final void insertRow() throws SQLException {
      // Writes the insert row to the database; valid only after moveToInsertRow and after the
      // update methods have set the needed columns.
      delegate.insertRow();
  }

  /** See {@link java.sql.ResultSet#updateRow} */
  public final void updateRow() throws SQLException {
      // Writes the pending updates of the current row to the database; calling it while on the
      // insert row raises SQLException.
      delegate.updateRow();
  }

  /** See {@link java.sql.ResultSet#deleteRow} */
  public final void deleteRow() throws SQLException {
      delegate.deleteRow();
  }

  /** See {@link java.sql.ResultSet#refreshRow} */
  public final void refreshRow() throws SQLException {
      // Reloads the current row from the database, discarding updates not yet written with
      // updateRow.
      delegate.refreshRow();
  }

  /** See {@link java.sql.ResultSet#cancelRowUpdates} */
  public final void cancelRowUpdates() throws SQLException {
      // Drops pending updates to the current row; it has no effect once updateRow has run.
      delegate.cancelRowUpdates();
  }

  /** See {@link java.sql.ResultSet#moveToInsertRow} */
  public final void moveToInsertRow() throws SQLException {
      // Typical insert order: moveToInsertRow, the update methods, insertRow, then
      // moveToCurrentRow to return the cursor to the row it was on.
      delegate.moveToInsertRow();
  }

  /** See {@link java.sql.ResultSet#moveToCurrentRow} */
  public final void moveToCurrentRow() throws SQLException {
      delegate.moveToCurrentRow();
  }

  /** See {@link java.sql.ResultSet#getStatement} */
  public final Statement getStatement() throws SQLException {
      // Returns the wrapper statement held since construction rather than asking the driver, so
      // callers stay on the library's StatementWrapper.
      return this.statement;
  }

  /** See {@link java.sql.ResultSet#getObject} */
  public final Object getObject(int columnIndex, Map arg1)
    throws SQLException {
      // The raw Map maps SQL user-defined type names to Java classes for custom mapping and is
      // passed to the driver untouched.
      return delegate.getObject(columnIndex, arg1);
    }

  /** See {@link java.sql.ResultSet#getRef} */
  public final Ref getRef(int columnIndex) throws SQLException {
      return delegate.getRef(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getBlob} */
  public final Blob getBlob(int columnIndex) throws SQLException {
      // Blob, Clob, Array and Ref objects are the driver's own, returned without a wrapper from
      // this class.
      return delegate.getBlob(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getClob} */
  public final Clob getClob(int columnIndex) throws SQLException {
      return delegate.getClob(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getArray} */
  public final Array getArray(int columnIndex) throws SQLException {
      return delegate.getArray(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getObject} */
  public final Object getObject(String columnName, Map arg1)
    throws SQLException {
      return delegate.getObject(columnName, arg1);
  }

  /** See {@link java.sql.ResultSet#getRef} */
  public final Ref getRef(String columnName) throws SQLException {
      return delegate.getRef(columnName);
  }

  /** See {@link java.sql.ResultSet#getBlob} */
  public final Blob getBlob(String columnName) throws SQLException {
      return delegate.getBlob(columnName);
  }

  /** See {@link java.sql.ResultSet#getClob} */
  public final Clob getClob(String columnName) throws SQLException {
      return delegate.getClob(columnName);
  }

  /** See {@link java.sql.ResultSet#getArray} */
  public final Array getArray(String columnName) throws SQLException {
      return delegate.getArray(columnName);
  }

  /** See {@link java.sql.ResultSet#getDate} */
  public final Date getDate(int columnIndex, Calendar cal)
    throws SQLException {
      // The Calendar supplies the time zone the driver uses to build the value; the forms without
      // one use the JVM's default zone.
      return delegate.getDate(columnIndex, cal);
  }

  /** See {@link java.sql.ResultSet#getDate} */
  public final Date getDate(String columnName, Calendar cal)
    throws SQLException {
      return delegate.getDate(columnName, cal);
  }

  /** See {@link java.sql.ResultSet#getTime} */
  public final Time getTime(int columnIndex, Calendar cal)
    throws SQLException {
      return delegate.getTime(columnIndex, cal);
  }

  /** See {@link java.sql.ResultSet#getTime} */
  public final Time getTime(String columnName, Calendar cal)
    throws SQLException {
      return delegate.getTime(columnName, cal);
  }

  /** See {@link java.sql.ResultSet#getTimestamp} */
  public final Timestamp getTimestamp(int columnIndex, Calendar cal)
    throws SQLException {
      return delegate.getTimestamp(columnIndex, cal);
  }

  /** See {@link java.sql.ResultSet#getTimestamp} */
  public final Timestamp getTimestamp(String columnName, Calendar cal)
    throws SQLException {
      return delegate.getTimestamp(columnName, cal);
  }

  /** See {@link java.sql.ResultSet#getURL} */
  public final URL getURL(int columnIndex) throws SQLException {
      // Builds a java.net.URL from the column's DATALINK value; a malformed value makes the driver
      // raise SQLException.
      return delegate.getURL(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getURL} */
  public final URL getURL(String columnName) throws SQLException {
      return delegate.getURL(columnName);
  }

  /** See {@link java.sql.ResultSet#updateRef} */
  public final void updateRef(int columnIndex, Ref x)
    throws SQLException {
      // Ref, Blob, Clob and Array updates take objects that are passed to the driver unchanged;
      // nothing is copied or checked here.
      delegate.updateRef(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateRef} */
  public final void updateRef(String columnName, Ref x)
    throws SQLException {
      delegate.updateRef(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateBlob} */
  public final void updateBlob(int columnIndex, Blob x)
    throws SQLException {
      delegate.updateBlob(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateBlob} */
  public final void updateBlob(String columnName, Blob x)
    throws SQLException {
      delegate.updateBlob(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateClob} */
  public final void updateClob(int columnIndex, Clob x)
    throws SQLException {
      delegate.updateClob(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateClob} */
  public final void updateClob(String columnName, Clob x)
    throws SQLException {
      delegate.updateClob(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateArray} */
  public final void updateArray(int columnIndex, Array x)
    throws SQLException {
      delegate.updateArray(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateArray} */
  public final void updateArray(String columnName, Array x)
    throws SQLException {
      delegate.updateArray(columnName, x);
  }

  /** See {@link java.sql.ResultSet#getHoldability} */
  public final int getHoldability() throws SQLException {
      // Holdability says whether the result set stays open after a commit, as the driver reports
      // it.
      return delegate.getHoldability();
  }

  /** See {@link java.sql.ResultSet#getNCharacterStream} */
  public final java.io.Reader getNCharacterStream(String columnName) throws SQLException {
      return delegate.getNCharacterStream(columnName);
  }

  /** See {@link java.sql.ResultSet#getNCharacterStream} */
  public final java.io.Reader getNCharacterStream(int columnIndex) throws SQLException {
      return delegate.getNCharacterStream(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getNClob} */
  public final NClob getNClob(String columnName) throws SQLException {
      return delegate.getNClob(columnName);
  }

  /** See {@link java.sql.ResultSet#getNClob} */
  public final NClob getNClob(int columnIndex) throws SQLException {
      return delegate.getNClob(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getNString} */
  public final String getNString(String columnName) throws SQLException {
      return delegate.getNString(columnName);
  }

  /** See {@link java.sql.ResultSet#getNString} */
  public final String getNString(int columnIndex) throws SQLException {
      return delegate.getNString(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getObject} */
  public final <T> T getObject(String columnName, Class<T> type) throws SQLException {
      // Asks the driver to convert the column value to the requested class, for example Long.class
      // yields a Long; an unsupported conversion raises SQLException.
      return delegate.getObject(columnName, type);
  }

  /** See {@link java.sql.ResultSet#getObject} */
  public final <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
      return delegate.getObject(columnIndex, type);
  }

  /** See {@link java.sql.ResultSet#getRowId} */
  public final RowId getRowId(String columnName) throws SQLException {
      return delegate.getRowId(columnName);
  }

  /** See {@link java.sql.ResultSet#getRowId} */
  public final RowId getRowId(int columnIndex) throws SQLException {
      return delegate.getRowId(columnIndex);
  }

  /** See {@link java.sql.ResultSet#getSQLXML} */
  public final SQLXML getSQLXML(String columnName) throws SQLException {
      return delegate.getSQLXML(columnName);
  }

  /** See {@link java.sql.ResultSet#getSQLXML} */
  public final SQLXML getSQLXML(int columnIndex) throws SQLException {
      return delegate.getSQLXML(columnIndex);
  }

  /** See {@link java.sql.ResultSet#updateAsciiStream} */
  public final void updateAsciiStream(String columnName, java.io.InputStream x) throws SQLException {
      // Stream updates without a length read until the end of the stream; the long-length forms
      // read exactly that many bytes or characters.
      delegate.updateAsciiStream(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateAsciiStream} */
  public final void updateAsciiStream(int columnIndex, java.io.InputStream x) throws SQLException {
      delegate.updateAsciiStream(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateAsciiStream} */
  public final void updateAsciiStream(String columnName, java.io.InputStream x, long length) throws SQLException {
      delegate.updateAsciiStream(columnName, x, length);
  }

  /** See {@link java.sql.ResultSet#updateAsciiStream} */
  public final void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
      delegate.updateAsciiStream(columnIndex, x, length);
  }

  /** See {@link java.sql.ResultSet#updateBinaryStream} */
  public final void updateBinaryStream(String columnName, java.io.InputStream x) throws SQLException {
      delegate.updateBinaryStream(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateBinaryStream} */
  public final void updateBinaryStream(int columnIndex, java.io.InputStream x) throws SQLException {
      delegate.updateBinaryStream(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateBinaryStream} */
  public final void updateBinaryStream(String columnName, java.io.InputStream x, long length) throws SQLException {
      delegate.updateBinaryStream(columnName, x, length);
  }

  /** See {@link java.sql.ResultSet#updateBinaryStream} */
  public final void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws SQLException {
      delegate.updateBinaryStream(columnIndex, x, length);
  }

  /** See {@link java.sql.ResultSet#updateBlob} */
  public final void updateBlob(String columnName, java.io.InputStream x) throws SQLException {
      // Updates a BLOB column from a stream of bytes; as with the other update methods, the change
      // is written only by updateRow or insertRow.
      delegate.updateBlob(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateBlob} */
  public final void updateBlob(int columnIndex, java.io.InputStream x) throws SQLException {
      delegate.updateBlob(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateBlob} */
  public final void updateBlob(String columnName, java.io.InputStream x, long length) throws SQLException {
      delegate.updateBlob(columnName, x, length);
  }

  /** See {@link java.sql.ResultSet#updateBlob} */
  public final void updateBlob(int columnIndex, java.io.InputStream x, long length) throws SQLException {
      delegate.updateBlob(columnIndex, x, length);
  }

  /** See {@link java.sql.ResultSet#updateCharacterStream} */
  public final void updateCharacterStream(String columnName, java.io.Reader reader) throws SQLException {
      delegate.updateCharacterStream(columnName, reader);
  }

  /** See {@link java.sql.ResultSet#updateCharacterStream} */
  public final void updateCharacterStream(int columnIndex, java.io.Reader reader) throws SQLException {
      delegate.updateCharacterStream(columnIndex, reader);
  }

  /** See {@link java.sql.ResultSet#updateCharacterStream} */
  public final void updateCharacterStream(String columnName, java.io.Reader reader, long length) throws SQLException {
      delegate.updateCharacterStream(columnName, reader, length);
  }

  /** See {@link java.sql.ResultSet#updateCharacterStream} */
  public final void updateCharacterStream(int columnIndex, java.io.Reader reader, long length) throws SQLException {
      delegate.updateCharacterStream(columnIndex, reader, length);
  }

  /** See {@link java.sql.ResultSet#updateClob} */
  public final void updateClob(String columnName, java.io.Reader reader) throws SQLException {
      delegate.updateClob(columnName, reader);
  }

  /** See {@link java.sql.ResultSet#updateClob} */
  public final void updateClob(int columnIndex, java.io.Reader reader) throws SQLException {
      delegate.updateClob(columnIndex, reader);
  }

  /** See {@link java.sql.ResultSet#updateClob} */
  public final void updateClob(String columnName, java.io.Reader reader, long length) throws SQLException {
      delegate.updateClob(columnName, reader, length);
  }

  /** See {@link java.sql.ResultSet#updateClob} */
  public final void updateClob(int columnIndex, java.io.Reader reader, long length) throws SQLException {
      delegate.updateClob(columnIndex, reader, length);
  }

  /** See {@link java.sql.ResultSet#updateNCharacterStream} */
  public final void updateNCharacterStream(String columnName, java.io.Reader reader) throws SQLException {
      // N-prefixed updates carry national-character data, so the driver may convert it to the
      // database's national character set.
      delegate.updateNCharacterStream(columnName, reader);
  }

  /** See {@link java.sql.ResultSet#updateNCharacterStream} */
  public final void updateNCharacterStream(int columnIndex, java.io.Reader reader) throws SQLException {
      delegate.updateNCharacterStream(columnIndex, reader);
  }

  /** See {@link java.sql.ResultSet#updateNCharacterStream} */
  public final void updateNCharacterStream(String columnName, java.io.Reader reader, long length) throws SQLException {
      delegate.updateNCharacterStream(columnName, reader, length);
  }

  /** See {@link java.sql.ResultSet#updateNCharacterStream} */
  public final void updateNCharacterStream(int columnIndex, java.io.Reader reader, long length) throws SQLException {
      delegate.updateNCharacterStream(columnIndex, reader, length);
  }

  /** See {@link java.sql.ResultSet#updateNClob} */
  public final void updateNClob(String columnName, NClob x) throws SQLException {
      delegate.updateNClob(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateNClob} */
  public final void updateNClob(String columnName, java.io.Reader reader) throws SQLException {
      delegate.updateNClob(columnName, reader);
  }

  /** See {@link java.sql.ResultSet#updateNClob} */
  public final void updateNClob(int columnIndex, NClob x) throws SQLException {
      delegate.updateNClob(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateNClob} */
  public final void updateNClob(int columnIndex, java.io.Reader reader) throws SQLException {
      delegate.updateNClob(columnIndex, reader);
  }

  /** See {@link java.sql.ResultSet#updateNClob} */
  public final void updateNClob(String columnName, java.io.Reader reader, long length) throws SQLException {
      delegate.updateNClob(columnName, reader, length);
  }

  /** See {@link java.sql.ResultSet#updateNClob} */
  public final void updateNClob(int columnIndex, java.io.Reader reader, long length) throws SQLException {
      delegate.updateNClob(columnIndex, reader, length);
  }

  /** See {@link java.sql.ResultSet#updateNString} */
  public final void updateNString(String columnName, String x) throws SQLException {
      // Sets national-character text on the current or insert row, like updateString but for
      // NCHAR-type columns.
      delegate.updateNString(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateNString} */
  public final void updateNString(int columnIndex, String x) throws SQLException {
      delegate.updateNString(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateRowId} */
  public final void updateRowId(String columnName, RowId x) throws SQLException {
      delegate.updateRowId(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateRowId} */
  public final void updateRowId(int columnIndex, RowId x) throws SQLException {
      delegate.updateRowId(columnIndex, x);
  }

  /** See {@link java.sql.ResultSet#updateSQLXML} */
  public final void updateSQLXML(String columnName, SQLXML x) throws SQLException {
      delegate.updateSQLXML(columnName, x);
  }

  /** See {@link java.sql.ResultSet#updateSQLXML} */
  public final void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
      delegate.updateSQLXML(columnIndex, x);
  }

  /** See {@link java.sql.Wrapper#isWrapperFor} */
  public final boolean isWrapperFor(Class<?> iface) throws SQLException {
      // The wrapper check asks only the driver result set, so the answer describes the driver's
      // object and what it wraps, not this class.
      return delegate.isWrapperFor(iface);
  }

  /** See {@link java.sql.Wrapper#unwrap} */
  public final <T> T unwrap(Class<T> iface) throws SQLException {
      // Returns the driver's object or one it wraps; closing that object directly skips the
      // inherited close that this wrapper's close runs first.
      return delegate.unwrap(iface);
  }
}
