/*
 * Declares how values are bound into a prepared statement's parameters. There is one setter per
 * supported Java value kind, each taking a parameter index and the value, plus forms that bind a
 * collection of column values or a single ColumnValue at a field number. Value arguments use
 * wrapper and object types, so a null reference can be passed, and every method may throw
 * SQLException.
 */
package com.pridevia.jcredo.dbschema;

import com.pridevia.jcredo.sql.ColumnValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public interface PrepStmtSetter {

    public void setParameters(Collection cvl) throws SQLException;

    public void setParameters(int fieldNum, Collection cvl) throws SQLException;

    public void setParameter(int fieldNum, ColumnValue cv) throws SQLException;

    public void setBoolean(int id, Boolean val) throws SQLException;

    public void setChar(int id, Character val) throws SQLException;

    public void setByte(int id, Byte val) throws SQLException;

    public void setShort(int id, Short val) throws SQLException;

    public void setInt(int id, Integer val) throws SQLException;

    public void setLong(int id, Long val) throws SQLException;

    public void setFloat(int id, Float val) throws SQLException;

    public void setDouble(int id, Double val) throws SQLException;

    public void setBigInteger(int id, BigInteger val) throws SQLException;

    public void setBigDecimal(int id, BigDecimal val) throws SQLException;

    /**
     * The string setter is the only one that takes the JDBC type code from the caller, such as
     * VARCHAR or LONGVARCHAR.
     */
    public void setString(int id, String val, int sqlType) throws SQLException;

    public void setDate(int id, Date val) throws SQLException;

    public void setLocale(int id, Locale val) throws SQLException;

    public void setBlob(int id, Object val) throws SQLException;

    public void setClob(int id, String val) throws SQLException;

    public void setBytes(int id, byte[] val) throws SQLException;
}
