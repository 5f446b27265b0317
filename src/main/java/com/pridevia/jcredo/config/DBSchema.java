/*
 * Holds the schema-mapping settings of one configuration: name generators for tables and indexes,
 * a database dictionary descriptor, extra database properties, a set of SQL keywords, and defaults
 * for string column length, mapping type, case sensitivity, foreign keys and the class-id table.
 * Setters are package-private and getters are mostly public, so values are filled in within this
 * package and only read elsewhere. Settings that are never set keep the defaults from the field
 * initialisers and constructor, and the two Boolean settings stay null until their setters run.
 */
package com.pridevia.jcredo.config;

import com.pridevia.jcredo.dbschema.naming.NameGenerator;
import com.pridevia.util.CaseInsensitiveSet;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Db Schema - usable mapping tuning parameters are setable here.
 * 
 * 
 */
public class DBSchema {
    /**
     * public constant for default string column length - {@link #setDefaultStringColumnLength(int)}.
     */
    public static final int MAX_VARCHAR = 0;

    /**
     * public constant for jdo mapping.defaultType. - {@link #setDefaultMappingType(int)}.
     */
    public static final int FLAT = 0;

    /**
     * The only mapping type accepted by setDefaultMappingType besides FLAT.
     */
    public static final int VERTICAL = 1;

    private DBDictionaryDescr dbDictDescr;

    private NameGenerator nameGen;

    private NameGenerator indexNameGen;

    private DBProps dbProps;

    /**
     * Reserved words, plus non-reserved ones when they are allowed; getSQL92Keywords exposes this
     * set read-only.
     */
    private Set keywords = new CaseInsensitiveSet(377, 0.67f);

    private boolean ignoreNonReserved;

    private int defaultStringColumnLength = MAX_VARCHAR;

    private int defaultMappingType;

    /**
     * Null until setMetaCaseSensitive runs, so readers can tell an unset option from false;
     * createForeignKeys below works the same way.
     */
    private Boolean metaCaseSensitive;

    private Boolean createForeignKeys;

    private String classIdTableName;

    private int classIdTableClassNameColumnLength;

    public DBSchema() {
        nameGen = null;
        dbDictDescr = new DBDictionaryDescr();

        // Non-reserved words are skipped by default. setIgnoreNonReserved(false) must come before
        // any setNonReserved calls, because words dropped earlier are not kept anywhere.
        ignoreNonReserved = true;
    }

    /**
     * Sets a default name generator, for names generation.
     * 
     * @param nameGen
     *            name generator instance
     */
    final void setNameGenerator(NameGenerator nameGen) {
        this.nameGen = nameGen;
    }

    public final NameGenerator getNameGenerator() {
        return this.nameGen;
    }

    final void setIndexNameGenerator(NameGenerator nameGen) {
        this.indexNameGen = nameGen;
    }

    public final NameGenerator getIndexNameGenerator() {
        return this.indexNameGen;
    }

    final void setDBProps(DBProps dbProps) {
        this.dbProps = dbProps;
    }

    final Map getDBProps() {
        // When no DBProps was set, callers get an empty immutable map rather than null.
        return dbProps == null ? Collections.EMPTY_MAP : dbProps.getProps();
    }

    final void setDBDictionary(DBDictionaryDescr dict) {
        this.dbDictDescr = dict;
    }

    final DBDictionaryDescr getDBDictionary() {
        return dbDictDescr;
    }

    final void setIgnoreNonReserved(boolean ign) {
        ignoreNonReserved = ign;
    }

    final void setNonReserved(String word) {
        if (!ignoreNonReserved) {
            addKeyword(word);
        }
    }

    final void setReserved(String word) {
        addKeyword(word);
    }

    private final void addKeyword(String word) {
        keywords.add(word);
    }

    /**
     * Gets SQL92 DB Keywords + ones added by data store.
     * 
     * @return SQL 92 DB Keywords
     */
    public final Set getSQL92Keywords() {
        // The result is a read-only view, so words added later through setReserved or
        // setNonReserved also show up in a set returned earlier.
        return Collections.unmodifiableSet(keywords);
    }

    final void setDefaultStringColumnLength(int len) {
        // Zero (MAX_VARCHAR) is allowed and is the default; only negative lengths are rejected.
        if (len < 0) {
            throw new IllegalArgumentException();
        }
        this.defaultStringColumnLength = len;
    }

    public final int getDefaultStringColumnLength() {
        return defaultStringColumnLength;
    }

    public final int getDefaultMappingType() {
        return defaultMappingType;
    }

    final void setDefaultMappingType(int defaultType) {
        if (defaultType != FLAT && defaultType != VERTICAL) {
            throw new IllegalArgumentException();
        }
        this.defaultMappingType = defaultType;
    }

    public final Boolean isMetaCaseSensitive() {
        return metaCaseSensitive;
    }

    final void setMetaCaseSensitive(boolean metaCaseSensitive) {
        this.metaCaseSensitive = Boolean.valueOf(metaCaseSensitive);
    }

    public final Boolean getCreateForeignKeys() {
        return createForeignKeys;
    }

    final void setCreateForeignKeys(boolean createForeignKeys) {
        this.createForeignKeys = Boolean.valueOf(createForeignKeys);
    }

    final void setClassIdTableName(String classIdTableName) {
        // Surrounding blanks are stripped, so " CLASS_ID " is stored as "CLASS_ID"; null stays
        // null.
        this.classIdTableName = classIdTableName != null ? classIdTableName.trim() : null;
    }

    public final String getClassIdTableName() {
        return classIdTableName;
    }

    final void setClassIdTableClassNameColumnLength(int classIdTableClassNameColumnLength) {
        this.classIdTableClassNameColumnLength = classIdTableClassNameColumnLength;
    }

    public final int getClassIdTableClassNameColumnLength() {
        return classIdTableClassNameColumnLength;
    }
}
