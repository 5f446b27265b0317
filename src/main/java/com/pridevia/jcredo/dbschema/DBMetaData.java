/*
 * Captures a JDBC DatabaseMetaData object into public final fields so callers can read driver
 * capabilities, limits, versions and session details without going back to the driver. The
 * constructor stores the metadata in a temporary field, then fills each public field through a
 * private helper. Each helper makes one driver call and catches any Throwable, falling back to a
 * fixed default. The defaults are false for flags, an empty string for most text, -1 for versions,
 * 0 for limits and null for the catalog. The temporary field is cleared at the end, so the
 * metadata is only held during construction.
 */
package com.pridevia.jcredo.dbschema;

import com.pridevia.util.CaseInsensitiveSet;
import com.pridevia.util.StringParser;

import java.sql.DatabaseMetaData;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Container for session specific database metadata (and some session settings
 * which may change if connection is opened using some other session).
 */
public final class DBMetaData
{
    /**
     * Each flag copies the JDBC call of the same name; a call that throws leaves false, so false
     * can mean either unsupported or unknown.
     */
    public final boolean allProceduresAreCallable;
    public final boolean allTablesAreSelectable;
    public final boolean dataDefinitionCausesTransactionCommit;
    public final boolean dataDefinitionIgnoredInTransactions;
    public final boolean doesMaxRowSizeIncludeBlobs;
    public final boolean isCatalogAtStart;
    public final boolean isReadOnly;
    public final boolean supportsAlterTableWithAddColumn;
    public final boolean supportsAlterTableWithDropColumn;
    public final boolean supportsBatchUpdates;
    public final boolean supportsCatalogsInDataManipulation;
    public final boolean supportsCatalogsInIndexDefinitions;
    public final boolean supportsCatalogsInTableDefinitions;
    public final boolean supportsColumnAliasing;
    public final boolean supportsMultipleResultSets;
    public final boolean supportsMultipleTransactions;
    public final boolean supportsPositionedDelete;
    public final boolean supportsPositionedUpdate;
    public final boolean supportsSelectForUpdate;
    public final boolean supportsTransactions;
    public final boolean supportsUnion;
    public final boolean supportsUnionAll;
    public final boolean supportsMixedCaseIdentifiers;
    public final boolean storesLowerCaseIdentifiers;
    public final boolean storesMixedCaseIdentifiers;
    public final boolean storesUpperCaseIdentifiers;
    /**
     * Holds 1 or 2, decided by probing getConnection, and is set independently of jdbcMajorVersion
     * and jdbcMinorVersion, which come straight from the driver.
     */
    public final int     jdbcVersion;
    /**
     * These strings fall back to an empty string when the driver call throws, so empty means
     * unknown; a null the driver itself returns is kept as null.
     */
    public final String  userName;
    public final String  url;
    public final String  driverName;
    public final String  driverVersion;
    public final String  databaseProductName;
    public final String  databaseProductVersion;
    public final String  catalogSeparator;
    public final String  catalogTerm;
    /**
     * Unlike the other strings, this one falls back to null, because it is read through the
     * connection rather than from the metadata.
     */
    public final String  catalog;
    /**
     * An unmodifiable view over the merged keyword set; it still holds the caller's extra keywords
     * when the driver's keyword list cannot be read.
     */
    public final Collection sqlKeywords;
    /**
     * Version numbers fall back to -1, which keeps a failed read apart from a real version 0.
     */
    public final int databaseMajorVersion;
    public final int databaseMinorVersion;
    public final int driverMajorVersion;
    public final int driverMinorVersion;
    public final int jdbcMajorVersion;
    public final int jdbcMinorVersion;
    /**
     * Limits fall back to 0, which JDBC itself uses for "no limit or not known", so a failed read
     * looks the same as an unlimited one.
     */
    public final int maxCharLiteralLength;
    public final int maxColumnNameLength;
    public final int maxIndexLength;
    public final int maxColumnsInIndex;
    public final int maxColumnsInOrderBy;
    public final int maxColumnsInSelect;
    public final int maxColumnsInTable;
    public final int maxConnections;
    public final int maxTableNameLength;
    public final int maxTablesInSelect;

