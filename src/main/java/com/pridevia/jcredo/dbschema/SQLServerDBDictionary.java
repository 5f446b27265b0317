/*
 * Supplies the SQL Server versions of the dictionary hooks, with J-NetDirect named in its
 * dictName. It reports dtproperties as an excluded object name and escapes LIKE wildcards with
 * brackets. IDENTITY is appended to auto-increment columns both through the columnAppended hook
 * and in ddsAddColumn. Generated keys are read with @@IDENTITY and the transaction time with
 * GETDATE(), and foreign-key actions are limited to NO ACTION and CASCADE.
 */
package com.pridevia.jcredo.dbschema;

import com.pridevia.jcredo.dbschema.sqltype.LenLimitedType;
import com.pridevia.jcredo.dbschema.sqltype.LenScaleLimitedType;
import com.pridevia.jcredo.dbschema.sqltype.LenScaleType;
import com.pridevia.jcredo.dbschema.sqltype.LenType;
import com.pridevia.jcredo.dbschema.sqltype.LiteralType;
import com.pridevia.jcredo.excp.UnsupportedForeignKeyAction;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.ForeignKey;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SQLServerDBDictionary extends BaseDBDictionary {
    /**
     * Fixed once at class load; the unmodifiable wrapper makes any attempt to change the set
     * returned by getExcludedObjectNames throw UnsupportedOperationException.
     */
    private final static Set excludedNames;

    static {
        Set excluded = new HashSet(Arrays.asList(new String[]{"dtproperties"}));
        excludedNames = Collections.unmodifiableSet(excluded);
    }

    public static final char ESCAPE_CHAR_OPEN = '[';
    public static final char ESCAPE_CHAR_CLOSE = ']';

    public SQLServerDBDictionary(DBMetaData meta) {
        super(meta);
        dictName = "SQLServer DBDictionary (J-NetDirect JDBC)";
    }

    public boolean closeMetaDataStatement() {
        return false;
    }

    public int getStmtConcurencyType(boolean forUpdate) {
        if (forUpdate) {
            // driver-specific concurrency mode
            return 1009;
        }
        return ResultSet.CONCUR_READ_ONLY;
    }

    public void customizeTypeMap(DBTypeMap m) {
        m.registerBooleanType(new LiteralType(Types.BIT, "BIT"));

        m.registerCharType(new LenType(Types.CHAR, "CHAR", 1));

        m.registerByteType(new LiteralType(Types.TINYINT, "SMALLINT"));

        m.registerShortType(new LiteralType(Types.SMALLINT, "SMALLINT"));

        m.registerIntType(new LiteralType(Types.INTEGER, "INT"));
        m.registerLongType(new LiteralType(Types.BIGINT, "BIGINT"));

        // Numeric kinds map to NUMERIC with a default length and scale plus a second pair of
        // limits. Floats, for instance, start at 10,2 with limits 38 and 9, and BigInteger starts
        // at 20,0 with 38 and 19.
        m.registerFloatType(new LenScaleLimitedType(new LenScaleType(Types.REAL, "NUMERIC", 10, 2), 38, 9));
        m.registerDoubleType(new LenScaleLimitedType(new LenScaleType(Types.DOUBLE, "NUMERIC", 19, 2), 38, 19));
        m.registerBigIntType(new LenScaleLimitedType(new LenScaleType(Types.BIGINT, "NUMERIC", 20, 0), 38, 19));
        m.registerBigDecimalType(new LenScaleLimitedType(new LenScaleType(Types.DECIMAL, "NUMERIC", 20, 2), 38, 19));

        // A single VARCHAR 8000, with disablePKOnDefault, serves all strings.
        m.registerStringType(new LenType(Types.LONGVARCHAR, "VARCHAR", 8000).disablePKOnDefault());

        m.registerDateType(new LiteralType(Types.TIMESTAMP, "DATETIME"));

        m.registerLocaleType(new LenLimitedType(new LenType(Types.VARCHAR, "VARCHAR", 64), 8000));
        m.registerBlobType(new LiteralType(Types.BLOB, "IMAGE"));
        m.registerClobType(new LiteralType(Types.CLOB, "TEXT"));
    }

    public int supportsPessimisticLocking() {
        return 1;
    }

    public Buf getTransactionTime() {
        return Buf.singleStatement("select GETDATE()");
    }

    public final String getPingSQL() {
        return "select 0";
    }

    public Set getExcludedObjectNames() {
        return excludedNames;
    }

    public boolean hasDefaultEscapeChar() {
        return false;
    }

    public Buf getEscapedLikeString(String text, int escapeChar) {
        // When containsEscapeChar reports a match, _ and % are wrapped in brackets, the form SQL
        // Server's LIKE reads as literal characters, so a_b% becomes a[_]b[%]. The result then
        // goes to getLikeString with the same escapeChar.
        if (containsEscapeChar(text)) {
            text = replaceEscapeChar(replaceEscapeChar(text, "_", "[_]"), "%", "[%]");
        }
        return super.getLikeString(text, escapeChar);
    }


    public int supportsOuterJoin() {
        return 0;
    }

    public boolean createPKOnLinkTables() {
        return true;
    }

    protected boolean useTableInDropIndex() {
        return true;
    }

    public boolean useGroupByInSelectCount() {
        return true;
    }

    protected Buf columnAppended(Column col, Buf buf) {
        // Delegates to ddsAppendAutoIncrement, so auto-increment columns end with IDENTITY.
        return ddsAppendAutoIncrement(col, buf);
    }

    protected Buf ddsAppendAutoIncrement(Column col, Buf buf) {
        if (col.isAutoIncrement()) {
            buf.append(" IDENTITY");
        }
        return buf;
    }

    public Buf ddsAddColumn(Column column) {
        Buf buf = new Buf("ALTER TABLE ").append(column.getOwner().getName()).append(" ADD ");
        buf.append(column.getName() + " ");
        buf.append(getDBTypeMap().getJDBCTypeName(column));

        if (column.isPrimaryKey()) {
            buf.append(" PRIMARY KEY");
        }

        // NOT NULL, with its DEFAULT, is written only when getDef supplies a default, which
        // happens just for numeric columns. For example, a non-null numeric qty typed INT on table
        // item gives ALTER TABLE item ADD qty INT NOT NULL DEFAULT 0, while a non-null string
        // column gets neither clause.
        if (!column.isAllowNull()) {
            String defaultValue = getDef(column);

            if (defaultValue != null) {
                buf.append(" NOT NULL");

                if (defaultValue.length() > 0) {
                    buf.append(" DEFAULT ").append(defaultValue);
                }
            }

        }

        return ddsAppendAutoIncrement(column, buf);
    }

    /**
     * Numeric columns default to the literal 0; every other column has no default, signalled by
     * null.
     */
    private String getDef(Column column) {
        String def;

        if (column.isNumericType()) {
            def = "0";

        } else {
            def = null;
        }

        return def;
    }

    protected Buf addDefaultValueForNonNull(Column column, Buf buf) {
        // Primary-key columns get the buffer back untouched, before getDef is consulted.
        if (column.isPrimaryKey()) {
            return buf;
        }

        String def = getDef(column);

        if (def != null) {
            buf.append(" DEFAULT ").append(def);
        } else {
            buf.removeLast();
        }

        return buf;
    }

    public Buf ddsDropColumn(Column column) {
        return new Buf("ALTER TABLE ").append(column.getOwner().getName()).append(" DROP COLUMN ").append(
                column.getName());
    }

    public Buf getSelectAutoIncrement(Column col) {
        // @@IDENTITY is the last identity value generated on this connection in any table, so col
        // has no effect on the query.
        return Buf.singleStatement("SELECT @@IDENTITY");
    }

    public Buf ddsCreateForeignKey(ForeignKey fk) {
        Buf buf = super.ddsCreateForeignKey(fk);

        // Delete and update codes are handled alike. Code 0 gives NO ACTION, 1 gives CASCADE, 2
        // and 3 throw UnsupportedForeignKeyAction, and any other code adds no clause.
        switch (fk.getDeleteRule()) {
            case 0:
                buf.append(" ON DELETE NO ACTION");
                break;
            case 1:
                buf.append(" ON DELETE CASCADE");
                break;
            case 2:
            case 3:
                throw new UnsupportedForeignKeyAction(fk);
            default:
                break;
        }

        // add the UPDATE rule
        switch (fk.getUpdateRule()) {
            case 0:
                buf.append(" ON UPDATE NO ACTION");
                break;
            case 1:
                buf.append(" ON UPDATE CASCADE");
                break;
            case 2:
            case 3:
                throw new UnsupportedForeignKeyAction(fk);
            default:
                break;
        }

        return buf;
    }
}
