/*
 * Supplies the default SQL dialect: it turns schema objects into DDL text, generates identifier
 * names within database length limits, builds LIKE and quoted-literal fragments, and moves values
 * between Java objects and JDBC statements and result sets. A dictionary is built from DBMetaData,
 * which fixes the descriptions, identifier limits and type map. It must then receive init with a
 * Configuration before any name is generated, because init installs the name generators and the
 * keyword set; postInit later hands a live connection to the doPostInit hook. Dialect choices are
 * exposed as small overridable methods that the DDL and LIKE builders consult while appending to
 * Buf objects. The inner setter and getter classes route each column type code to a typed JDBC
 * call, and both consult isStoreBigNumbersAsString so big numbers written as text are read back as
 * text.
 */
package com.pridevia.jcredo.dbschema;

import com.planetj.math.rabinhash.RabinHashFunction;
import com.pridevia.io.ByteBufStream;
import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.config.DBSchema;
import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.dbschema.naming.HeuristicNameGenerator;
import com.pridevia.jcredo.dbschema.naming.NameGenerator;
import com.pridevia.jcredo.dbschema.naming.NameOrigin;
import com.pridevia.jcredo.dbschema.naming.SimpleNameGenerator;
import com.pridevia.jcredo.excp.InvalidDatabaseObjectNameException;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.ColumnValue;
import com.pridevia.jcredo.sql.ForeignKey;
import com.pridevia.jcredo.sql.Index;
import com.pridevia.jcredo.sql.Schema;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.jcredo.util.ObjectSerializer;
import com.pridevia.util.AsyncStringBuffer;
import com.pridevia.util.IntegerProvider;
import com.pridevia.util.StringParser;
import com.pridevia.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUnsupportedOptionException;

public class BaseDBDictionary implements DBDictionary {

    static final int DEF_COLUMN_NAME_LENGTH = 16;
    static final int DEF_INDEX_NAME_LENGTH = 16;
    static final int DEF_TABLE_NAME_LENGTH = 16;

    /**
     * Driver-reported capabilities, assigned once in the constructor and never null afterwards;
     * most capability answers below read its fields directly.
     */
    private DBMetaData dbmd;

    // generators for table and column names, and for index names
    private NameGenerator nameGen;
    private NameGenerator indexNameGen;

    private String dbDescription;
    private String drvDescription;
    private DBTypeMap dbTypeMap;

    /**
     * Read by supportsPessimisticLocking, which reports -1 instead of 0 when this is set and the
     * database lacks SELECT FOR UPDATE.
     */
    private boolean ignoreLocking;
    /**
     * Shared switch for the inner setter and getter: when true, big integers and decimals are
     * bound and read as text rather than as decimals.
     */
    private boolean storeBigNumbersAsString;
    private boolean obeyJDOColumnOrder;
    /**
     * Null means not forced by the configuration, in which case isMetaCaseSensitive falls back to
     * the metadata-based default.
     */
    private Boolean forcedCaseSensitivity;

    // maximum identifier lengths
    protected int lenColName;
    protected int lenIndexName;
    protected int lenTableName;
    /**
     * Taken from the schema configuration in init, so it stays 0 until init has run.
     */
    protected int defaultStringColumnLength;

    // The display name of this dictionary.
    protected String dictName;

    protected String nameSeparator;

    // format used for converting numbers to strings.
    private final NumberFormat numFormat;

    // the set of reserved words
    private Collection reserved;

    /**
     * Null metadata is rejected up front because every capability query below reads dbmd fields
     * directly. Each description string joins name and version with a space, so product X version
     * 9 gives "X 9".
     */
    public BaseDBDictionary(DBMetaData dbmd) {
        if (dbmd == null) {
            throw new IllegalArgumentException("Database metadata can not be null");
        }
        this.dbmd = dbmd;
        this.nameSeparator = "_";
        // Until init replaces it with the metadata keyword set, isKeyword answers false for every
        // word.
        this.reserved = Collections.EMPTY_SET;
        StringBuffer buf = new StringBuffer(32);
        buf.append(dbmd.databaseProductName).append(" ").append(dbmd.databaseProductVersion);
        this.dbDescription = buf.toString();
        buf.setLength(0);
        buf.append(dbmd.driverName).append(" ").append(dbmd.driverVersion);
        this.drvDescription = buf.toString();
        this.numFormat = createNumberFormat();

        // identifier lengths reported by the database, but never below the defaults
        this.lenColName = Math.max(DEF_COLUMN_NAME_LENGTH, dbmd.maxColumnNameLength);
        this.lenTableName = Math.max(DEF_TABLE_NAME_LENGTH, dbmd.maxTableNameLength);
        // The index-name limit is derived from the column-name limit the database reports, floored
        // at the same default, so a reported 30 gives 30 for both and a reported 0 gives 16.
        this.lenIndexName = Math.max(DEF_INDEX_NAME_LENGTH, dbmd.maxColumnNameLength);

        // The type map is built and handed to customizeTypeMap while still inside this
        // constructor, so an override runs before any subclass constructor body has executed.
        this.dbTypeMap = new BaseDBTypeMap(this);
        customizeTypeMap(this.dbTypeMap);
        // Assigned after the hook; toString returns it, and the unsupported-operation messages
        // below embed it by concatenating this.
        this.dictName = "Abstract DBDictionary";
    }

    /**
     * Returns the display name of the dictionary.
     */
    public String toString() {
        return this.dictName;
    }

    public boolean closeMetaDataStatement() {
        return true;
    }

    public boolean getObeyJDOColumnOrder() {
        return this.obeyJDOColumnOrder;
    }

    protected void setObeyJDOColumnOrder(final boolean b) {
        this.obeyJDOColumnOrder = b;

    }

    public int getStmtConcurencyType(boolean updateable) {
        return ResultSet.CONCUR_READ_ONLY;
    }

    /**
     * Only a requested value of 3 maps to a forward-only cursor; every other request gets a
     * scroll-sensitive one.
     */
    public int getStmtScrollType(int scroll_type) {
        return (scroll_type == 3) ? ResultSet.TYPE_FORWARD_ONLY
                : ResultSet.TYPE_SCROLL_SENSITIVE;
    }

    public String getForUpdateSuffix() {
        return " FOR UPDATE";
    }

