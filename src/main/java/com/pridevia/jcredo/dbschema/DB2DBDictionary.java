/*
 * Supplies DB2-specific behaviour on top of BaseDBDictionary: the SQL types registered into a
 * DBTypeMap, statement scroll types, native sequence statements and foreign key clauses.
 * customizeTypeMap registers the base types. doPostInit, which needs a live connection, reads the
 * largest table-space page size from the catalogue and, when it exceeds 4096, adds a longer
 * VARCHAR string type to the map it is given. The page size reported by getPageSize stays -1 until
 * doPostInit has run.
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
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DB2DBDictionary extends BaseDBDictionary {

    private int pageSize = -1;
    private static final Set excludedSchemas;

    static {
        // Unmodifiable and static, so every instance returns the same set of catalogue schemas
        // from getExcludedSchemas.
        excludedSchemas = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[]{"SYSIBM", "SYSSTAT", "SYSCAT"})));
    }

    public DB2DBDictionary(DBMetaData dbmeta) {
        super(dbmeta);
        lenIndexName = 18;
        dictName = "IBM DB2 DBDictionary";
    }

    public void customizeTypeMap(DBTypeMap typeMap) {
        // DB2 has a SMALLINT type that maps to short, and an INTEGER type mapping to int.
        typeMap.registerBooleanType(new LiteralType(Types.BIT, "SMALLINT"));
        typeMap.registerCharType(new LiteralType(Types.CHAR, "CHAR"));
        // Boolean, byte and short codes all map to SMALLINT, and big decimals below are stored as
        // DOUBLE.
        typeMap.registerByteType(new LiteralType(Types.TINYINT, "SMALLINT"));
        typeMap.registerShortType(new LiteralType(Types.SMALLINT, "SMALLINT"));
        typeMap.registerIntType(new LiteralType(Types.INTEGER, "INTEGER"));
        typeMap.registerLongType(new LiteralType(Types.BIGINT, "BIGINT"));
        typeMap.registerFloatType(new LenType(Types.REAL, "FLOAT",32));
        typeMap.registerDoubleType(new LiteralType(Types.DOUBLE, "DOUBLE"));
        typeMap.registerBigIntType(new LiteralType(Types.BIGINT, "BIGINT"));
        typeMap.registerBigDecimalType(new LiteralType(Types.DOUBLE, "DOUBLE"));
        // If this is the first string registration, it becomes the string default (VARCHAR 2048,
        // with primary keys disabled by default); the next line adds a 256 VARCHAR to the
        // length-ordered choices.
        typeMap.registerStringType(new LenLimitedType((LenType) new LenType(Types.LONGVARCHAR, "VARCHAR", 2048).disablePKOnDefault()));
        typeMap.registerStringType(new LenLimitedType(new LenType(Types.VARCHAR, "VARCHAR", 256)));
        typeMap.registerDateType(new LiteralType(Types.TIMESTAMP, "TIMESTAMP"));
        typeMap.registerLocaleType(new LenType(Types.VARCHAR, "VARCHAR",64));
        // Both lob types allow 1024 * 1024 * 1024 = 1073741824 as their length.
        typeMap.registerBlobType(new LenType(Types.BLOB, "BLOB", 1024 * 1024 * 1024));
        typeMap.registerClobType(new LenType(Types.CLOB, "CLOB", 1024 * 1024 * 1024));
    }

    protected void doPostInit(Connection conn, DBTypeMap typeMap) {
        try {
            Statement stat = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // Any failure here, including an empty result, leaves the page size at 4096.
            ResultSet rs = stat.executeQuery("select max(pagesize) from SYSIBM.SYSTABLESPACES");
            rs.next();
            pageSize = rs.getInt(1);
            rs.close();
            stat.close();
        } catch (Exception e) {
            //In case of any exception - set to default page size.
            pageSize = 4096;
        }
        // For example, a page size of 32768 registers a VARCHAR of 16384, half the page.
        if (pageSize > 4096) {
            typeMap.registerStringType(new LenLimitedType((LenType) new LenType(Types.LONGVARCHAR, "VARCHAR", (pageSize / 2)).disablePKOnDefault()));
        }
    }


    protected int getPageSize() {
        return pageSize;
    }

    public int getMaxColumnLengthWhenIndexed() {
        int len = super.getMaxColumnLengthWhenIndexed();
        // Only a base value of exactly 1024 is reduced, to 1022; every other value passes through.
        if (len == 1024) {
            len -= 2;
        }
        return len;
    }

    public int supportsPessimisticLocking() {
        return LOCKING_SUPPORTED_SINGLE_TABLE;
    }

    public int getStmtScrollType(int scrollType) {
        int scrollJDBCType = ResultSet.TYPE_FORWARD_ONLY;
        // Regular scrolling uses a scroll-sensitive result set, lob and join scrolling are forced
        // forward-only, and other values defer to the base dictionary.
        switch (scrollType) {
            case SCROLL_REGULAR:
                scrollJDBCType = ResultSet.TYPE_SCROLL_SENSITIVE;
                break;
            case SCROLL_LOB:
            case SCROLL_JOIN:
                scrollJDBCType = ResultSet.TYPE_FORWARD_ONLY;
                break;
            default:
                scrollJDBCType = super.getStmtScrollType(scrollType);
                break;
        }
        return scrollJDBCType;
    }

    public String getPingSQL() {
        return "select count(*) from SYSIBM.SYSTABLESPACES";
    }

    public boolean useParenthesisInAlterStatement(boolean addColumnStatement) {
        return false;
    }

    public Set getExcludedSchemas() {
        return excludedSchemas;
    }

    public boolean supportsNativeSequencers() {
        return true;
    }

    public Buf dmsExistsSequencer(String name) {
        // Counts sequences with the given name in the current user's schema; the name is inserted
        // verbatim.
        return new Buf(MessageFormat.format("select count(*) from SYSCAT.SEQUENCES where seqname=''{0}'' and seqschema=user",
                                            new Object[]{name}
        )
        );
    }

    public Buf ddsCreateSequencer(String name) {
        // The sequence runs from 0 up to Long.MAX_VALUE in steps of 1, with 100 values cached.
        return new Buf(MessageFormat.format("create sequence {0} minvalue 0 maxvalue {1} start with 0 increment by 1 cache 100 as BIGINT",
                                            new Object[]{name, Long.toString(Long.MAX_VALUE)}
        )
        );
    }

    public Buf ddsDropSequencer(String name) {
        return new Buf("drop sequence ").append(name);
    }


    public Column dmsGetSequencerColumn(String name) {
        Table dummy = new Table("SYSIBM.SYSDUMMY1");
        // Selecting this pseudo column from the single-row dummy table yields the sequence's next
        // value; 5 is one of the codes registerLongType maps.
        return dummy.addColumn("nextval for " + name, 5);
    }

    public Buf ddsCreateForeignKey(ForeignKey fk) {
        Buf buf = super.ddsCreateForeignKey(fk);
        // Delete rules 0, 1 and 2 give RESTRICT, CASCADE and SET NULL, rule 3 throws, and any
        // other value gives NO ACTION.
        switch (fk.getDeleteRule()) {
            case 0:
                buf.append(" ON DELETE RESTRICT");
                break;
            case 1:
                buf.append(" ON DELETE CASCADE");
                break;
            case 2:
                buf.append(" ON DELETE SET NULL");
                break;
            case 3:
                throw new UnsupportedForeignKeyAction(fk);
            default:
                buf.append(" ON DELETE NO ACTION");
                break;
        }
        // For updates only rule 0 (RESTRICT) is emitted, rules 1 to 3 throw, and other values give
        // NO ACTION.
        switch (fk.getUpdateRule()) {
            case 0:
                buf.append(" ON UPDATE RESTRICT");
                break;
            case 1:
            case 2:
            case 3:
                throw new UnsupportedForeignKeyAction(fk);
            default:
                buf.append(" ON UPDATE NO ACTION");
                break;
        }
        return buf;
    }
}
