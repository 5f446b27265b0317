/*
 * Gives the base dictionary its MySQL dialect, where much of the behaviour follows the chosen
 * table engine, MyISAM or InnoDB. The engine comes from the constructor, from configuration in
 * init, or from the server's have_innodb variable in doPostInit. setTableType derives the
 * dictionary name and the lock-support value from it. ddsCreateTable, ddsCreateForeignKey and
 * canFlush read it when producing output. doPostInit also reads the server version to adjust the
 * is-empty support type, which setTableType resets. Other overrides append MySQL syntax such as
 * AUTO_INCREMENT, index prefix lengths and DROP INDEX ... ON table.
 */
package com.pridevia.jcredo.dbschema;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.dbschema.sqltype.LenLimitedType;
import com.pridevia.jcredo.dbschema.sqltype.LenScaleType;
import com.pridevia.jcredo.dbschema.sqltype.LenType;
import com.pridevia.jcredo.dbschema.sqltype.LiteralType;
import com.pridevia.jcredo.excp.UnsupportedForeignKeyAction;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.ForeignKey;
import com.pridevia.jcredo.sql.Index;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.util.StringParser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class MySQLDBDictionary extends BaseDBDictionary {
    public static final String TBL_MYISAM = "MyISAM";
    public static final String TBL_INNODB = "InnoDB";

    private String tableType;
    private int lockSupport;
    /**
     * Stays false after construction because the constructor clears it after its own setTableType
     * call. Only a later setTableType call, directly or through a configured value in init, stops
     * doPostInit from detecting the engine.
     */
    private boolean tableTypeForced;
    /**
     * Every setTableType call resets this to 2, and doPostInit raises it to 1 for servers at
     * version 4.1 or above. A setTableType call after doPostInit therefore undoes that upgrade.
     */
    private int emptySupportType;

    public MySQLDBDictionary(DBMetaData dbmd) {
        this(dbmd, TBL_MYISAM);
    }

    public MySQLDBDictionary(DBMetaData dbmd, String tableType) {
        super(dbmd);

        setTableType(tableType);
        // Must follow setTableType, which sets the flag to true, so that the default engine chosen
        // here does not count as forced.
        tableTypeForced = false;
    }

    public void setTableType(String tableType) {
        if (!TBL_INNODB.equals(tableType) && !TBL_MYISAM.equals(tableType))
            throw new IllegalArgumentException(
                    "invalid MySQL dictionary table type :" + tableType);

        this.tableType = tableType;
        tableTypeForced = true;

        emptySupportType = 2;
        dictName = "MySQL DBDictionary(" + tableType + ")";

        // InnoDB gets lock value 1 and MyISAM gets -1. This is returned as is by
        // supportsPessimisticLocking.
        lockSupport = (TBL_INNODB.equals(tableType)) ? 1 : -1;
    }

    public void init(Configuration conf) {
        super.init(conf);

        String tableType = conf.getDBDictDescr().getMysqlTableType();
        if (tableType != null) {
            setTableType(tableType);
        }
    }

    public int getIsEmptySupportType() {
        return emptySupportType;
    }

    /**
     * Returns column 2, the value, of the first row from SHOW VARIABLES LIKE name, or null if
     * there is no row or any exception occurs. The name is a LIKE pattern, so an underscore in it
     * matches any single character. The result set and the statement that produced it are closed
     * in finally.
     */
    private String getVarByName(Connection conn, String name) {
        String stmnt = "show variables like ?";

        ResultSet rs = null;
        String retVal = null;

        try {
            PreparedStatement pstmt = conn.prepareStatement(stmnt);
            pstmt.setString(1, name);

            rs = pstmt.executeQuery();

            if (rs.next())
                retVal = rs.getString(2);

        } catch (Exception exc) {} finally {
            if (rs != null) {
                try {
                    Statement stmt = rs.getStatement();
                    rs.close();

                    if (stmt != null)
                        stmt.close();
                } catch (SQLException t) {}
            }
        }

        return retVal;
    }

    protected void doPostInit(Connection conn, DBTypeMap dbtm) {
        if (!tableTypeForced) {
            // equalsIgnoreCase with a null argument returns false, so a missing variable leaves
            // the engine unchanged.
            String haveinnoDB = getVarByName(conn, "have_innodb");
            if ("yes".equalsIgnoreCase(haveinnoDB))
                setTableType(TBL_INNODB);
        }

        String version = getVarByName(conn, "version");
        if (version != null) {
            // The first two elements of the dot-separated string form a decimal. For example,
            // "5.0.51" gives 5.0, which sets 1, while "4.0.18" gives 4.0 and leaves 2. Any parse
            // failure is swallowed and keeps the current value.
            StringParser parser = new StringParser(version, '.');
            try {
                String major = parser.nextElement();

                String minor = parser.nextElement();

                double verNum = Double.parseDouble(major + "." + minor);
                if (verNum >= 4.1)
                    emptySupportType = 1;

            } catch (Exception exc) {}
        }
    }

    public void customizeTypeMap(DBTypeMap dbtm) {
        // Booleans are stored as TINYINT(1).
        dbtm.registerBooleanType(new LenType(Types.BIT, "TINYINT", 1));
        dbtm.registerCharType(new LenType(Types.CHAR, "CHAR", 1));
        dbtm.registerByteType(new LiteralType(Types.TINYINT, "TINYINT"));
        dbtm.registerShortType(new LiteralType(Types.SMALLINT, "SMALLINT"));
        dbtm.registerIntType(new LiteralType(Types.INTEGER, "INT"));
        dbtm.registerLongType(new LiteralType(Types.BIGINT, "BIGINT"));
        dbtm.registerFloatType(new LiteralType(Types.REAL, "DOUBLE"));
        dbtm.registerDoubleType(new LiteralType(Types.DOUBLE, "DOUBLE"));
        dbtm.registerBigIntType(new LenScaleType(Types.BIGINT, "DECIMAL", 60, 0));
        dbtm.registerBigDecimalType(new LenScaleType(Types.DECIMAL, "DECIMAL", 60,
                20));
        // String types rise in capacity: VARCHAR(255) is preferred, then TEXT up to 65535,
        // MEDIUMTEXT up to 16777215, and LONGTEXT with no limit, which has the primary-key default
        // disabled.
        dbtm.registerStringType(new LenLimitedType(new LenType(Types.LONGVARCHAR,
                "VARCHAR", 255)).setPreferred());
        dbtm.registerStringType(new LenLimitedType(new LiteralType(Types.LONGVARCHAR,
                "TEXT"), 65535));
        dbtm.registerStringType(new LenLimitedType(new LiteralType(
                Types.LONGVARCHAR, "MEDIUMTEXT"), 16777215));
        dbtm.registerStringType(new LiteralType(Types.LONGVARCHAR, "LONGTEXT")
                .disablePKOnDefault());

        dbtm.registerDateType(new LiteralType(Types.TIMESTAMP, "DATETIME"));

        dbtm.registerLocaleType(new LenType(Types.VARCHAR, "VARCHAR", 64));
        dbtm.registerBlobType(new LiteralType(Types.BLOB, "LONGBLOB"));
        dbtm.registerClobType(new LiteralType(Types.CLOB, "LONGTEXT"));
    }

    public int supportsPessimisticLocking() {
        return lockSupport;
    }

    public Buf ddsCreateTable(Table table) throws IllegalArgumentException {
        Buf buf = super.ddsCreateTable(table);
        // Appends the engine only when the base produced DDL. For example, an InnoDB dictionary
        // ends the statement with "type=InnoDB", and an empty buffer stays empty.
        if (!buf.isEmpty())
            buf.append("type=").append(this.tableType);
        return buf;
    }

    public Buf ddsDropIndex(Index index) {
        Buf buf = super.ddsDropIndex(index);
        // The name of the index's owning table is appended, giving DROP INDEX ... ON tablename.
        if (!buf.isEmpty())
            buf.append(" ON ").append(index.getOwner().getName());

        return buf;
    }

    public boolean canFlush() {
        return TBL_INNODB.equals(tableType);
    }

    public int getMaxColumnLengthWhenIndexed() {
        int maxIndex = super.getMaxColumnLengthWhenIndexed();
        // a limit of 256 is reported as 255
        if (maxIndex == 256)
            maxIndex = 255;
        return maxIndex;
    }

    protected boolean addPKColumn(Buf buf, Column col, String colType) {
        super.addPKColumn(buf, col, colType);
        // TEXT and LOB key columns need a prefix length capped at 255. For example, length 1000
        // gives "(255)" and length 100 gives "(100)". The method returns true regardless of what
        // the base call returned.
        if (colType.endsWith("TEXT") || colType.endsWith("LOB"))
            buf.append("(" + Math.min(col.getLength(), 255) + ")");
        return true;
    }

    @Override
    public Buf getTransactionTime() {
        return Buf.singleStatement("select now()");
    }

    @Override
    protected Buf columnAppended(Column col, Buf buf) {
        // Every column appended by the base passes through here, so an auto-increment column gets
        // " AUTO_INCREMENT" right after its definition.
        return ddsAppendAutoIncrement(col, buf);
    }

    protected Buf ddsAppendAutoIncrement(Column col, Buf buf) {
        if (col.isAutoIncrement())
            buf.append(" AUTO_INCREMENT");
        return buf;
    }

    public Buf getSelectAutoIncrement(Column col) {
        // The column is ignored; last_insert_id() reports the most recent auto-increment value on
        // the connection.
        return Buf.singleStatement("select last_insert_id()");
    }

    public boolean hasDefaultEscapeChar() {
        return true;
    }

    public Buf ddsCreateForeignKey(ForeignKey fk) {
        // Under MyISAM no foreign key DDL is produced and callers receive null instead of a Buf.
        // The rules are not checked in that case.
        if (TBL_MYISAM.equals(tableType))
            return null;

        Buf buf = super.ddsCreateForeignKey(fk);
        // The delete rule selects the ON DELETE clause and the update rule selects ON UPDATE. Rule
        // 3 throws, and values outside 0–3 add nothing.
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
        }
        switch (fk.getUpdateRule()) {
            case 0:
                buf.append(" ON UPDATE RESTRICT");
                break;

            case 1:
                buf.append(" ON UPDATE CASCADE");
                break;

            case 2:
                buf.append(" ON UPDATE SET NULL");
                break;

            case 3:
                throw new UnsupportedForeignKeyAction(fk);
        }
        return buf;
    }
}