    public void customizeTypeMap(DBTypeMap dbTypeMap) {}

    public DBTypeMap getDBTypeMap() {
        return this.dbTypeMap;
    }

    public DBMetaData getDBMetaData() {
        return this.dbmd;
    }

    /**
     * Must run before any generate*Name call, because generateName synchronizes on the generator
     * and a null generator would throw NullPointerException there. When the configuration supplies
     * no generator, a SimpleNameGenerator is used, wrapped as the fallback of a
     * HeuristicNameGenerator only if the configured SQL92 keyword list is non-empty.
     */
    public void init(Configuration cfg) {
        DBSchema dbSchema = cfg.getDBSchema();
        this.nameGen = dbSchema.getNameGenerator();
        if (this.nameGen == null) {
            this.nameGen = new SimpleNameGenerator();
            if (!dbSchema.getSQL92Keywords().isEmpty()) {
                HeuristicNameGenerator heuristics = new HeuristicNameGenerator();
                heuristics.addFallBackNameGenerator(this.nameGen);
                this.nameGen = heuristics;
            }
        }
        // Without a separate index generator the same instance serves both roles; initNameGens
        // relies on this to initialize it only once, and index naming then shares one lock with
        // column and table naming.
        this.indexNameGen = dbSchema.getIndexNameGenerator();
        if (this.indexNameGen == null) {
            this.indexNameGen = this.nameGen;
        }
        setStoreBigNumbersAsString(cfg.getDBDictDescr().getStoreBigNumbersAsString());
        setObeyJDOColumnOrder(cfg.getDBDictDescr().getObeyJDOColumnOrder());
        // The keyword set and the forced case flag are assigned before initNameGens, so they are
        // already in place when the generators receive this dictionary.
        this.reserved = getDBMetaData().sqlKeywords;
        this.forcedCaseSensitivity = dbSchema.isMetaCaseSensitive();
        initNameGens();
        defaultStringColumnLength = dbSchema.getDefaultStringColumnLength();
    }

    /**
     * Initializes each distinct generator once; the identity comparison skips the second call when
     * both fields hold the same object.
     */
    protected void initNameGens() {
        this.nameGen.init(this);
        if (this.nameGen != this.indexNameGen) {
            this.indexNameGen.init(this);
        }
    }

    public int getDefaultStringColumnLength() {
        return defaultStringColumnLength;
    }

    public int getIsEmptySupportType() {
        return 1;
    }

    /**
     * Final so the connection-time hook always receives the dictionary's own type map; subclasses
     * override doPostInit instead.
     */
    public final void postInit(Connection conn) {
        doPostInit(conn, this.dbTypeMap);
    }

    protected void doPostInit(Connection conn, DBTypeMap dbTypeMap) {}

    public boolean isKeyword(String word) {
        return this.reserved.contains(word);
    }

    public void setStoreBigNumbersAsString(boolean storeNumbersAsStrings) {
        this.storeBigNumbersAsString = storeNumbersAsStrings;
    }

    public boolean isStoreBigNumbersAsString() {
        return this.storeBigNumbersAsString;
    }

    /**
     * A case flag from the schema configuration wins whenever it is set; the metadata default is
     * consulted only when the flag is null.
     */
    public final boolean isMetaCaseSensitive() {
        return (forcedCaseSensitivity != null) ? forcedCaseSensitivity.booleanValue()
                : doGetDefaultMetaCaseSensitivity();
    }

    protected boolean doGetDefaultMetaCaseSensitivity() {
        // True only when the database accepts mixed-case identifiers and reports storing them in
        // none of the upper, lower or mixed forms; a database that stores upper-case identifiers
        // therefore yields false.
        return dbmd.supportsMixedCaseIdentifiers && !dbmd.storesUpperCaseIdentifiers
                && !dbmd.storesLowerCaseIdentifiers && !dbmd.storesMixedCaseIdentifiers;
    }

    /**
     * Generate a column name for the given schema component.
     */
    public String generateColumnName(String compName) {
        return generateColumnName(compName, null, null);
    }

    /**
     * Table and schema may be null, as the one-argument overload passes them; the generator
     * receives lenColName as its maximum length.
     */
    public String generateColumnName(String compName, String tableName, String schemaName) {
        NameOrigin no = new NameOrigin(schemaName, compName, tableName, "column");
        return generateName(this.nameGen, no, this.lenColName);
    }

    private String doGenerateIndexName(String compName, String tableName, String schemaName) {
        // The argument order differs from generateColumnName: the table name goes second and the
        // component third, while generateIndexName passes a prefix through the schema parameter.
        NameOrigin no = new NameOrigin(schemaName, tableName, compName, "index");
        return generateName(this.indexNameGen, no, this.lenIndexName);
    }

    /**
     * Generate an index name for the given schema component.
     */
    protected String generateIndexName(Index index) {
        // Requires at least one column, since the owning table is read from cols[0]. A single
        // column supplies its own name; several are joined with underscores, so columns A, B and C
        // give A_B_C. When that joined name, minus two characters, still exceeds lenIndexName, it
        // is replaced by the decimal text of its Rabin hash, a long that may carry a minus sign.
        String compName;
        String indexName;
        String prefix;
        Column[] cols = index.getColumns();
        String[] prefs = IND_PREF;
        prefix = null;
        Table t = cols[0].getOwner();
        if (cols.length == 1) {
            indexName = compName = cols[0].getName();
        } else {
            StringBuffer tbuf = new StringBuffer(32);
            for (int i = 0; i < cols.length; i++) {
                tbuf.append(cols[i].getName());
                tbuf.append('_');
            }
            // drop the trailing separator
            tbuf.setLength(tbuf.length() - 1);
            compName = tbuf.toString();
            indexName = compName;
            if ((indexName.length() - 2) > this.lenIndexName) {
                indexName = String.valueOf(RabinHashFunction.getDefaultHashFunction().hash(indexName));
            }
        }
        // Each prefix from IND_PREF is tried in order, and an InvalidDatabaseObjectNameException
        // from generation or reservation is swallowed so the next prefix gets a turn. A name is
        // returned only once the table accepts the reservation for this index. indexName is
        // reassigned on every attempt, so a later attempt starts from the previous generated name
        // rather than the joined column names.
        for (int i = 0; i < prefs.length; i++) {
            try {
                indexName = doGenerateIndexName(indexName, t.getName(), prefs[i]);
                if (t.reserveIndexName(indexName, index)) {
                    return indexName;
                }
            } catch (InvalidDatabaseObjectNameException e2) {}
        }
        // Reached after all eleven prefixes fail; the message turns underscores back into commas,
        // so the joined name A_B_C reads A,B,C.
        throw new InvalidDatabaseObjectNameException("Could not generate index name for table " + t.getName() + ", " +
                "columns " + compName.replace('_', ',') + " in " + prefs.length + " attempts.");
    }

