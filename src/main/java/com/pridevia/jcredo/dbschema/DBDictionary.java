package com.pridevia.jcredo.dbschema;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.ForeignKey;
import com.pridevia.jcredo.sql.Index;
import com.pridevia.jcredo.sql.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Set;

/**
 * Per-database dialect: capability flags, type-map customization, and builders for DDL and query
 * statements.
 */
public interface DBDictionary {

    /**
     * Return values of supportsPessimisticLocking. DB2 returns LOCKING_SUPPORTED_SINGLE_TABLE.
     */
    public static final int LOCKING_SUPPORTED = 1;

    public static final int LOCKING_SUPPORTED_SINGLE_TABLE = 2;

    /**
     * Use <code>SELECT DISTINCT ... FOR UPDATE</code>
     */
    public static final int LOCKING_SUPPORTED_WITH_DISTINCT = 3;

    public static final int LOCKING_SUPPORTED_SPECIAL = 4;

    public static final int LOCKING_SUPPORTED_SINGLE_TABLE_SPECIFIED = 5;

    /**
     * Locking is silently ignored.
     */
    public static final int LOCKING_SILENT_IGNORED = -1;

    /**
     * Locking requests cause an exception.
     */
    public static final int LOCKING_EXCEPTION = 0;

    /**
     * This constant indicates that the outer join is not supported.
     */
    public static final int OUTER_JOIN_UNSUPPORTED = -1;

    /**
     * This constant designate the ANSI outer join syntax style.
     */
    public static final int OUTER_JOIN_ANSI = 0;

    /**
     * This constant indicate the Oracle specific (+) notation.
     */
    public static final int OUTER_JOIN_ORACLE = 1;

    /**
     * This constant designates the Microsoft SQLServer specific (*) notation.
     */
    public static final int OUTER_JOIN_MSSQL = 2;

    /**
     * Zero means there is no fixed default, so BaseDBTypeMap uses the preferred string type with
     * its own length.
     */
    public static final int DEFAULT_STRING_COLUMN_LENGTH = 0;

    /**
     * Arguments to getStmtScrollType, which turns them into ResultSet scroll types.
     */
    public static final int SCROLL_REGULAR = 0;
    public static final int SCROLL_LOB = 1;
    public static final int SCROLL_JOIN = 2;
    public static final int SCROLL_NONE = 3;


    public static final String WILDCHAR_ONE = "_";
    public static final String WILDCHAR_MANY = "%";
    public static final char DEF_ESCAPE_CHAR = '\\';

    public static final int LIKE_NONE = 0;    // Value is a simple equal search
    public static final int LIKE_BEGIN = 1; // Value should be use as search string at beginning of the column
    public static final int LIKE_END = 2;   // Value should be use as search string at the end of the column
    /**
     * LIKE_BEGIN and LIKE_END are bit flags, and LIKE_BOTH is their union, 3.
     */
    public static final int LIKE_BOTH = LIKE_BEGIN | LIKE_END; // Value should be use as search string at any position of the column


    /**
     * Return values of getIsEmptySupportType.
     */
    public static final int EMPTY_SUPPORT_EXCEPTION = -1;
    public static final int EMPTY_SUPPORT_COUNT = 0;
    public static final int EMPTY_SUPPORT_EXISTS = 1;
    public static final int EMPTY_SUPPORT_OUTER_JOIN = 2;


    public DBMetaData getDBMetaData();

    public String getURL();

    public String getDBDescription();

    public String getDriverDescription();

    /**
     * Initialize from the given configuration.
     */
    public void init(Configuration conf);

    /**
     * Post-initialization that for additional setup that requires a connection.
     */
    public void postInit(Connection connection);

    boolean isKeyword(String str);

    boolean supportsBatchUpdates();

    int supportsOuterJoin();

    boolean canCacheStatements();

    int supportsPessimisticLocking();

    Buf addSelectSpecialLocking(Buf select, boolean write);

    int getIsolationLevel();

    boolean useCatalogForTableInfo();

    boolean useGroupByInSelectCount();

    boolean useParamsInQueries();

    /**
     * When set, BaseDBTypeMap maps the big integer and big decimal codes to the string type.
     */
    public void setStoreBigNumbersAsString(boolean storeAsString);

    boolean isStoreBigNumbersAsString();

    boolean isMetaCaseSensitive();

    String generateColumnName(String prefix);

    String generateColumnName(String prefix, String owner, String name);

    String generateTableName(String ctx);

    String generateTableName(String owner, String name);

    boolean createPKOnLinkTables();

    boolean supportsNativeSequencers();

    boolean closeMetaDataStatement();

    boolean getObeyJDOColumnOrder();

    int getStmtConcurencyType(boolean update);

    int getStmtScrollType(int scroll);

    String getForUpdateSuffix();

    Buf ddsCreateSequencer(String name);

    Buf ddsDropSequencer(String name);

    Column dmsGetSequencerColumn(String name);

    Buf getSelectAutoIncrement(Column autoincrCol);

    Buf dmsExistsSequencer(String name);

    /**
     * The first type registered for a code becomes its default, so the order of calls here
     * matters.
     */
    void customizeTypeMap(DBTypeMap typeMap);

    byte getDSColumnType(boolean indexed);

    Buf ddsCreateTable(Table table);

    Buf ddsDropTable(Table table);

    Buf ddsAddColumn(Column column);

    Buf ddsDropColumn(Column column);

    Buf ddsDropIndex(Index index);

    Buf ddsCreateIndex(Index index);

    String getPingSQL();

    Buf getTransactionTime();

    Buf getEscapedLikeString(String op, int likeType);

    Buf getEscapedLikePattern(String param);

    String getEscapedString(String val);

    String formatNumber(Number number);

    String describeColumn(Column column);

    Buf getBooleanConst(boolean val);

    /**
     * The DB2 dictionary returns an unmodifiable set, so adding to it throws
     * UnsupportedOperationException.
     */
    Set getExcludedSchemas();

    Set getExcludedObjectNames();

    /**
     * Provides the column length used for a primary key column whose length
     * is not set and whose type disables primary keys by default.
     *
     * @return The maximum column length for an indexed column.
     */
    int getMaxColumnLengthWhenIndexed();

    boolean needDropPrimaryKeyIndex();

    PrepStmtSetter getPrepStmtSetter(PreparedStatement stmt);

    ResultSetGetter getResultSetGetter(ResultSet res, ClassMetaData cmd);

    Buf getInitDatabaseStatements();

    boolean ddsAutoCommit();

    void initializeConnection(Connection connection);

    boolean canFlush();


    /**
     * Used for string columns with no length. A value of 0 defers to the type map's preferred
     * string type.
     */
    int getDefaultStringColumnLength();


    int getIsEmptySupportType();

    boolean getCreateForeignKeys();

    Buf ddsCreateForeignKey(ForeignKey fk);

    Buf ddsDropForeignKey(ForeignKey fk);

    Integer getDefaultFKUpdateType();

    Integer getDefaultFKDeleteType();

    boolean checkForeignKeysOnCommit();

    String composeTableName(Table table);
}
