/*
 * The read-side counterpart of PrepStmtSetter: each getter takes a column index and returns one
 * kind of value. Getters declared with primitive returns cannot hand back null for a SQL NULL,
 * while the object-typed ones can.
 */
package com.pridevia.jcredo.dbschema;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;

/**
 * Interface for extracting values out of a {@link java.sql.ResultSet} given the type of data
 * that is inside.
 */
public interface ResultSetGetter {

    public boolean getBoolean(int col) throws SQLException;

    public char getChar(int col) throws SQLException;

    public byte getByte(int col) throws SQLException;

    public short getShort(int col) throws SQLException;

    public int getInt(int col) throws SQLException;

    public long getLong(int col) throws SQLException;

    public float getFloat(int col) throws SQLException;

    public double getDouble(int col) throws SQLException;

    public BigInteger getBigInteger(int col) throws SQLException;

    public BigDecimal getBigDecimal(int col) throws SQLException;

    public String getString(int col) throws SQLException;

    public String getClob(int col) throws SQLException;

    public Date getDate(int col) throws SQLException;

    public Locale getLocale(int col) throws SQLException;

    /**
     * The only getter that takes a JDBC type code alongside the column index.
     */
    public Object getObject(int col, int jdbcType) throws SQLException;

    /**
     * Used to get binary data.
     */
    public Object getBlob(int col) throws SQLException;

    public byte[] getBytes(int col) throws SQLException;

}