    public String generateTableName(String compName) {
        return generateTableName(compName, null);
    }

    public String generateTableName(String compName, String schemaName) {
        // The schema name travels in the third NameOrigin slot with the first left null, and
        // lenTableName is the length passed to the generator.
        NameOrigin no = new NameOrigin(null, compName, schemaName, "table");
        return generateName(this.nameGen, no, this.lenTableName);
    }

    /**
     * Generate a name for a schema component.
     * 
     * @param nameGen - the generator to use
     * @param no - the origin of the name
     * @param maxLen - the maximum length of the DB identifier
     */
    private String generateName(NameGenerator nameGen, NameOrigin no, int maxLen) {
        // Locking the generator instance serializes concurrent callers per generator, so callers
        // sharing one generator through nameGen and indexNameGen wait on the same monitor.
        synchronized (nameGen) {
            // the generator may not be thread safe
            return nameGen.generateName(no, maxLen);
        }
    }

    public String getDBDescription() {
        return this.dbDescription;
    }

    public String getDriverDescription() {
        return this.drvDescription;
    }

    public boolean createPKOnLinkTables() {
        return false;
    }

    public boolean useParamsInQueries() {
        return true;
    }

    public boolean supportsBatchUpdates() {
        return dbmd.supportsBatchUpdates;
    }

    public int supportsOuterJoin() {
        return 0;
    }

    public void setIgnoreLocking(boolean ignore) {
        this.ignoreLocking = ignore;
    }

    protected boolean getIgnoreLocking() {
        return this.ignoreLocking;
    }

    public int supportsPessimisticLocking() {
        // Returns 1 whenever the metadata reports SELECT FOR UPDATE support, regardless of
        // ignoreLocking; otherwise -1 if locking is to be ignored, else 0.
        if (dbmd.supportsSelectForUpdate) {
            return 1;
        }
        if (this.ignoreLocking) {
            return -1;
        }
        return 0;
    }

    public Buf addSelectSpecialLocking(Buf buf, boolean update) {
        // The base dialect has no special locking clause, so calling this without an override ends
        // in JDOFatalInternalException.
        throw new JDOFatalInternalException();
    }

    public boolean useGroupByInSelectCount() {
        return false;
    }

