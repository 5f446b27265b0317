/*
 * Supplies the PostgreSQL versions of the BaseDBDictionary hooks. Sequences are created and
 * dropped by name and read through a nextval pseudo-column. It also defines the type mappings, the
 * ALTER TABLE text for adding and dropping columns, and foreign-key clauses that always state both
 * an ON DELETE and an ON UPDATE action. Adding a non-null column takes two statements: the ADD
 * COLUMN itself, and a SET NOT NULL statement attached to it as a dependent Buf. Batch updates are
 * reported as unsupported.
 */
package com.pridevia.jcredo.dbschema;

import com.pridevia.jcredo.dbschema.sqltype.LenLimitedType;
import com.pridevia.jcredo.dbschema.sqltype.LenType;
import com.pridevia.jcredo.dbschema.sqltype.LiteralType;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.ForeignKey;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.util.MessageFormat;

import java.sql.Types;

public class PostgreSQLDBDictionary extends BaseDBDictionary {
    public PostgreSQLDBDictionary(DBMetaData meta) {
        super(meta);
        dictName = "PostgreSQL DBDictionary";
    }

    public boolean supportsNativeSequencers() {
        return true;
    }

    public int supportsPessimisticLocking() {
        return 5;
    }

    public Buf ddsCreateSequencer(String name) {
        // The bounds run from 0 to Long.MAX_VALUE, which is inserted as the digit string
        // 9223372036854775807. With cache 100, PostgreSQL hands each session a block of 100
        // preallocated values, so values seen across sessions can have gaps. The name is inserted
        // unquoted.
        return new Buf(MessageFormat.format("create sequence {0} increment 1 minvalue 0 maxvalue {1} cache 100",
                new Object[] {name, Long.toString(Long.MAX_VALUE)}));
    }

    public Buf ddsDropSequencer(String name) {
        return new Buf("drop sequence ").append(name);
    }

    public Column dmsGetSequencerColumn(String name) {
        // Wraps the sequence in a column of an unnamed table whose name is the nextval call
        // itself, so selecting that column advances the sequence. For name seq_a the column text
        // is nextval('seq_a'), with the name placed inside the quotes unescaped.
        return new Table("").addColumn("nextval('" + name + "')", Types.SMALLINT);
    }

    public boolean supportsBatchUpdates() {
        return false;
    }

    public void customizeTypeMap(DBTypeMap m) {
        // Bytes and shorts share INT2, floats and doubles both use DECIMAL, and BigInteger maps to
        // NUMERIC under the BIGINT type code.
        m.registerBooleanType(new LiteralType(Types.BIT, "BOOLEAN"));

        m.registerCharType(new LenType(Types.CHAR, "CHAR", 1));
        m.registerByteType(new LiteralType(Types.SMALLINT, "INT2"));

        m.registerShortType(new LiteralType(Types.SMALLINT, "INT2"));
        m.registerIntType(new LiteralType(Types.INTEGER, "INT4"));
        m.registerLongType(new LiteralType(Types.BIGINT, "INT8"));

        m.registerFloatType(new LiteralType(Types.REAL, "DECIMAL"));
        m.registerDoubleType(new LiteralType(Types.DOUBLE, "DECIMAL"));

        m.registerBigIntType(new LiteralType(Types.BIGINT, "NUMERIC"));
        m.registerBigDecimalType(new LiteralType(Types.DECIMAL, "DECIMAL"));

        // Strings get several registrations: TEXT with disablePKOnDefault, then VARCHAR at lengths
        // 255, 508, 1020, 2044 and 4096, with only the last marked preferred.
        m.registerStringType(new LiteralType(Types.LONGVARCHAR, "TEXT").disablePKOnDefault());
        m.registerStringType(new LenLimitedType(new LenType(Types.VARCHAR, "VARCHAR", 255)));
        m.registerStringType(new LenLimitedType(new LenType(Types.LONGVARCHAR, "VARCHAR", 508)));
        m.registerStringType(new LenLimitedType(new LenType(Types.LONGVARCHAR, "VARCHAR", 1020)));
        m.registerStringType(new LenLimitedType(new LenType(Types.LONGVARCHAR, "VARCHAR", 2044)));
        m.registerStringType(new LenLimitedType(new LenType(Types.LONGVARCHAR, "VARCHAR", 4096)).setPreferred());

        m.registerDateType(new LiteralType(Types.TIMESTAMP, "TIMESTAMP"));
        m.registerLocaleType(new LenType(Types.VARCHAR, "VARCHAR", 64));
        m.registerBlobType(new LiteralType(Types.BLOB, "BYTEA"));
        m.registerClobType(new LiteralType(Types.CLOB, "TEXT"));
    }

    public Buf ddsAddColumn(Column column) {
        Buf buf = new Buf("ALTER TABLE ").append(column.getOwner().getName()).append(" ADD COLUMN ");
        buf.append(column.getName() + " ");
        buf.append(getDBTypeMap().getJDBCTypeName(column));

        if (column.isPrimaryKey()) {
            buf.append(" PRIMARY KEY");
        }

        // NOT NULL is never part of the ADD COLUMN text. For example, a non-null age column mapped
        // to INT4 on table person gives ALTER TABLE person ADD COLUMN age INT4, with dependent
        // ALTER TABLE person ALTER COLUMN age SET NOT NULL.
        Buf postAddColumnNotNull = ddsPostAddColumnNotNull(column);
        if (postAddColumnNotNull != null) {
            buf.addDependent(postAddColumnNotNull);
        }

        return buf;
    }

    private Buf ddsPostAddColumnNotNull(Column column) {
        // Nullable columns yield null, which ddsAddColumn takes to mean no dependent statement.
        if (column.isAllowNull()) {
            return null;
        }

        // define the SET NOT NULL operation
        Buf buf = new Buf("ALTER TABLE ");
        buf.append(column.getOwner().getName()).append(" ALTER COLUMN ");
        buf.append(column.getName() + " SET NOT NULL");

        return buf;
    }


    public Buf ddsDropColumn(Column column) {
        return new Buf("ALTER TABLE ").append(column.getOwner().getName()).append(" DROP COLUMN ").append(
                column.getName());
    }

    public boolean hasDefaultEscapeChar() {
        return true;
    }

    public Buf getBooleanConst(boolean b) {
        return new Buf(b ? "TRUE" : "FALSE");
    }

    public Buf ddsCreateForeignKey(ForeignKey fk) {
        // Rule codes 1, 2 and 3 become CASCADE, SET NULL and SET DEFAULT, and any other code, 0
        // included, becomes NO ACTION. So delete rule 1 with update rule 0 appends ON DELETE
        // CASCADE ON UPDATE NO ACTION to the base clause.
        Buf buf = super.ddsCreateForeignKey(fk);

        // add the DELETE rule
        switch (fk.getDeleteRule()) {
            case 1:
                buf.append(" ON DELETE CASCADE");
                break;
            case 2:
                buf.append(" ON DELETE SET NULL");
                break;
            case 3:
                buf.append(" ON DELETE SET DEFAULT");
                break;
            default:
                buf.append(" ON DELETE NO ACTION");
        }

        // add the UPDATE rule
        switch (fk.getUpdateRule()) {
            case 1:
                buf.append(" ON UPDATE CASCADE");
                break;
            case 2:
                buf.append(" ON UPDATE SET NULL");
                break;
            case 3:
                buf.append(" ON UPDATE SET DEFAULT");
                break;
            default:
                buf.append(" ON UPDATE NO ACTION");
        }

        return buf;
    }



}
