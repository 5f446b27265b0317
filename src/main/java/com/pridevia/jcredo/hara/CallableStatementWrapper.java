/*
 * Exposes a driver CallableStatement through the library's statement wrapper. The constructor
 * gives the statement and the parent connection wrapper to PreparedStatementWrapper, and keeps its
 * own reference typed as CallableStatement for the calls that only that interface declares. Each
 * method here passes its arguments to that reference unchanged and returns the driver's result as
 * is, with no checks, conversion or logging, so a driver SQLException reaches the caller directly.
 * Execution and the positional setters are inherited, so the usual JDBC order spans both classes:
 * register OUT parameters, set inputs, execute, then read OUT values and call wasNull. Every
 * method declared here is final.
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
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wrapper over a CallableStatement that passes every call on to the
 * wrapped statement.
 */
public class CallableStatementWrapper extends PreparedStatementWrapper
                                  implements CallableStatement {

    /**
     * Same object the constructor passes to the superclass, kept here with the CallableStatement
     * type so the forwarding methods can reach the OUT-parameter and named-parameter calls that
     * PreparedStatement does not declare. It is assigned only in the constructor, so every call
     * below goes to the statement supplied at construction.
     */
    private CallableStatement delegate;

  private static final Level LOG_LEVEL = Level.FINE;
  /**
   * Static logger obtained from JcredoLogManager with PreparedStatementWrapper as its class key
   * rather than this class, and protected so subclasses can reach it.
   */
  protected static final Logger logger3 =
    JcredoLogManager.getLogger(PreparedStatementWrapper.class);

    /** Initialize wrapper.
     * @param delegateStmt The wrapped statement
     * @param oracleConnection Parent connection wrapper
     */
  public CallableStatementWrapper(CallableStatement delegateStmt,
                                  SQLConnectionImpl oracleConnection) {
    // The superclass receives the same driver statement, so the inherited PreparedStatement and
    // Statement methods and the methods declared here all act on one underlying object; the
    // connection wrapper is handed only to the superclass.
    super(delegateStmt,oracleConnection);
    delegate = delegateStmt;
  }

  /* After interface CallableStatement */

  public final void registerOutParameter(int parameterIndex, int sqlType)
    throws SQLException {
      // Must be called for each OUT or INOUT parameter before execution; sqlType is a
      // java.sql.Types code and the index is 1-based, so the first placeholder in a call such as
      // {? = call f(?)} is index 1.
      delegate.registerOutParameter(parameterIndex, sqlType);
    }

  public final void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
    // Variant for NUMERIC and DECIMAL results: the scale tells the driver how many digits after
    // the decimal point to expect, for example 2 for an amount such as 12.34.
    delegate.registerOutParameter(parameterIndex, sqlType, scale);
  }

  /** See {@link java.sql.CallableStatement#wasNull} */
  public final boolean wasNull() throws SQLException {
      // Reports whether the OUT value most recently read by a getter was SQL NULL, so it only
      // means something after a getter call; getInt returns 0 for a NULL value, and this call is
      // what tells that 0 apart from a stored zero.
      return delegate.wasNull();
  }

  // Methods for accessing values

  public final String getString(int parameterIndex) throws SQLException {
    // Positional OUT getters start here; each reads by the same 1-based index that was registered,
    // and a value exists only after the statement has executed.
    return delegate.getString(parameterIndex);
  }

  /** See {@link java.sql.CallableStatement#getBoolean} */
  public final boolean getBoolean(int parameterIndex) throws SQLException {
    return delegate.getBoolean(parameterIndex);
  }

  /** See {@link java.sql.CallableStatement#getByte} */
  public final byte getByte(int parameterIndex) throws SQLException {
      return delegate.getByte(parameterIndex);
  }

  /** See {@link java.sql.CallableStatement#getShort} */
  public final short getShort(int parameterIndex) throws SQLException {
      return delegate.getShort(parameterIndex);
  }

  /** See {@link java.sql.CallableStatement#getInt} */
  public final int getInt(int parameterIndex) throws SQLException {
      return delegate.getInt(parameterIndex);
  }

  /** See {@link java.sql.CallableStatement#getLong} */
  public final long getLong(int parameterIndex) throws SQLException {
      return delegate.getLong(parameterIndex);
  }

  /** See {@link java.sql.CallableStatement#getFloat} */
  public final float getFloat(int parameterIndex) throws SQLException {
      return delegate.getFloat(parameterIndex);
  }

  /** See {@link java.sql.CallableStatement#getDouble} */
  public final double getDouble(int parameterIndex) throws SQLException {
      return delegate.getDouble(parameterIndex);
  }

  /** See {@link java.sql.CallableStatement#getBigDecimal} */
  public final BigDecimal getBigDecimal(int parameterIndex, int scale)
    throws SQLException {
      // Deprecated JDBC form whose scale argument fixes the digits after the decimal point; the
      // one-argument overload further down returns the value with all the digits it holds.
      return delegate.getBigDecimal(parameterIndex, scale);
    }

  /** See {@link java.sql.CallableStatement#getBytes} */
  public final byte [] getBytes(int parameterIndex) throws SQLException {
      return delegate.getBytes(parameterIndex);
  }

  /** See {@link java.sql.CallableStatement#getDate} */
  public final Date getDate(int parameterIndex) throws SQLException {
      // Without a Calendar the date is built in the JVM's default time zone; the Calendar
      // overloads further down let the caller choose the zone.
      return delegate.getDate(parameterIndex);
  }

  /** See {@link java.sql.CallableStatement#getTime} */
  public final Time getTime(int parameterIndex) throws SQLException {
      return delegate.getTime(parameterIndex);
  }

  /** See {@link java.sql.CallableStatement#getTimestamp} */
  public final Timestamp getTimestamp(int parameterIndex) throws SQLException {
      return delegate.getTimestamp(parameterIndex);
  }

  /** See {@link java.sql.CallableStatement#getObject} */
  public final Object getObject(int parameterIndex)
    throws SQLException {
      // Returns the value as the driver's default Java object for the registered SQL type, for
      // example an Integer for an INTEGER registration; SQL NULL comes back as Java null, so no
      // wasNull call is needed here.
      return delegate.getObject(parameterIndex);
  }

  /** See {@link java.sql.CallableStatement#getBigDecimal} */
  public final BigDecimal getBigDecimal(int parameterIndex)
    throws SQLException {
      return delegate.getBigDecimal(parameterIndex);
    }

  /** See {@link java.sql.CallableStatement#getObject} */
  public final Object getObject(int arg0, Map arg1)
    throws SQLException {
      // Raw Map argument: it maps SQL user-defined type names to Java classes for custom mapping,
      // and is handed to the driver without any check of its contents.
      return delegate.getObject(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#getRef} */
  public final Ref getRef(int arg0) throws SQLException {
      return delegate.getRef(arg0);
  }

  /** See {@link java.sql.CallableStatement#getBlob} */
  public final Blob getBlob(int arg0) throws SQLException {
      // Blob, Clob, Array and Ref results are the driver's own objects, returned without any
      // wrapper from this class.
      return delegate.getBlob(arg0);
  }

  /** See {@link java.sql.CallableStatement#getClob} */
  public final Clob getClob(int arg0) throws SQLException {
      return delegate.getClob(arg0);
  }

  /** See {@link java.sql.CallableStatement#getArray} */
  public final Array getArray(int arg0) throws SQLException {
      return delegate.getArray(arg0);
  }

  /** See {@link java.sql.CallableStatement#getDate} */
  public final Date getDate(int arg0, Calendar arg1) throws SQLException {
      return delegate.getDate(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#getTime} */
  public final Time getTime(int arg0, Calendar arg1) throws SQLException {
      return delegate.getTime(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#getTimestamp} */
  public final Timestamp getTimestamp(int arg0, Calendar arg1)
    throws SQLException {
      return delegate.getTimestamp(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#registerOutParameter} */
  public final void registerOutParameter(int arg0, int arg1, String arg2)
    throws SQLException {
      // The String argument is the SQL type name, used for user-defined and REF OUT parameters
      // where a Types code alone does not identify the type.
      delegate.registerOutParameter(arg0, arg1, arg2);
    }

  /** See {@link java.sql.CallableStatement#registerOutParameter} */
  public final void registerOutParameter(String arg0, int arg1)
    throws SQLException {
      // Named-parameter registration: arg0 is the parameter name from the procedure's declaration
      // rather than a position; a driver without named-parameter support fails here with an
      // SQLException.
      delegate.registerOutParameter(arg0, arg1);
    }

  /** See {@link java.sql.CallableStatement#registerOutParameter} */
  public final void registerOutParameter(String arg0, int arg1, int arg2)
    throws SQLException {
      delegate.registerOutParameter(arg0, arg1, arg2);
    }

  /** See {@link java.sql.CallableStatement#registerOutParameter} */
  public final void registerOutParameter(String arg0, int arg1, String arg2)
    throws SQLException {
      delegate.registerOutParameter(arg0, arg1, arg2);
    }

  /** See {@link java.sql.CallableStatement#getURL} */
  public final URL getURL(int arg0) throws SQLException {
      // Returns a java.net.URL that the driver builds from a DATALINK OUT value; a value that is
      // not a valid URL makes the driver raise SQLException.
      return delegate.getURL(arg0);
  }

  /** See {@link java.sql.CallableStatement#setURL} */
  public final void setURL(String arg0, URL arg1) throws SQLException {
      // Named-parameter setters start here; each binds an IN value by parameter name, and a value
      // bound this way stays set until it is replaced or the parameters are cleared.
      delegate.setURL(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setNull} */
  public final void setNull(String arg0, int arg1) throws SQLException {
      // arg1 is a java.sql.Types code; the driver needs it because a null alone does not say what
      // SQL type the parameter has.
      delegate.setNull(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setBoolean} */
  public final void setBoolean(String arg0, boolean arg1)
    throws SQLException {
      delegate.setBoolean(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setByte} */
  public final void setByte(String arg0, byte arg1) throws SQLException {
      delegate.setByte(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setShort} */
  public final void setShort(String arg0, short arg1) throws SQLException {
      delegate.setShort(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setInt} */
  public final void setInt(String arg0, int arg1) throws SQLException {
      delegate.setInt(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setLong} */
  public final void setLong(String arg0, long arg1) throws SQLException {
      delegate.setLong(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setFloat} */
  public final void setFloat(String arg0, float arg1) throws SQLException {
      delegate.setFloat(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setDouble} */
  public final void setDouble(String arg0, double arg1)
    throws SQLException {
      delegate.setDouble(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setBigDecimal} */
  public final void setBigDecimal(String arg0, BigDecimal arg1)
    throws SQLException {
      delegate.setBigDecimal(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setString} */
  public final void setString(String arg0, String arg1)
    throws SQLException {
      delegate.setString(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setBytes} */
  public final void setBytes(String arg0, byte [] arg1)
    throws SQLException {
      delegate.setBytes(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setDate} */
  public final void setDate(String arg0, Date arg1)
    throws SQLException {
      delegate.setDate(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setTime} */
  public final void setTime(String arg0, Time arg1)
    throws SQLException {
      delegate.setTime(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setTimestamp} */
  public final void setTimestamp(String arg0, Timestamp arg1)
    throws SQLException {
     delegate.setTimestamp(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setAsciiStream} */
  public final void setAsciiStream(String arg0,
                                   InputStream arg1,
                                   int arg2) throws SQLException {
                                     // int-length stream form: arg2 is the number of bytes to read
                                     // from the stream; the long-length and no-length overloads
                                     // further down forward the same way.
                                     delegate.setAsciiStream(arg0, arg1, arg2);
                                   }

  /** See {@link java.sql.CallableStatement#setBinaryStream} */
  public final void setBinaryStream(String arg0,
                                    InputStream arg1,
                                    int arg2) throws SQLException {
                                      delegate.setBinaryStream(arg0, arg1, arg2);
                                    }

  /** See {@link java.sql.CallableStatement#setObject} */
  public final void setObject(String arg0, Object arg1, int arg2, int arg3)
    throws SQLException {
      // arg2 is the target java.sql.Types code and arg3 the scale used for DECIMAL and NUMERIC
      // targets, for example scale 2 to send a BigDecimal as a two-decimal NUMERIC.
      delegate.setObject(arg0, arg1, arg2, arg3);
  }

  /** See {@link java.sql.CallableStatement#setObject} */
  public final void setObject(String arg0, Object arg1, int arg2)
    throws SQLException {
      delegate.setObject(arg0, arg1, arg2);
  }

  /** See {@link java.sql.CallableStatement#setObject} */
  public final void setObject(String arg0, Object arg1)
      throws SQLException {
      // With no target type the driver picks the SQL type from the Java class of arg1, for example
      // a String is sent as a character type.
      delegate.setObject(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setCharacterStream} */
  public final void setCharacterStream(String arg0,
                                       Reader arg1,
                                       int arg2) throws SQLException {
                                         delegate.setCharacterStream(arg0, arg1, arg2);
                                       }

  /** See {@link java.sql.CallableStatement#setDate} */
  public final void setDate(String arg0, Date arg1, Calendar arg2)
    throws SQLException {
      // The Calendar supplies the time zone the driver uses to build the stored value; the
      // two-argument forms above use the JVM's default zone.
      delegate.setDate(arg0, arg1, arg2);
  }

  /** See {@link java.sql.CallableStatement#setTime} */
  public final void setTime(String arg0, Time arg1, Calendar arg2)
    throws SQLException {
      delegate.setTime(arg0, arg1, arg2);
  }

  /** See {@link java.sql.CallableStatement#setTimestamp} */
  public final void setTimestamp(String arg0, Timestamp arg1, Calendar arg2)
    throws SQLException {
      delegate.setTimestamp(arg0, arg1, arg2);
  }

  /** See {@link java.sql.CallableStatement#setNull} */
  public final void setNull(String arg0, int arg1, String arg2)
    throws SQLException {
      // arg2 is the fully-qualified SQL type name, needed when a user-defined or REF parameter is
      // set to NULL.
      delegate.setNull(arg0, arg1, arg2);
  }

  /** See {@link java.sql.CallableStatement#getString} */
  public final String getString(String arg0) throws SQLException {
      // Named getters start here: each reads the OUT value registered under arg0, the name-based
      // counterpart of the positional getters above.
      return delegate.getString(arg0);
  }

  /** See {@link java.sql.CallableStatement#getBoolean} */
  public final boolean getBoolean(String arg0)
    throws SQLException {
      return delegate.getBoolean(arg0);
  }

  /** See {@link java.sql.CallableStatement#getByte} */
  public final byte getByte(String arg0) throws SQLException {
      return delegate.getByte(arg0);
  }

  /** See {@link java.sql.CallableStatement#getShort} */
  public final short getShort(String arg0) throws SQLException {
      return delegate.getShort(arg0);
  }

  /** See {@link java.sql.CallableStatement#getInt} */
  public final int getInt(String arg0) throws SQLException {
      return delegate.getInt(arg0);
  }

  /** See {@link java.sql.CallableStatement#getLong} */
  public final long getLong(String arg0) throws SQLException {
      return delegate.getLong(arg0);
  }

  /** See {@link java.sql.CallableStatement#getFloat} */
  public final float getFloat(String arg0) throws SQLException {
      return delegate.getFloat(arg0);
  }

  /** See {@link java.sql.CallableStatement#getDouble} */
  public final double getDouble(String arg0) throws SQLException {
      return delegate.getDouble(arg0);
  }

  /** See {@link java.sql.CallableStatement#getBytes} */
  public final byte [] getBytes(String arg0) throws SQLException {
      return delegate.getBytes(arg0);
  }

  /** See {@link java.sql.CallableStatement#getDate} */
  public final Date getDate(String arg0) throws SQLException {
      return delegate.getDate(arg0);
  }

  /** See {@link java.sql.CallableStatement#getTime} */
  public final Time getTime(String arg0) throws SQLException {
      return delegate.getTime(arg0);
  }

  /** See {@link java.sql.CallableStatement#getTimestamp} */
  public final Timestamp getTimestamp(String arg0) throws SQLException {
      return delegate.getTimestamp(arg0);
  }

  /** See {@link java.sql.CallableStatement#getObject} */
  public final Object getObject(String arg0) throws SQLException {
      // Name-based getObject mirrors the positional one: the Java type follows the registered SQL
      // type and SQL NULL is returned as null.
      return delegate.getObject(arg0);
  }

  /** See {@link java.sql.CallableStatement#getBigDecimal} */
  public final BigDecimal getBigDecimal(String arg0) throws SQLException {
      return delegate.getBigDecimal(arg0);
  }

  /** See {@link java.sql.CallableStatement#getObject} */
  public final Object getObject(String arg0, Map arg1) throws SQLException {
      return delegate.getObject(arg0,arg1);
  }

  /** See {@link java.sql.CallableStatement#getRef} */
  public final Ref getRef(String arg0) throws SQLException {
      return delegate.getRef(arg0);
  }

  /** See {@link java.sql.CallableStatement#getBlob} */
  public final Blob getBlob(String arg0) throws SQLException {
      return delegate.getBlob(arg0);
  }

  /** See {@link java.sql.CallableStatement#getClob} */
  public final Clob getClob(String arg0) throws SQLException {
      return delegate.getClob(arg0);
  }

  /** See {@link java.sql.CallableStatement#getArray} */
  public final Array getArray(String arg0) throws SQLException {
      return delegate.getArray(arg0);
  }

  /** See {@link java.sql.CallableStatement#getDate} */
  public final Date getDate(String arg0, Calendar arg1) throws SQLException {
      return delegate.getDate(arg0,arg1);
  }

  /** See {@link java.sql.CallableStatement#getTime} */
  public final Time getTime(String arg0, Calendar arg1) throws SQLException {
      return delegate.getTime(arg0,arg1);
  }

  /** See {@link java.sql.CallableStatement#getTimestamp} */
  public final Timestamp getTimestamp(String arg0, Calendar arg1)
    throws SQLException {
      return delegate.getTimestamp(arg0,arg1);
  }

  /** See {@link java.sql.CallableStatement#getURL} */
  public final URL getURL(String arg0) throws SQLException {
      return delegate.getURL(arg0);
  }

  /** See {@link java.sql.CallableStatement#getCharacterStream} */
  public final Reader getCharacterStream(String arg0) throws SQLException {
      // Returns the driver's Reader without a wrapper; the name and index forms differ only in how
      // the parameter is located.
      return delegate.getCharacterStream(arg0);
  }

  /** See {@link java.sql.CallableStatement#getCharacterStream} */
  public final Reader getCharacterStream(int arg0) throws SQLException {
      return delegate.getCharacterStream(arg0);
  }

  /** See {@link java.sql.CallableStatement#getNCharacterStream} */
  public final Reader getNCharacterStream(String arg0) throws SQLException {
      return delegate.getNCharacterStream(arg0);
  }

  /** See {@link java.sql.CallableStatement#getNCharacterStream} */
  public final Reader getNCharacterStream(int arg0) throws SQLException {
      return delegate.getNCharacterStream(arg0);
  }

  /** See {@link java.sql.CallableStatement#getNClob} */
  public final NClob getNClob(String arg0) throws SQLException {
      return delegate.getNClob(arg0);
  }

  /** See {@link java.sql.CallableStatement#getNClob} */
  public final NClob getNClob(int arg0) throws SQLException {
      return delegate.getNClob(arg0);
  }

  /** See {@link java.sql.CallableStatement#getNString} */
  public final String getNString(String arg0) throws SQLException {
      return delegate.getNString(arg0);
  }

  /** See {@link java.sql.CallableStatement#getNString} */
  public final String getNString(int arg0) throws SQLException {
      return delegate.getNString(arg0);
  }

  /** See {@link java.sql.CallableStatement#getObject} */
  public final <T> T getObject(String arg0, Class<T> arg1) throws SQLException {
      // Asks the driver to convert the OUT value to arg1's class, for example Long.class yields a
      // Long; a type the driver cannot convert to raises SQLException.
      return delegate.getObject(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#getObject} */
  public final <T> T getObject(int arg0, Class<T> arg1) throws SQLException {
      return delegate.getObject(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#getRowId} */
  public final RowId getRowId(String arg0) throws SQLException {
      // RowId values come back as the driver's own RowId object, not wrapped by this class.
      return delegate.getRowId(arg0);
  }

  /** See {@link java.sql.CallableStatement#getRowId} */
  public final RowId getRowId(int arg0) throws SQLException {
      return delegate.getRowId(arg0);
  }

  /** See {@link java.sql.CallableStatement#getSQLXML} */
  public final SQLXML getSQLXML(String arg0) throws SQLException {
      return delegate.getSQLXML(arg0);
  }

  /** See {@link java.sql.CallableStatement#getSQLXML} */
  public final SQLXML getSQLXML(int arg0) throws SQLException {
      return delegate.getSQLXML(arg0);
  }

  /** See {@link java.sql.CallableStatement#setAsciiStream} */
  public final void setAsciiStream(String arg0, InputStream arg1) throws SQLException {
      // Stream setters without a length let the driver read until the end of the stream; the
      // long-length forms read exactly arg2 bytes, allowing lengths beyond the int range of the
      // older overloads.
      delegate.setAsciiStream(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setAsciiStream} */
  public final void setAsciiStream(String arg0, InputStream arg1, long arg2) throws SQLException {
      delegate.setAsciiStream(arg0, arg1, arg2);
  }

  /** See {@link java.sql.CallableStatement#setBinaryStream} */
  public final void setBinaryStream(String arg0, InputStream arg1) throws SQLException {
      delegate.setBinaryStream(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setBinaryStream} */
  public final void setBinaryStream(String arg0, InputStream arg1, long arg2) throws SQLException {
      delegate.setBinaryStream(arg0, arg1, arg2);
  }

  /** See {@link java.sql.CallableStatement#setBlob} */
  public final void setBlob(String arg0, Blob arg1) throws SQLException {
      delegate.setBlob(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setBlob} */
  public final void setBlob(String arg0, InputStream arg1) throws SQLException {
      // setBlob from an InputStream tells the driver to send the bytes as a BLOB value, unlike
      // setBinaryStream; the long overload below adds the byte count.
      delegate.setBlob(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setBlob} */
  public final void setBlob(String arg0, InputStream arg1, long arg2) throws SQLException {
      delegate.setBlob(arg0, arg1, arg2);
  }

  /** See {@link java.sql.CallableStatement#setCharacterStream} */
  public final void setCharacterStream(String arg0, Reader arg1) throws SQLException {
      delegate.setCharacterStream(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setCharacterStream} */
  public final void setCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {
      delegate.setCharacterStream(arg0, arg1, arg2);
  }

  /** See {@link java.sql.CallableStatement#setClob} */
  public final void setClob(String arg0, Clob arg1) throws SQLException {
      delegate.setClob(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setClob} */
  public final void setClob(String arg0, Reader arg1) throws SQLException {
      // Reader forms of setClob send the characters as a CLOB; with a length the driver reads
      // exactly that many characters.
      delegate.setClob(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setClob} */
  public final void setClob(String arg0, Reader arg1, long arg2) throws SQLException {
      delegate.setClob(arg0, arg1, arg2);
  }

  /** See {@link java.sql.CallableStatement#setNCharacterStream} */
  public final void setNCharacterStream(String arg0, Reader arg1) throws SQLException {
      // N-prefixed setters carry national-character data, letting the driver convert it to the
      // database's national character set.
      delegate.setNCharacterStream(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setNCharacterStream} */
  public final void setNCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {
      delegate.setNCharacterStream(arg0, arg1, arg2);
  }

  /** See {@link java.sql.CallableStatement#setNClob} */
  public final void setNClob(String arg0, NClob arg1) throws SQLException {
      delegate.setNClob(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setNClob} */
  public final void setNClob(String arg0, Reader arg1) throws SQLException {
      delegate.setNClob(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setNClob} */
  public final void setNClob(String arg0, Reader arg1, long arg2) throws SQLException {
      delegate.setNClob(arg0, arg1, arg2);
  }

  /** See {@link java.sql.CallableStatement#setNString} */
  public final void setNString(String arg0, String arg1) throws SQLException {
      delegate.setNString(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setRowId} */
  public final void setRowId(String arg0, RowId arg1) throws SQLException {
      // Binds a RowId by parameter name; the object goes to the driver unchanged.
      delegate.setRowId(arg0, arg1);
  }

  /** See {@link java.sql.CallableStatement#setSQLXML} */
  public final void setSQLXML(String arg0, SQLXML arg1) throws SQLException {
      // Binds an SQLXML value by parameter name, also passed to the driver unchanged, as the last
      // callable-only method of this wrapper.
      delegate.setSQLXML(arg0, arg1);
  }

}