    public int getIsolationLevel() {
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public boolean useCatalogForTableInfo() {
        return dbmd.supportsCatalogsInTableDefinitions;
    }

    public boolean supportsNativeSequencers() {
        return false;
    }

    public Buf dmsExistsSequencer(String name) {
        return null;
    }

    public Buf ddsCreateSequencer(String name) {
        // Sequencer DDL and auto-increment retrieval are refused with
        // JDOUnsupportedOptionException, matching supportsNativeSequencers answering false; each
        // message names the dictionary through toString.
        throw new JDOUnsupportedOptionException(this + " can't create sequencer!");
    }

    public Buf ddsDropSequencer(String name) {
        throw new JDOUnsupportedOptionException(this + " can't drop sequencer!");
    }

    public Column dmsGetSequencerColumn(String seqName) {
        throw new JDOUnsupportedOptionException(this + " can't get next value from sequencer!");
    }

    public Buf getSelectAutoIncrement(Column autoIncColumn) {
        throw new JDOUnsupportedOptionException(this + " doesn't support AutoIncrement column!");
    }

    public byte getDSColumnType(boolean accuate) {
        return 5;
    }

    public String describeColumn(Column col) {
        return this.dbTypeMap.getJDBCTypeName(col);
    }

    public String getURL() {
        return this.dbmd.url;
    }

    public String getPingSQL() {
        return null;
    }

    public Buf getTransactionTime() {
        return null;
    }

    protected boolean containsEscapeChar(String str) {
        // Checks only for the two LIKE wildcards; a string without either needs no ESCAPE clause.
        return (-1 != str.indexOf("_")) || (-1 != str.indexOf("%"));
    }

    protected String replaceEscapeChar(String str, String escChar, String repl) {
        return StringUtils.replace(str, escChar, repl);
    }

    protected char[] getEscapeChars() {
        return this.escapeChars;
    }

    protected void setEscapeChars(char[] chars) {
        // Null or empty arrays are rejected because encodeLikeString needs at least one candidate
        // character.
        if ((chars == null) || (chars.length == 0)) {
            throw new JDOFatalUserException("Invalid escape characters array!");
        }
        this.escapeChars = chars;
    }

    /**
     * Candidates for the LIKE escape character, tried in this order until one is found that is
     * absent from the string. As an instance field initializer it is set before the constructor
     * body runs, despite its position.
     */
    private char[] escapeChars = new char[] { '\\', '!', '|', '~', '^' };

    /**
     * Pairs the escaped text with the escape character chosen for it; '\0' marks text that needed
     * no escaping.
     */
    protected static class EncodedLikeInfo {
        final String encoded;
        final char escChar;

        EncodedLikeInfo(String enc, char escChar) {
            encoded = enc;
            this.escChar = escChar;
        }
    }

    protected EncodedLikeInfo encodeLikeString(String str) {
        // Picks the first candidate that does not occur in str, so an escape can never be confused
        // with a literal character, then prefixes every underscore and percent sign with it. For
        // a_b% the backslash is free and the result is a\_b\%; for a\_b the backslash is taken, so
        // '!' is chosen and the result is a\!_b.
        if (!containsEscapeChar(str)) {
            return new EncodedLikeInfo(str, '\0');
        }
        String ret;
        char[] escapeChars = getEscapeChars();
        for (int i = 0; i < escapeChars.length; ++i) {
            char escChar = escapeChars[i];
            if (-1 == str.indexOf(escChar)) {
                ret = replaceEscapeChar(str, "_", escChar + "_");
                ret = replaceEscapeChar(ret, "%", escChar + "%");
                return new EncodedLikeInfo(ret, escChar);
            }
        }
        // Thrown only when every candidate character already occurs in the string.
        throw new JDOFatalInternalException("The string " + str + " contains all of the escape chars defined in "
                + this.dictName + ". " + "Please, extend the dictionary and add unique escape chars.");
    }

    public Buf getEscapedLikeString(String str, int flags) {
        // For a_b with flags 2 the result is LIKE 'a\_b%' ESCAPE '\', because the base dialect
        // does not declare backslash as its default escape.
        EncodedLikeInfo exp = encodeLikeString(str);
        Buf resBuf = getLikeString(exp.encoded, flags);
        return appendEscapeInfo(exp, resBuf);
    }

    public Buf getEscapedLikePattern(String pattern) {
        // Escaping runs on the raw pattern before SimpleRegExprHandler.replaceWildCards, so only
        // underscores and percent signs already in the caller's text receive escape characters;
        // flags 0 adds no wildcard at either end.
        EncodedLikeInfo exp = encodeLikeString(pattern);
        String encoded = SimpleRegExprHandler.replaceWildCards(exp.encoded);
        Buf resBuf = getLikeString(encoded, 0);
        return appendEscapeInfo(exp, resBuf);
    }

    protected Buf appendEscapeInfo(EncodedLikeInfo exp, Buf resBuf) {
        // No clause when nothing was escaped, nor when the dialect declares backslash as its
        // built-in escape and backslash was chosen; otherwise ESCAPE 'c' follows the literal,
        // which getLikeString already closed with a trailing space.
        if (exp.escChar == '\0') {
            return resBuf;
        } else if (hasDefaultEscapeChar() && (exp.escChar == '\\')) {
            return resBuf;
        } else {
            return resBuf.append("ESCAPE '").append(String.valueOf(exp.escChar)).append("'");
        }
    }

    protected boolean hasDefaultEscapeChar() {
        return false;
    }

    // flag bit 1 adds a leading wildcard, bit 2 a trailing one
    protected Buf getLikeString(String str, int flags) {
        // Single quotes inside the text are doubled so the literal stays closed; text it's with
        // flags 3 gives LIKE '%it''s%' followed by a space.
        Buf resBuf = new Buf();
        resBuf.append("LIKE '");
        if ((flags & 1) != 0) {
            resBuf.append("%");
        }
        resBuf.append(StringUtils.replace(str, "'", "''"));
        if ((flags & 2) != 0) {
            resBuf.append("%");
        }
        resBuf.append("' ");
        return resBuf;
    }

    public String getEscapedString(String orig) {
        // Doubles every single quote and wraps the result in quotes, so O'Neil becomes 'O''Neil';
        // the buffer is sized for the escaped text plus both quotes.
        String qt = "'";
        int len = qt.length();
        orig = StringUtils.replace(orig, qt, qt + qt);
        StringBuffer buf = new StringBuffer(orig.length() + len + len);
        buf.append(qt).append(orig).append(qt);
        return buf.toString();
    }

    protected NumberFormat createNumberFormat() {
        // Pattern "0" with US symbols yields plain digits with no grouping separators and a '.'
        // decimal point whatever the default locale, so 1234.5 formats as 1234.5; up to 2047
        // fraction digits are allowed.
        DecimalFormat format = new DecimalFormat("0", new DecimalFormatSymbols(Locale.US));
        format.setMaximumFractionDigits(2047);
        return format;
    }

    public Buf getBooleanConst(boolean b) {
        // Booleans are written as the numeric literals 1 and 0.
        return new Buf(b ? "1" : "0");
    }

    public String formatNumber(Number num) {
        return this.numFormat.format(num);
    }

    protected boolean supportsMultiIndex() {
        return true;
    }

    // Indexes statements
    public boolean ddsAutoCommit() {
        // The base dialect reports that DDL statements do not commit on their own.
        return false;
    }

    public Buf ddsCreateIndex(Index index) {
        // Uses the index's own name when set, otherwise generates and reserves one through
        // generateIndexName. Dialects answering false from supportsMultiIndex get only the first
        // column. Index N on table T over columns A and B yields CREATE INDEX N ON T (A, B).
        Column[] indexCol = index.getColumns();
        String indexName = index.getName();
        if (indexName == null) {
            indexName = generateIndexName(index);
        }
        Table tdef = indexCol[0].getOwner();
        Buf indxStatement = new Buf().append("CREATE INDEX ").append(indexName).append(" ON ").append(
                indexCol[0].getOwner().getName()).append(" (");
        int indexCount = indexCol.length;
        if (!supportsMultiIndex()) {
            indexCount = 1;
        }
        for (int l = 0; l < indexCount; l++) {
            indxStatement.append(indexCol[l].getName());
            if (l < indexCount - 1) {
                indxStatement.append(", ");
            }
        }
        indxStatement.append(")");
        return indxStatement;
    }

    protected boolean useTableInDropIndex() {
        return false;
    }

    public Buf ddsDropIndex(Index index) {
        // When the index has no name, generateIndexName runs for its side effects and the name is
        // read back from the index; if it is still null, an empty Buf is returned instead of a
        // statement. With useTableInDropIndex the name is written as T.N.
        Buf dropStatement = new Buf();
        String indexName = index.getName();
        if (indexName == null) {
            generateIndexName(index);
            indexName = index.getName();
        }
        if (indexName == null) {
            return dropStatement;
        }
        dropStatement.append("DROP INDEX ");
        if (useTableInDropIndex()) {
            dropStatement.append(index.getOwner().getName()).append(".");
        }
        dropStatement.append(indexName);
        return dropStatement;
    }

    protected boolean addPKColumn(Buf buf, Column col, String type) {
        // Returning true makes ddsCreateTable append a separator after the entry; on false no
        // separator follows and, for the first key column, ddsCreateTable calls removeLast on the
        // constraint buffer.
        buf.append(col.getName());
        return true;
    }

    protected boolean requiresNullInAllowNulls() {
        return false;
    }

    protected Buf addDefaultValueForNonNull(Column column, Buf ddl) {
        // Hook called right after NOT NULL is written; the returned Buf replaces the caller's
        // buffer, so an override must return the buffer it appended to.
        return ddl;
    }

    protected Buf columnAppended(Column column, Buf ddl) {
        // Hook run after each column's type and nullability, and in ddsAddColumn before PRIMARY
        // KEY; the caller continues with whichever Buf is returned.
        return ddl;
    }

    public Buf ddsCreateTable(Table tdef) throws IllegalArgumentException {
        // Tables without columns are rejected. Column definitions go into create while key columns
        // collect in a separate constraint buffer appended at the end, so table T with key ID and
        // nullable NAME yields CREATE TABLE T (ID type NOT NULL, NAME type, PRIMARY KEY(ID))
        // followed by a space.
        if (tdef.getColumnCount() <= 0) {
            throw new IllegalArgumentException("No columns defined for table " + tdef.getName() + "!");
        }
        Buf constraint = new Buf();
        Buf create = new Buf("CREATE TABLE ");
        create.append(tdef.getName()).append(" (");
        for (Iterator iter = tdef.getColumns(); iter.hasNext();) {
            Column col = (Column) iter.next();
            String name = col.getName();

            create.append(name).append(" ");
            String type = this.dbTypeMap.getJDBCTypeName(col);
            create.append(type);
            boolean pk = col.isPrimaryKey();

            // Key columns are always NOT NULL, even when marked as allowing nulls; an explicit
            // NULL is written only for dialects that require it.
            if (!col.isAllowNull() || pk) {
                create.append(" NOT NULL");
                create = addDefaultValueForNonNull(col, create);
            } else if (requiresNullInAllowNulls()) {
                create.append(" NULL");
            }

            if (pk) {
                // The constraint header is written only while the buffer is still empty, that is,
                // for the first key column.
                boolean first = constraint.isEmpty();

                if (first) {
                    constraint.append(" PRIMARY KEY(");
                }
                if (addPKColumn(constraint, col, type)) {
                    constraint.append(", ");
                } else if (first) {
                    constraint.removeLast();
                }
            }
            create = columnAppended(col, create);
            if (iter.hasNext()) {
                create.append(", ");
            }
        }
        // removeLast strips the separator left after the last key column before the list is closed
        // and joined to the definitions with a comma.
        if (!constraint.isEmpty()) {
            constraint.removeLast();
            constraint.append(")");
            create.append(",").append(constraint);
        }
        create.append(") ");
        return create;
    }

    protected boolean useColumnInAddDropColumn(boolean add) {
        // By default neither ADD nor DROP writes the COLUMN keyword, while ADD wraps the
        // definition in parentheses and DROP does not.
        return false;
    }

    protected boolean useParenthesisInAlterStatement(boolean add) {
        return add;
    }

    public Buf ddsAddColumn(Column col) {
        // Non-nullable column C of table T gives ALTER TABLE T ADD (C type NOT NULL) by default; a
        // key column also gets PRIMARY KEY inside the parentheses, after the columnAppended hook.
        // Unlike ddsCreateTable, no default-value hook runs after NOT NULL here.
        Buf buf = new Buf("ALTER TABLE ").append(col.getOwner().getName()).append(" ADD ");
        boolean useParenthesis = useParenthesisInAlterStatement(true);
        if (useColumnInAddDropColumn(true)) {
            buf.append(" COLUMN ");
        }
        if (useParenthesis) {
            buf.append("(");
        }
        buf.append(col.getName()).append(" ");
        buf.append(this.dbTypeMap.getJDBCTypeName(col));
        if (!col.isAllowNull() || col.isPrimaryKey()) {
            buf.append(" NOT NULL");
        }
        buf = columnAppended(col, buf);
        if (col.isPrimaryKey()) {
            buf.append(" PRIMARY KEY");
        }
        if (useParenthesis) {
            buf.append(")");
        }
        return buf;
    }

    public Buf ddsDropColumn(Column col) {
        // The parenthesis opens before the optional COLUMN keyword here, the reverse of
        // ddsAddColumn; the default output is ALTER TABLE T DROP C.
        Buf bb = new Buf("ALTER TABLE ").append(col.getOwner().getName()).append(" DROP ");
        boolean useParenthesis = useParenthesisInAlterStatement(false);
        if (useParenthesis) {
            bb.append("(");
        }
        if (useColumnInAddDropColumn(false)) {
            bb.append(" COLUMN ");
        }
        bb.append(col.getName());
        if (useParenthesis) {
            bb.append(")");
        }
        return bb;
    }

    public Buf ddsDropTable(Table tdef) {
        return new Buf("DROP TABLE ").append(tdef.getName());
    }

    public Set getExcludedSchemas() {
        return Collections.EMPTY_SET;
    }

    public Set getExcludedObjectNames() {
        return Collections.EMPTY_SET;
    }

    public int getMaxColumnLengthWhenIndexed() {
        // A metadata index length above 16 wins outright. Otherwise the value is computed once
        // from the type map's default length for a probe column and cached in maxIndColumnLen,
        // where 0 means not yet computed; a negative default length is a fatal error.
        if (this.dbmd.maxIndexLength > DEF_COLUMN_NAME_LENGTH) {
            return this.dbmd.maxIndexLength;
        }
        if (this.maxIndColumnLen > 0) {
            return this.maxIndColumnLen;
        }
        Column col = getColumnForMaxColumnLengthWhenIndexed();
        this.maxIndColumnLen = this.dbTypeMap.getDefaultLength(col);
        if (this.maxIndColumnLen < 0) {
            throw new JDOFatalInternalException("Default column length not implemented for colType: " + col.getType());
        }
        return this.maxIndColumnLen;
    }

    public boolean needDropPrimaryKeyIndex() {
        return false;
    }

    protected Column getColumnForMaxColumnLengthWhenIndexed() {
        // Builds a detached column with type code 18 and length 16 on a table named "_", serving
        // only as the probe passed to getDefaultLength.
        Table t = new Table("_");
        Column col = t.addColumn("fake", 18);
        col.setLength(DEF_COLUMN_NAME_LENGTH);

        return col;
    }

    public PrepStmtSetter getPrepStmtSetter(final PreparedStatement stmt) {
        // Each call wraps the statement in a fresh inner setter; as inner classes, setters and
        // getters read this dictionary's big-number switch at the moment they bind or read.
        return new PrepStmtSetterImpl(stmt);
    }

    public ResultSetGetter getResultSetGetter(final ResultSet resultSet, final ClassMetaData cmd) {
        return new ResultSetGetterImpl(resultSet, cmd);
    }

    public Buf getInitDatabaseStatements() {
        return null;
    }

    public void initializeConnection(final Connection conn) {}

    public boolean canFlush() {
        return this.dbmd.supportsTransactions;
    }

    public boolean canCacheStatements() {
        return true;
    }

    public boolean getCreateForeignKeys() {
        return false;
    }

    public Buf ddsCreateForeignKey(ForeignKey fk) {
        // Foreign and referenced column lists are each joined with commas, the trailing comma
        // dropped by removeLast. A key named FK from O(A,B) to P(X,Y) gives ALTER TABLE O ADD
        // CONSTRAINT FK FOREIGN KEY(A,B) REFERENCES P(X,Y); without a name nothing is written
        // between CONSTRAINT and FOREIGN KEY.
        Buf buf = new Buf().append("ALTER TABLE ").append(fk.getOwner().getName()).append(" ADD CONSTRAINT ");
        if (fk.getName() != null) {
            buf.append(fk.getName());
        }
        buf.append(" FOREIGN KEY(");
        Column[] columns = fk.getForeignColumns();
        for (int i = 0; i < columns.length; i++) {
            buf.append(columns[i].getName()).append(",");
        }
        buf.removeLast();
        buf.append(") REFERENCES ").append(fk.getPrimaryTable().getName()).append("(");
        columns = fk.getPrimaryColumns();
        for (int i = 0; i < columns.length; i++) {
            buf.append(columns[i].getName()).append(",");
        }
        buf.removeLast();
        buf.append(")");
        return buf;
    }

    public Buf ddsDropForeignKey(ForeignKey fk) {
        // Dropping needs the constraint name, so an unnamed key raises IllegalArgumentException
        // instead of producing SQL.
        Buf buf = new Buf().append("ALTER TABLE ").append(fk.getOwner().getName()).append(" DROP FOREIGN KEY ");
        if (fk.getName() != null) {
            buf.append(fk.getName());
        } else {
            throw new IllegalArgumentException("Can not drop foreign key (XXX) of table "
                    + fk.getOwner().getName() + " without its name");
        }
        return buf;
    }

    public Integer getDefaultFKUpdateType() {
        return null;
    }

    public Integer getDefaultFKDeleteType() {
        return null;
    }

    public boolean checkForeignKeysOnCommit() {
        return false;
    }

    public String composeTableName(Table table) {
        // Qualifies the table with its schema, so table T in schema S gives S.T; the table must
        // have a schema, since the schema's name is read unconditionally.
        Schema schema = table.getSchema();
        String tn = table.getName();
        StringBuffer buf = new StringBuffer(tn.length() + schema.getName().length() + 1);
        return buf.append(schema.getName()).append('.').append(table.getName()).toString();
    }

    /** Helper to bind arguments to DB statements. */
    protected class PrepStmtSetterImpl implements PrepStmtSetter {
        /**
         * Setters with a null branch bind SQL NULL with a JDBC type matching their Java type and
         * otherwise call the matching PreparedStatement method; the statement stays owned by the
         * caller.
         */
        protected PreparedStatement prep;

        /** Construct setter on specified statement. */
        protected PrepStmtSetterImpl(PreparedStatement prep) {
            this.prep = prep;
        }

        public void setBoolean(int idx, Boolean val) throws SQLException {
            if (val == null) {
                this.prep.setNull(idx, Types.BOOLEAN);
            } else {
                this.prep.setBoolean(idx, val.booleanValue());
            }
        }

        public void setChar(int idx, Character val) throws SQLException {
            // A character is bound as a one-character string, which getChar reverses by taking the
            // first character.
            if (val == null) {
                this.prep.setNull(idx, Types.CHAR);
            } else {
                this.prep.setString(idx, val.toString());
            }
        }

        public void setByte(int idx, Byte val) throws SQLException {
            if (val == null) {
                this.prep.setNull(idx, Types.TINYINT);
            } else {
                this.prep.setByte(idx, val.byteValue());
            }
        }

        public void setShort(int idx, Short val) throws SQLException {
            if (val == null) {
                this.prep.setNull(idx, Types.SMALLINT);
            } else {
                this.prep.setShort(idx, val.shortValue());
            }
        }

        public void setInt(int idx, Integer val) throws SQLException {
            if (val == null) {
                this.prep.setNull(idx, Types.INTEGER);
            } else {
                this.prep.setInt(idx, val.intValue());
            }
        }

        public void setLong(int idx, Long val) throws SQLException {
            if (val == null) {
                this.prep.setNull(idx, Types.BIGINT);
            } else {
                this.prep.setLong(idx, val.longValue());
            }
        }

        public void setFloat(int idx, Float val) throws SQLException {
            if (val == null) {
                this.prep.setNull(idx, Types.FLOAT);
            } else {
                this.prep.setFloat(idx, val.floatValue());
            }
        }

        public void setDouble(int idx, Double val) throws SQLException {
            if (val == null) {
                this.prep.setNull(idx, Types.DOUBLE);
            } else {
                this.prep.setDouble(idx, val.doubleValue());
            }
        }

        public void setBigInteger(int idx, BigInteger val) throws SQLException {
            // With big numbers stored as strings the value is bound as VARCHAR text, so
            // 12345678901234567890 is sent as that digit string; otherwise it is bound through
            // BigDecimal, and a null uses the BIGINT type.
            if (isStoreBigNumbersAsString()) {
                setString(idx, val != null ? val.toString() : null, Types.VARCHAR);
            } else if (val == null) {
                this.prep.setNull(idx, Types.BIGINT);
            } else {
                this.prep.setBigDecimal(idx, new BigDecimal(val));
            }
        }

        public void setBigDecimal(int idx, BigDecimal val) throws SQLException {
            // Same text-or-decimal choice as setBigInteger, with DECIMAL as the type of a null;
            // getBigDecimal reads it back the same way.
            if (isStoreBigNumbersAsString()) {
                setString(idx, val != null ? val.toString() : null, Types.VARCHAR);
            } else if (val == null) {
                this.prep.setNull(idx, Types.DECIMAL);
            } else {

                this.prep.setBigDecimal(idx, val);
            }
        }

        public void setString(int idx, String val, int type) throws SQLException {
            if (val == null) {
                this.prep.setNull(idx, type);
            } else {
                this.prep.setString(idx, val);
            }
        }

        public void setDate(int idx, Date val) throws SQLException {
            // Only the millisecond instant is carried over; a non-null value is bound as a
            // timestamp, which getDate reads back.
            if (val == null) {
                this.prep.setNull(idx, Types.TIMESTAMP);
            } else {
                this.prep.setTimestamp(idx, new Timestamp(val.getTime()));
            }
        }

        public void setLocale(int idx, Locale val) throws SQLException {
            // Written as language_country_variant with empty parts kept, so locale en/US without a
            // variant becomes en_US_; getLocale splits on the same underscore.
            if (val == null) {
                this.prep.setNull(idx, Types.VARCHAR);
            } else {
                AsyncStringBuffer buf = new AsyncStringBuffer(val.getLanguage()).append('_').append(val.getCountry())
                        .append('_').append(val.getVariant());
                this.prep.setString(idx, buf.toString());
            }
        }

        public void setBlob(int idx, Object val) throws SQLException {
            // There is no null branch: the value, null included, goes to ObjectSerializer, and the
            // serialized bytes are streamed with their exact size; getBlob deserializes them with
            // the class metadata.
            ByteBufStream serialized = ObjectSerializer.instance.serialize(val);
            this.prep.setBinaryStream(idx, serialized.toByteArrayInputStream(), serialized.size());
        }

        public void setBytes(int idx, byte[] val) throws SQLException {
            // Raw bytes are streamed with their length as they are, unlike setBlob, which
            // serializes its value first.
            if (val == null) {
                this.prep.setNull(idx, Types.BLOB);
            } else {
                this.prep.setBinaryStream(idx, new ByteArrayInputStream(val), val.length);
            }
        }

        public void setClob(int idx, String val) throws SQLException {
            setString(idx, val, Types.CLOB);
        }

        public void setObject(int idx, Object val, int type) throws SQLException {
            if (val == null) {
                this.prep.setNull(idx, type);
            } else {
                this.prep.setObject(idx, val);
            }
        }

        public final void setParameters(int startIdx, Collection params) throws SQLException {
            // Binds values to consecutive positions starting at startIdx in iteration order, so
            // three values starting at 1 fill positions 1, 2 and 3; the one-argument overload
            // starts at 1, the first JDBC position.
            for (Iterator iter = params.iterator(); iter.hasNext();) {
                setParameter(startIdx++, (ColumnValue) iter.next());
            }
        }

        public final void setParameters(Collection params) throws SQLException {
            setParameters(1, params);
        }

        public final void setParameter(int idx, ColumnValue value) throws SQLException {
            // Dispatch goes by the column's type code, with codes grouped in pairs that share a
            // setter; the value is cast to that setter's type, so a value of another class fails
            // with ClassCastException. Unlisted codes go to setObject, which also passes the code
            // as the SQL type of a null.
            Object val = value.getValue();
            final int type = value.getColumn().getType();

            switch (type) {
            case 1:
            case 9:
                setBoolean(idx, (Boolean) val);
                break;

            case 0:
            case 8:
                setByte(idx, (Byte) val);
                break;

            case 3:
            case 11:
                setShort(idx, (Short) val);
                break;

            case 2:
            case 10:
                setChar(idx, (Character) val);
                break;

            case 4:
            case 12:
                setInt(idx, (Integer) val);
                break;

            case 5:
            case 13:
                setLong(idx, (Long) val);
                break;

            case 6:
            case 14:
                setFloat(idx, (Float) val);
                break;
            case 7:
            case 15:
                setDouble(idx, (Double) val);
                break;

            case 16:
                // widen other numbers to BigInteger
                if (!(val instanceof BigInteger) && (val instanceof Number)) {
                    // longValue truncates, so Double 2.7 becomes 2 while Integer 5 stays 5; a null
                    // skips this branch and reaches setBigInteger unchanged.
                    val = BigInteger.valueOf(((Number) val).longValue());
                }
                setBigInteger(idx, (BigInteger) val);
                break;

            case 17:
                setBigDecimal(idx, (BigDecimal) val);
                break;

            case 18:
                // A column with a positive length is bound as VARCHAR, otherwise as LONGVARCHAR;
                // the type only matters when the value is null.
                setString(idx, (String) val, value.getColumn().getLength() > 0 ? Types.VARCHAR : Types.LONGVARCHAR);
                break;

            case 19:
                setDate(idx, (Date) val);
                break;

            case 31:
                setClob(idx, (String) val);
                break;

            case 34:
                setBytes(idx, (byte[]) val);
                break;

            case 20:
                setLocale(idx, (Locale) val);
                break;

            case 30:
                setBlob(idx, val);
                break;

            default:
                setObject(idx, val, type);
                break;
            }
        }
    }

    /**
     * Reads columns back in the forms PrepStmtSetterImpl wrote them, using the class metadata only
     * when deserializing blobs.
     */
    protected class ResultSetGetterImpl implements ResultSetGetter {
        protected final ResultSet rs;
        protected final ClassMetaData cmd;

        public ResultSetGetterImpl(ResultSet rs, ClassMetaData cmd) {
            this.rs = rs;
            this.cmd = cmd;
        }

        public boolean getBoolean(int idx) throws SQLException {
            return this.rs.getBoolean(idx);
        }

        public char getChar(int idx) throws SQLException {
            // A SQL NULL or empty string reads as character 0; otherwise only the first character
            // is kept.
            final String str = this.rs.getString(idx);
            return ((str == null) || (str.length() == 0)) ? 0 : str.charAt(0);
        }

        public byte getByte(int idx) throws SQLException {
            return this.rs.getByte(idx);
        }

        public short getShort(int idx) throws SQLException {
            return this.rs.getShort(idx);
        }

        public int getInt(int idx) throws SQLException {
            return this.rs.getInt(idx);
        }

        public long getLong(int idx) throws SQLException {
            return this.rs.getLong(idx);
        }

        public float getFloat(int idx) throws SQLException {
            return this.rs.getFloat(idx);
        }

        public double getDouble(int idx) throws SQLException {
            return this.rs.getDouble(idx);
        }

        public BigInteger getBigInteger(int idx) throws SQLException {
            // Mirrors setBigInteger: text is parsed when big numbers are stored as strings;
            // otherwise the decimal is truncated toward zero, so 12.9 reads as 12.
            if (isStoreBigNumbersAsString()) {
                final String str = getString(idx);
                return str == null ? null : new BigInteger(str);
            }
            final BigDecimal bd = this.rs.getBigDecimal(idx);
            return bd == null ? null : bd.toBigInteger();
        }

        public BigDecimal getBigDecimal(int idx) throws SQLException {
            if (isStoreBigNumbersAsString()) {
                final String str = getString(idx);
                return str == null ? null : new BigDecimal(str);
            }
            return this.rs.getBigDecimal(idx);
        }

        public String getString(int idx) throws SQLException {
            return this.rs.getString(idx);
        }

        public String getClob(int idx) throws SQLException {
            return this.rs.getString(idx);
        }

        /**
         * Fallback getBlob uses when the driver returns none of the recognized forms; the driver
         * object arrives as data so an overriding dialect can extract a stream from it.
         */
        protected InputStream getBinaryStream(Object data, int idx) throws SQLException {
            return this.rs.getBinaryStream(idx);
        }

        public Object getBlob(final int idx) throws SQLException {
            // Accepts a driver Blob, a byte array, an InputStream or, failing those, whatever
            // getBinaryStream yields, and turns it into one stream; a column that yields no stream
            // reads as null. Any failure while deserializing is rethrown as SQLException with the
            // original as its cause.
            InputStream in = null;
            byte[] bytes = null;

            final Object o = this.rs.getObject(idx);
            if (o instanceof Blob) {
                final Blob b = (Blob) o;
                // Blob positions start at 1, and the reported length is narrowed to int.
                bytes = b.getBytes(1 // begin
                        , (int) b.length()); // length
            } else if (o instanceof byte[]) {
                bytes = (byte[]) o;
            } else if (o instanceof InputStream) {
                in = (InputStream) o;
            } else {
                in = getBinaryStream(o, idx);
            }
            if ((in == null) && (bytes != null)) {
                in = new ByteArrayInputStream(bytes);
            }
            if (in == null) {
                return null;
            }

            try {
                final Object ret = ObjectSerializer.instance.deserialize(in, this.cmd);
                in.close();
                return ret;
            } catch (final Exception ex) {
                throw (SQLException) new SQLException("cannot read blob").initCause(ex);
            }
        }

        public byte[] getBytes(final int idx) throws SQLException {
            // Returns the stored bytes without deserializing; forms other than a Blob or byte
            // array are read again through the result set's getBytes.
            final Object o = this.rs.getObject(idx);
            if (o == null) {
                return null;
            }

            if (o instanceof Blob) {
                final Blob b = (Blob) o;
                return b.getBytes(1 // begin
                        , (int) b.length()); // length

            } else if (o instanceof byte[]) {
                return (byte[]) o;
            }
            return this.rs.getBytes(idx);
        }

        public Date getDate(int idx) throws SQLException {
            // Converts the timestamp to a plain Date with the same millisecond instant, dropping
            // any finer precision.
            final Date date = this.rs.getTimestamp(idx);
            return date == null ? null : new Date(date.getTime());
        }

        public Locale getLocale(int idx) throws SQLException {
            final String str = this.rs.getString(idx);
            if (str == null) {
                return null;
            }

            // The three slots default to empty strings, so parts the parser does not produce stay
            // empty and any parts beyond the third are ignored; they fill language, country and
            // variant in that order.
            final String[] elems = { "", "", "" };

            int index = 0;
            StringParser sp = new StringParser(str, LOCALE_DELIM);
            while (sp.hasMoreElements() && (index < elems.length)) {
                elems[index++] = sp.nextElement();
            }

            return new Locale(elems[0], elems[1], elems[2]);
        }

        public Object getObject(int type, int idx) throws SQLException {
            // Primitive getters return 0 or false for SQL NULL, so the final wasNull check turns
            // those into null; this holds because every case reads only column idx, the one
            // wasNull reports on. Unlisted codes return null.
            Object ret = null;
            switch (type) {
            case 1:
            case 9:
                ret = this.getBoolean(idx);
                break;

            case 0:
            case 8:
                ret = new Byte(this.getByte(idx));
                break;

            case 3:
            case 11:
                ret = new Short(this.getShort(idx));
                break;

            case 2:
            case 10:
                ret = new Character(this.getChar(idx));
                break;

            case 4:
            case 12:
                ret = IntegerProvider.get(this.getInt(idx));
                break;

            case 5:
            case 13:
                ret = new Long(this.getLong(idx));
                break;

            case 6:
            case 14:
                ret = new Float(this.getFloat(idx));
                break;

            case 7:
            case 15:
                ret = new Double(this.getDouble(idx));
                break;

            case 16:
                ret = this.getBigInteger(idx);
                break;

            case 17:
                ret = this.getBigDecimal(idx);
                break;

            case 18:
                ret = this.getString(idx);
                break;

            case 19:
                ret = this.getDate(idx);
                break;

            case 31:
                ret = this.getClob(idx);
                break;

            case 34:
                ret = this.getBytes(idx);
                break;

            case 20:
                ret = this.getLocale(idx);
                break;

            case 30:
                ret = this.getBlob(idx);
                break;

            default:
                break;
            }
            return (ret == null) || this.rs.wasNull() ? null : ret;
        }
    }

    /**
     * Prefixes handed to the index name generator in the order generateIndexName tries them; their
     * count bounds the attempts.
     */
    private static final String[] IND_PREF = new String[] { "IDX", "IND", "IX", "I", "ID", "X", "DEX", "INDX", "NX", "INX",
            "RFLX" };

    /**
     * Cache for getMaxColumnLengthWhenIndexed, 0 until first computed.
     */
    private int maxIndColumnLen;
    /**
     * Separator getLocale splits on; it matches the character setLocale writes between locale
     * parts.
     */
    private static final char LOCALE_DELIM = '_';
}
