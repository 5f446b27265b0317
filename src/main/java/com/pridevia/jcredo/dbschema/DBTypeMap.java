/*
 * Declares how dialect dictionaries turn a Column into a SQL type name and default length, and the
 * registration calls through which a dictionary's customizeTypeMap assigns an SQLType to each kind
 * of Java value.
 */
package com.pridevia.jcredo.dbschema;

import com.pridevia.jcredo.dbschema.sqltype.SQLType;
import com.pridevia.jcredo.sql.Column;

/**
 * Maps SQL types to various Java types
******************************************************************************/
public interface DBTypeMap {
   String getJDBCTypeName(Column columnInfo);
   int getDefaultLength(Column columnInfo);

    /**
     * Each method receives the SQLType chosen for one kind of Java value; InterBaseDBDictionary
     * calls every one of them.
     */
    void registerBooleanType(SQLType t);
    void registerCharType(SQLType t);
    void registerByteType(SQLType t);
    void registerShortType(SQLType t);
    void registerIntType(SQLType t);
    void registerLongType(SQLType t);
    void registerFloatType(SQLType t);
    void registerDoubleType(SQLType t);
    void registerBigIntType(SQLType t);
    void registerBigDecimalType(SQLType t);
   	void registerStringType(SQLType t);
    void registerDateType(SQLType t);
    void registerLocaleType(SQLType t);
    void registerBlobType(SQLType t);
    void registerClobType(SQLType t);

}