    /**
     * Non-null only while the constructor runs; every private helper dereferences it, so none of
     * them may be called outside the constructor.
     */
    private DatabaseMetaData dbmd;

    /**
    * Reads all values from the given metadata; any value that cannot be
    * obtained falls back to a default.
    *
    * @param dbmd database metadata to read, must not be null
    * @param extraKeywords Optional. Keywords added to those reported by the driver.
    */
    public DBMetaData(final DatabaseMetaData dbmd, Set extraKeywords) 
    {
        // Checked up front because every helper catches Throwable; without this check a null
        // argument would only cause NullPointerExceptions that each helper swallows, and the
        // object would silently hold nothing but defaults.
        if ( dbmd == null )
        {
            throw new NullPointerException("Missing database metadata");
        }

        // Must be assigned before any helper call below, since each helper reads this field.
        this.dbmd = dbmd;
        this.jdbcVersion               = getJDBCVersion();
        this.allProceduresAreCallable  = allProceduresAreCallable();
        this.allTablesAreSelectable    = allTablesAreSelectable();
        this.dataDefinitionCausesTransactionCommit = dataDefinitionCausesTransactionCommit();
        this.dataDefinitionIgnoredInTransactions   = dataDefinitionIgnoredInTransactions();
        this.doesMaxRowSizeIncludeBlobs            = doesMaxRowSizeIncludeBlobs();
        this.isCatalogAtStart                      = isCatalogAtStart();
        this.isReadOnly                            = isReadOnly();
        this.supportsAlterTableWithAddColumn       = supportsAlterTableWithAddColumn();
        this.supportsAlterTableWithDropColumn      = supportsAlterTableWithDropColumn();
        this.supportsBatchUpdates                  = supportsBatchUpdates();
        this.supportsCatalogsInDataManipulation    = supportsCatalogsInDataManipulation();
        this.supportsCatalogsInIndexDefinitions    = supportsCatalogsInIndexDefinitions();
        this.supportsCatalogsInTableDefinitions    = supportsCatalogsInTableDefinitions();
        this.supportsColumnAliasing                = supportsColumnAliasing();
        this.supportsMultipleResultSets            = supportsMultipleResultSets();
        this.supportsMultipleTransactions          = supportsMultipleTransactions();
        this.supportsPositionedDelete              = supportsPositionedDelete();
        this.supportsPositionedUpdate              = supportsPositionedUpdate();
        this.supportsSelectForUpdate               = supportsSelectForUpdate();
        this.supportsTransactions                  = supportsTransactions();
        this.supportsUnion                         = supportsUnion();
        this.supportsUnionAll                      = supportsUnionAll();
        this.supportsMixedCaseIdentifiers          = supportsMixedCaseIdentifiers();
        this.storesLowerCaseIdentifiers            = storesLowerCaseIdentifiers();
        this.storesMixedCaseIdentifiers            = storesMixedCaseIdentifiers();
        this.storesUpperCaseIdentifiers            = storesUpperCaseIdentifiers();
 
        // The reads are independent, so their order only matters relative to the assignment of
        // dbmd above and its clearing below.
        this.userName                  = getUserName();
        this.url                       = getURL();
        this.catalog                   = getCatalog();
        // A null extra set is allowed; the helper skips it and uses only the driver's keywords.
        this.sqlKeywords               = getSQLKeywords(extraKeywords);
        this.driverName                = getDriverName();
        this.driverVersion             = getDriverVersion();
        this.databaseProductName       = getDatabaseProductName();
        this.databaseProductVersion    = getDatabaseProductVersion();
        this.catalogSeparator          = getCatalogSeparator();
        this.catalogTerm               = getCatalogTerm();
        this.databaseMajorVersion      = getDatabaseMajorVersion();
        this.databaseMinorVersion      = getDatabaseMinorVersion();
        this.driverMajorVersion        = getDriverMajorVersion();
        this.driverMinorVersion        = getDriverMinorVersion();
        this.jdbcMajorVersion          = getJDBCMajorVersion();
        this.jdbcMinorVersion          = getJDBCMinorVersion();
        this.maxCharLiteralLength      = getMaxCharLiteralLength();    
        this.maxColumnNameLength       = getMaxColumnNameLength();    
        this.maxIndexLength            = getMaxIndexLength();
        this.maxColumnsInIndex         = getMaxColumnsInIndex();
        this.maxColumnsInOrderBy       = getMaxColumnsInOrderBy();    
        this.maxColumnsInSelect        = getMaxColumnsInSelect();
        this.maxColumnsInTable         = getMaxColumnsInTable();    
        this.maxConnections            = getMaxConnections();    
        this.maxTableNameLength        = getMaxTableNameLength();    
        this.maxTablesInSelect         = getMaxTablesInSelect();    

        // Runs last; once it is cleared, any helper would hit a NullPointerException, catch it and
        // return its default, so a helper call moved after this line would silently read nothing.
        this.dbmd                      = null; //so it can be gc-ed
    }

