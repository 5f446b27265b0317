/*
 * Adjusts the SQL Server dictionary for the Microsoft driver. Every statement is read-only, and
 * row locks come from UPDLOCK and ROWLOCK table hints appended to the select text. Binary columns
 * are read through the result set's stream.
 */
package com.pridevia.jcredo.dbschema;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.sql.Buf;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLServerMicrosoftJDBCDBDictionary extends SQLServerDBDictionary {
    public SQLServerMicrosoftJDBCDBDictionary(DBMetaData meta) {
        super(meta);
        dictName = "SQLServer DBDictionary (Microsoft JDBC)";
    }

    public int getStmtConcurencyType(boolean forUpdate) {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int supportsPessimisticLocking() {
        return 4;
    }

    public Buf addSelectSpecialLocking(Buf buf, boolean forUpdate) {
        // The hint is appended whether or not forUpdate is set.
        return buf.append(" with (UPDLOCK, ROWLOCK) ");
    }

    public ResultSetGetter getResultSetGetter(ResultSet res, ClassMetaData meta) {
        return new BaseDBDictionary.ResultSetGetterImpl(res, meta) {
            protected InputStream getBinaryStream(Object value, int col) throws SQLException {
                // A null value that has already been read returns null before the column is read
                // again as a stream.
                if (value == null) {
                    return null;
                }
                return rs.getBinaryStream(col);
            }
        };
    }

}
