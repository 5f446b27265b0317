/*
 * Gives the base dictionary its Oracle 8i dialect. It maps Java value kinds to NUMBER, VARCHAR2,
 * DATE and LOB types, excludes the SYS schema, and uses DUAL for pings, transaction time and
 * sequence reads. Dropping a table cascades its constraints, and foreign keys are limited to the
 * delete actions Oracle accepts. The protected OraGetter subclass, returned by getResultSetGetter,
 * reads CLOB columns into strings.
 */
package com.pridevia.jcredo.dbschema;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.dbschema.sqltype.LenType;
import com.pridevia.jcredo.dbschema.sqltype.LiteralType;
import com.pridevia.jcredo.excp.UnsupportedForeignKeyAction;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.ForeignKey;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.util.MessageFormat;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Oracle8iDBDictionary extends BaseDBDictionary {
    /**
     * A single shared, unmodifiable set. Callers of getExcludedSchemas get this instance, and
     * attempts to change it throw.
     */
    private static final Set excludedSchemas = Collections
            .unmodifiableSet(new HashSet(Arrays.asList(new String[] {
                "SYS"
            })));

    public Oracle8iDBDictionary(DBMetaData dbmd) {
        super(dbmd);
        dictName = "Oracle8i DBDictionary";
    }

    public Set getExcludedSchemas() {
        return excludedSchemas;
    }

    public int getMaxColumnLengthWhenIndexed() {
        int maxIndex = super.getMaxColumnLengthWhenIndexed();
        // a limit of 4000 is reduced to 1569
        if (maxIndex == 4000)
            maxIndex = 1569;
        return maxIndex;
    }

    public void customizeTypeMap(DBTypeMap dbtm) {
        dbtm.registerBooleanType(new LenType(Types.BIT, "NUMBER", 1));
        dbtm.registerCharType(new LenType(Types.CHAR, "CHAR", 1));
        // The precisions equal the digit counts of each Java type's maximum: 127 has 3 digits,
        // 32767 has 5, 2147483647 has 10 and 9223372036854775807 has 19.
        dbtm.registerByteType(new LenType(Types.TINYINT, "NUMBER", 3));
        dbtm.registerShortType(new LenType(Types.SMALLINT, "NUMBER", 5));
        dbtm.registerIntType(new LenType(Types.INTEGER, "NUMBER", 10));
        dbtm.registerLongType(new LenType(Types.BIGINT, "NUMBER", 19));
        dbtm.registerFloatType(new LiteralType(Types.REAL, "NUMBER"));
        dbtm.registerDoubleType(new LiteralType(Types.DOUBLE, "NUMBER"));
        dbtm.registerBigIntType(new LenType(Types.BIGINT, "NUMBER", 38));
        dbtm.registerBigDecimalType(new LenType(Types.DECIMAL, "FLOAT", 126));
        // VARCHAR2(4000) is the only string type registered, and it is kept out of primary keys by
        // default.
        dbtm.registerStringType(new LenType(Types.LONGVARCHAR, "VARCHAR2",
                4000).disablePKOnDefault());
        dbtm.registerDateType(new LiteralType(Types.TIMESTAMP, "DATE"));
        dbtm.registerLocaleType(new LenType(Types.VARCHAR, "VARCHAR2", 64));
        dbtm.registerBlobType(new LiteralType(Types.BLOB, "BLOB"));
        dbtm.registerClobType(new LiteralType(Types.CLOB, "CLOB"));
    }

    public int supportsPessimisticLocking() {
        return 1;
    }

    @Override
    public final String getPingSQL() {
        return "select sysdate from DUAL";
    }

    @Override
    public final Buf getTransactionTime() {
        return Buf.singleStatement("select sysdate from DUAL");
    }

    public boolean hasDefaultEscapeChar() {
        return false;
    }

    public Buf ddsDropTable(Table table) {
        // CASCADE CONSTRAINTS lets the drop succeed even while other tables' foreign keys still
        // point at this table.
        return super.ddsDropTable(table).append(" CASCADE CONSTRAINTS");
    }

    public int supportsOuterJoin() {
        return 1;
    }

    public boolean supportsNativeSequencers() {
        return true;
    }

    protected boolean useColumnInAddDropColumn(boolean param) {
        // Returns the opposite of its argument, so the two cases the caller passes get different
        // answers.
        return !param;
    }

    protected boolean useParenthesisInAlterStatement(boolean param) {
        return false;
    }

    public Buf ddsCreateSequencer(String name) {
        // For example, name SEQ gives "create sequence SEQ minvalue 0 maxvalue 9223372036854775807
        // start with 0 increment by 1 cache 100".
        String query = "create sequence {0} minvalue 0 maxvalue {1} "
                + "start with 0 increment by 1 cache 100";

        return new Buf(MessageFormat.format(query, new Object[] {
                name,
                Long.toString(Long.MAX_VALUE)
        }));
    }

    public Buf ddsDropSequencer(String name) {
        return new Buf("drop sequence ").append(name);
    }

    public Column dmsGetSequencerColumn(String name) {
        // Reads the sequence as the pseudo-column SEQ.NEXTVAL selected from DUAL, for a sequence
        // named SEQ.
        return new Table("DUAL").addColumn(name + ".NEXTVAL", 5);
    }

    public ResultSetGetter getResultSetGetter(ResultSet rs, ClassMetaData meta) {
        return new OraGetter(rs, meta);
    }

    public Buf ddsCreateForeignKey(ForeignKey fk) {
        Buf buf = super.ddsCreateForeignKey(fk);
        // Delete rules 0 and 3 throw. Rule 1 gives ON DELETE CASCADE and rule 2 gives ON DELETE
        // SET NULL.
        switch (fk.getDeleteRule()) {
            case 0:
            case 3:
                throw new UnsupportedForeignKeyAction(fk);

            case 1:
                buf.append(" ON DELETE CASCADE");
                break;

            case 2:
                buf.append(" ON DELETE SET NULL");
                break;
        }
        // Oracle has no ON UPDATE actions, so any update rule from 0 to 3 rejects the whole key.
        switch (fk.getUpdateRule()) {
            case 0:
            case 1:
            case 2:
            case 3:
                throw new UnsupportedForeignKeyAction(fk);
        }

        return buf;
    }

    protected class OraGetter extends BaseDBDictionary.ResultSetGetterImpl {
        public OraGetter(ResultSet rs, ClassMetaData meta) {
            super(rs, meta);
        }

        @Override
        public String getClob(int column) throws SQLException {
            Clob clob = rs.getClob(column);
            if (clob == null)
                return null;
            // JDBC CLOB positions start at 1, so this copies the whole value. A SQL NULL column
            // has already returned null above.
            return clob.getSubString(1, (int) clob.length());
        }
    }
}