    /**
     * Reports 2 if the metadata's getConnection call returns without throwing, otherwise 1; the
     * returned connection itself is ignored.
     */
    private int getJDBCVersion()
    {
        // Starts from 1 so that any failure of the probe below keeps the lower value.
        int result = 1;
        try
        {
            // getConnection() is only available from JDBC 2 on
            dbmd.getConnection();
            // Reached only when the probe returned normally, including when it returned null.
            result = 2;
        }
        catch(Throwable e)
        {
        }
        
        // Because Throwable is caught, Errors such as AbstractMethodError or NoSuchMethodError
        // also leave the result at 1.
        return result;
    }

    /**
     * Every boolean helper follows this shape: one driver call, and any Throwable (Errors
     * included) becomes false, so a driver that lacks the method never stops construction.
     */
    private boolean allProceduresAreCallable()
    {
        try
        {
            return dbmd.allProceduresAreCallable();
        }
        catch(Throwable e)
        {
            return false;
        }
    }

    private boolean allTablesAreSelectable()
    {
        try
        {
            return dbmd.allTablesAreSelectable();
        }
        catch(Throwable e)
        {
            return false;
        }
    }

    private boolean dataDefinitionCausesTransactionCommit()
    {
        try
        {
            return dbmd.dataDefinitionCausesTransactionCommit();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean dataDefinitionIgnoredInTransactions()
    {
        try
        {
            return dbmd.dataDefinitionIgnoredInTransactions();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean doesMaxRowSizeIncludeBlobs()
    {
        try
        {
            return dbmd.doesMaxRowSizeIncludeBlobs();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean isCatalogAtStart()
    {
        try
        {
            return dbmd.isCatalogAtStart();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean isReadOnly()
    {
        try
        {
            return dbmd.isReadOnly();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean supportsAlterTableWithAddColumn()
    {
        try
        {
            return dbmd.supportsAlterTableWithAddColumn();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean supportsAlterTableWithDropColumn()
    {
        try
        {
            return dbmd.supportsAlterTableWithDropColumn();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean supportsBatchUpdates()
    {
        try
        {
            return dbmd.supportsBatchUpdates();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean supportsCatalogsInDataManipulation()
    {
        try
        {
            return dbmd.supportsCatalogsInDataManipulation();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean supportsCatalogsInIndexDefinitions()
    {
        try
        {
            return dbmd.supportsCatalogsInIndexDefinitions();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean supportsCatalogsInTableDefinitions()
    {
        try
        {
            return dbmd.supportsCatalogsInTableDefinitions();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean supportsColumnAliasing()
    {
        try
        {
            return dbmd.supportsColumnAliasing();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean supportsMultipleResultSets()
    {
        try
        {
            return dbmd.supportsMultipleResultSets();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean supportsMultipleTransactions()
    {
        try
        {
            return dbmd.supportsMultipleTransactions();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean supportsPositionedDelete()
    {
        try
        {
            return dbmd.supportsPositionedDelete();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean supportsPositionedUpdate()
    {
        try
        {
            return dbmd.supportsPositionedUpdate();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean supportsSelectForUpdate()
    {
        try
        {
            return dbmd.supportsSelectForUpdate();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean supportsTransactions()
    {
        try
        {
            return dbmd.supportsTransactions();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean supportsMixedCaseIdentifiers()
    {
        try
        {
            return dbmd.supportsMixedCaseIdentifiers();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean storesLowerCaseIdentifiers()
    {
        try
        {
            return dbmd.storesLowerCaseIdentifiers();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean storesMixedCaseIdentifiers()
    {
        try
        {
            return dbmd.storesMixedCaseIdentifiers();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean storesUpperCaseIdentifiers()
    {
        try
        {
            return dbmd.storesUpperCaseIdentifiers();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    /**
     * String helpers return an empty string only when the call throws; a null returned normally
     * passes through unchanged.
     */
    private String getUserName()
    {
        try
        {
            return dbmd.getUserName();
        }
        catch(Throwable e)
        {
            return "";
        }
    }


    private String getURL()
    {
        try
        {
            return dbmd.getURL();
        }
        catch(Throwable e)
        {
            return "";
        }
    }


    /**
     * Builds the keyword set from the caller's extra keywords first, then adds the driver's
     * comma-separated list from getSQLKeywords.
     */
    private Collection getSQLKeywords(Set extraKeywords)
    {
        // The set is created with an initial capacity of 500 and a load factor of 0.73.
        Set keywords = new CaseInsensitiveSet(500, 0.73f);
        // Extra keywords are added before the driver is asked, so they survive even if the driver
        // call below fails.
        if (extraKeywords != null)
        {
            keywords.addAll(extraKeywords);
        }
        
        try
        {
            // If the driver returns null, the length call below throws a NullPointerException,
            // which the catch swallows, leaving only the extra keywords.
            String keywordsList = dbmd.getSQLKeywords();
            
            // An empty list is skipped, so no empty element is parsed into the set.
            if ( keywordsList.length() > 0 )
            {
                // The list is split on commas; for example, "LIMIT,OFFSET" yields two elements
                // that are added one at a time to the same set.
                StringParser parser = new StringParser(keywordsList, ',');
                while ( parser.hasMoreElements() )
                {
                    keywords.add( parser.nextElement() );
                }
            }
        }
        catch(Throwable e)
        {
        }
            
        // The set is wrapped read-only, so holders of the public field cannot add or remove
        // keywords.
        return Collections.unmodifiableCollection(keywords);
    }


    private String getDriverName()
    {
        try
        {
            return dbmd.getDriverName();
        }
        catch(Throwable e)
        {
            return "";
        }
    }


    private String getDriverVersion()
    {
        try
        {
            return dbmd.getDriverVersion();
        }
        catch(Throwable e)
        {
            return "";
        }
    }


    private String getDatabaseProductName()
    {
        try
        {
            return dbmd.getDatabaseProductName();
        }
        catch(Throwable e)
        {
            return "";
        }
    }


    private String getDatabaseProductVersion()
    {
        try
        {
            return dbmd.getDatabaseProductVersion();
        }
        catch(Throwable e)
        {
            return "";
        }
    }


    private String getCatalogSeparator()
    {
        try
        {
            return dbmd.getCatalogSeparator();
        }
        catch(Throwable e)
        {
            return "";
        }
    }


    private String getCatalogTerm()
    {
        try
        {
            return dbmd.getCatalogTerm();
        }
        catch(Throwable e)
        {
            return "";
        }
    }


    /**
     * Integer version helpers return -1 when the driver call throws, including when the method is
     * missing from the driver's class.
     */
    private int getDatabaseMajorVersion()
    {
        try
        {
            return dbmd.getDatabaseMajorVersion();
        }
        catch(Throwable e)
        {
            return -1;
        }
    }


    private int getDatabaseMinorVersion()
    {
        try
        {
            return dbmd.getDatabaseMinorVersion();
        }
        catch(Throwable e)
        {
            return -1;
        }
    }


    private int getDriverMajorVersion()
    {
        try
        {
            return dbmd.getDriverMajorVersion();
        }
        catch(Throwable e)
        {
            return -1;
        }
    }


    private int getDriverMinorVersion()
    {
        try
        {
            return dbmd.getDriverMinorVersion();
        }
        catch(Throwable e)
        {
            return -1;
        }
    }


    /**
     * This reads the driver's own JDBC version numbers and has no effect on jdbcVersion, which
     * comes from the getConnection probe.
     */
    private int getJDBCMajorVersion()
    {
        try
        {
            return dbmd.getJDBCMajorVersion();
        }
        catch(Throwable e)
        {
            return -1;
        }
    }


    private int getJDBCMinorVersion()
    {
        try
        {
            return dbmd.getJDBCMinorVersion();
        }
        catch(Throwable e)
        {
            return -1;
        }
    }


    /**
     * Limit helpers return 0 when the call throws, matching the JDBC meaning of 0 as "no limit or
     * unknown".
     */
    private int getMaxCharLiteralLength()
    {
        try
        {
            return dbmd.getMaxCharLiteralLength();
        }
        catch(Throwable e)
        {
            return 0;
        }
    }


    private int getMaxColumnNameLength()
    {
        try
        {
            return dbmd.getMaxColumnNameLength();
        }
        catch(Throwable e)
        {
            return 0;
        }
    }


    private int getMaxIndexLength()
    {
        try
        {
            return dbmd.getMaxIndexLength();
        }
        catch(Throwable e)
        {
            return 0;
        }
    }


    private int getMaxColumnsInIndex()
    {
        try
        {
            return dbmd.getMaxColumnsInIndex();
        }
        catch(Throwable e)
        {
            return 0;
        }
    }


    private int getMaxColumnsInOrderBy()
    {
        try
        {
            return dbmd.getMaxColumnsInOrderBy();
        }
        catch(Throwable e)
        {
            return 0;
        }
    }


    private int getMaxColumnsInSelect()
    {
        try
        {
            return dbmd.getMaxColumnsInSelect();
        }
        catch(Throwable e)
        {
            return 0;
        }
    }


    private int getMaxColumnsInTable()
    {
        try
        {
            return dbmd.getMaxColumnsInTable();
        }
        catch(Throwable e)
        {
            return 0;
        }
    }


    /**
     * A 0 here can mean the driver reports no connection limit or that the call failed; callers
     * cannot tell the two apart.
     */
    private int getMaxConnections()
    {
        try
        {
            return dbmd.getMaxConnections();
        }
        catch(Throwable e)
        {
            return 0;
        }
    }


    private int getMaxTableNameLength()
    {
        try
        {
            return dbmd.getMaxTableNameLength();
        }
        catch(Throwable e)
        {
            return 0;
        }
    }


    private int getMaxTablesInSelect()
    {
        try
        {
            return dbmd.getMaxTablesInSelect();
        }
        catch(Throwable e)
        {
            return 0;
        }
    }


    /**
     * Reads the current catalog through the metadata's connection, so it reflects the session when
     * the object was built; it returns null when either call throws, and may also return null when
     * the connection reports no catalog.
     */
    private String getCatalog()
    {
        try
        {
            // The getConnection call here is the same one used to probe jdbcVersion; if it fails
            // there, it fails here too, and catalog ends up null.
            return dbmd.getConnection().getCatalog();
        }
        catch(Throwable e)
        {
            return null;
        }
    }


    /**
     * Follows the same boolean fallback as the other flag helpers; both UNION helpers are called
     * in the constructor along with the other flags.
     */
    private boolean supportsUnion()
    {
        try
        {
            return dbmd.supportsUnion();
        }
        catch(Throwable e)
        {
            return false;
        }
    }


    private boolean supportsUnionAll()
    {
        try
        {
            return dbmd.supportsUnionAll();
        }
        catch(Throwable e)
        {
            return false;
        }
    }
}
