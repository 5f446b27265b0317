/*
 * Gives the base dictionary its Mckoi dialect. It maps Java value kinds to Mckoi column types and
 * answers capability queries with fixed values. It also builds sequence DDL and the nextval
 * expression used to read a sequence, and appends ON DELETE and ON UPDATE actions to foreign key
 * DDL. The class holds no state of its own beyond the dictionary name set in the constructor.
 */
package com.pridevia.jcredo.dbschema;

import com.pridevia.jcredo.dbschema.sqltype.LenLimitedType;
import com.pridevia.jcredo.dbschema.sqltype.LenType;
import com.pridevia.jcredo.dbschema.sqltype.LiteralType;
import com.pridevia.jcredo.excp.UnsupportedForeignKeyAction;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.ForeignKey;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.util.MessageFormat;

import java.sql.Connection;
import java.sql.Types;

public class MckoiDBDictionary extends BaseDBDictionary {
    public MckoiDBDictionary(DBMetaData dbmd) {
        super(dbmd);
        // Assigned after the super call, so this name replaces anything the base constructor
        // stored there.
        dictName = "Mckoi DBDictionary";
    }

    public void customizeTypeMap(DBTypeMap dbtm) {
        dbtm.registerBooleanType(new LiteralType(Types.BIT, "BOOLEAN"));
        dbtm.registerCharType(new LenLimitedType(new LenType(Types.CHAR, "CHAR", 1), 1));
        dbtm.registerByteType(new LiteralType(Types.TINYINT, "TINYINT"));
        dbtm.registerShortType(new LiteralType(Types.SMALLINT, "SMALLINT"));
        dbtm.registerIntType(new LiteralType(Types.INTEGER, "INT"));
        dbtm.registerLongType(new LiteralType(Types.BIGINT, "BIGINT"));
        // Java float values are stored in a DOUBLE column, the same column type as double, while
        // still reporting the JDBC type REAL.
        dbtm.registerFloatType(new LiteralType(Types.REAL, "DOUBLE"));
        dbtm.registerDoubleType(new LiteralType(Types.DOUBLE, "DOUBLE"));
        dbtm.registerBigIntType(new LiteralType(Types.BIGINT, "DECIMAL"));
        dbtm.registerBigDecimalType(new LiteralType(Types.DOUBLE, "DECIMAL"));
        dbtm.registerStringType(new LenLimitedType(new LenType(Types.VARCHAR, "VARCHAR",
                1073741823)));
        // The cast shows that disablePKOnDefault is declared to return a wider type than LenType,
        // so the result is narrowed back before being wrapped. This 2048-long VARCHAR is the only
        // string type here that turns off the primary-key default.
        dbtm.registerStringType(new LenLimitedType(
                (LenType) new LenType(Types.LONGVARCHAR, "VARCHAR", 2048)
                        .disablePKOnDefault()));
        dbtm.registerStringType(new LenLimitedType(new LenType(Types.VARCHAR, "VARCHAR", 256)));
        dbtm.registerDateType(new LiteralType(Types.TIMESTAMP, "TIMESTAMP"));
        dbtm.registerLocaleType(new LenType(Types.VARCHAR, "VARCHAR", 64));
        dbtm.registerBlobType(new LiteralType(Types.BLOB, "BLOB"));
        dbtm.registerClobType(new LiteralType(Types.CLOB, "CLOB"));
    }

    public int getIsolationLevel() {
        // Every connection handed this dictionary's isolation level asks for SERIALIZABLE.
        return Connection.TRANSACTION_SERIALIZABLE;
    }

    @Override
    public int supportsPessimisticLocking() {
        return -1;
    }

    public boolean useParenthesisInAlterStatement(boolean add) {
        return false;
    }

    public int getIsEmptySupportType() {
        return 2;
    }

    public boolean supportsNativeSequencers() {
        return true;
    }

    public Buf ddsCreateSequencer(String name) {
        // {0} receives the sequence name and {1} the maximum long, already turned into a decimal
        // string. For example, name SEQ gives "create sequence SEQ increment 1 minvalue 0 maxvalue
        // 9223372036854775807 start 0 cache 100".
        String query = "create sequence {0} increment 1 "
                + "minvalue 0 maxvalue {1} start 0 cache 100";

        return new Buf(MessageFormat.format(query, new Object[] {
                name,
                Long.toString(Long.MAX_VALUE)
        }));
    }

    public Buf ddsDropSequencer(String name) {
        return new Buf("drop sequence ").append(name);
    }

    public Column dmsGetSequencerColumn(String name) {
        // The next value is read as an expression column on a table with an empty name. For
        // example, name SEQ yields the column nextval('SEQ').
        return new Table("").addColumn("nextval('" + name + "')", 5);
    }

    public Buf ddsCreateForeignKey(ForeignKey fk) {
        // The base builds the constraint text and the actions are appended after it. The delete
        // switch runs first, so a delete rule of 0 throws before the update rule is examined.
        Buf buf = super.ddsCreateForeignKey(fk);
        // The delete rule selects the ON DELETE clause and the update rule selects ON UPDATE. Rule
        // 0 throws in both, and a value outside 0–3 appends nothing.
        switch (fk.getDeleteRule()) {

            case 0:
                throw new UnsupportedForeignKeyAction(fk);

            case 1:
                buf.append(" ON DELETE CASCADE");
                break;

            case 2:
                buf.append(" ON DELETE SET NULL");
                break;

            case 3:
                buf.append(" ON DELETE SET DEFAULT");
                break;
        }
        switch (fk.getUpdateRule()) {

            case 0:
                throw new UnsupportedForeignKeyAction(fk);

            case 1:
                buf.append(" ON UPDATE CASCADE");
                break;

            case 2:
                buf.append(" ON UPDATE SET NULL");
                break;

            case 3:
                buf.append(" ON UPDATE SET DEFAULT");
                break;
        }
        return buf;
    }

    @Override
    public final String getPingSQL() {
        return "select count(*) from SYS_INFO.sUSRConnectionInfo";
    }
}
