/*
 * Picks the database dialect dictionary class for a JDBC driver class name or a JDBC connection
 * URL, and creates dictionary instances by reflection. The static block fills two
 * insertion-ordered maps, keyed by driver class name and by URL provider token, whose values are
 * dictionary classes loaded through loadClass. The lookup methods fall back to BaseDBDictionary
 * when no key matches. createDictionary then instantiates a chosen class from a live Connection's
 * metadata and the configured SQL92 keywords.
 */
package com.pridevia.jcredo.dbschema;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.util.StringParser;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;

/**
 * Some static functions for DBDictionary
 ************************************************************************************/
public final class DBToDict {

   /**
    * Driver class name to dictionary class, filled once in the static block. Insertion order
    * matters because getDriverClassFromURL scans it from the start and returns the first match.
    */
   private static final Map driverToDict = new LinkedHashMap(16);
   /**
    * Lowercase URL provider token to dictionary class. Keys must be lowercase because
    * getProviderNameFromURL lowercases the token before the lookup.
    */
   private static final Map	urlToDict    = new LinkedHashMap(16);

   static Class baseDBDictionaryClass;
   /**
    * Fallback dictionary for unknown drivers and providers. Field initializers and static blocks
    * run in textual order, so this is loaded before the static block below. A missing class fails
    * class initialization through the NoClassDefFoundError from loadClass.
    */
   private static final Class baseClazz = DBToDict.baseDBDictionaryClass == null
                               ? (DBToDict.baseDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.BaseDBDictionary"))
                               : DBToDict.baseDBDictionaryClass;
   /**
    * Per-dialect caches used only by the static block: the null check loads a class on first use
    * and reuses the same Class object for every later key that maps to it.
    */
   static Class db2DBDictionaryClass;
   static Class hypersonicSQLDBDictionaryClass;
   static Class interBaseDBDictionaryClass;
   static Class mckoiDBDictionaryClass;
   static Class mySQLDBDictionaryClass;
   static Class oracle8iDBDictionaryClass;
   static Class pointBaseDBDictionaryClass;
   static Class postgreSQLDBDictionaryClass;
   static Class sapDBDictionaryClass;
   static Class sqlServerDBDictionaryClass;
   static Class sqlServerMicrosoftJDBCDBDictionaryClass;
   static Class sybaseDBDictionaryClass;

   /**
    * Several keys can share one dictionary class, and an entry with a repeated key would replace
    * the earlier value in place.
    */
   static
   {
   		// Both Oracle driver names, and later both MySQL driver names, map to the same dictionary
   		// class.
   		driverToDict.put("oracle.jdbc.driver.OracleDriver",
                              oracle8iDBDictionaryClass == null
                                  ? (oracle8iDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.Oracle8iDBDictionary"))
                                  : oracle8iDBDictionaryClass);
        driverToDict.put("oracle.jdbc.OracleDriver",
                              oracle8iDBDictionaryClass == null
                                  ? (oracle8iDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.Oracle8iDBDictionary"))
                                  : oracle8iDBDictionaryClass);
        driverToDict.put("org.gjt.mm.mysql.Driver",
                              mySQLDBDictionaryClass == null
                                  ? (mySQLDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.MySQLDBDictionary"))
                                  : mySQLDBDictionaryClass);
        driverToDict.put("com.mysql.jdbc.Driver",
                              mySQLDBDictionaryClass == null
                                  ? (mySQLDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.MySQLDBDictionary"))
                                  : mySQLDBDictionaryClass);
        driverToDict.put("com.jnetdirect.jsql.JSQLDriver",
                              sqlServerDBDictionaryClass == null
                                  ? (sqlServerDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.SQLServerDBDictionary"))
                                  : sqlServerDBDictionaryClass);
        driverToDict.put("com.pointbase.jdbc.jdbcUniversalDriver",
                              pointBaseDBDictionaryClass == null
                                  ? (pointBaseDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.PointBaseDBDictionary"))
                                  : pointBaseDBDictionaryClass);
        driverToDict.put("org.postgresql.Driver",
                              postgreSQLDBDictionaryClass == null
                                  ? (postgreSQLDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.PostgreSQLDBDictionary"))
                                  : postgreSQLDBDictionaryClass);
        driverToDict.put("com.sybase.jdbc2.jdbc.SybDriver",
                              sybaseDBDictionaryClass == null
                                  ? (sybaseDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.SybaseDBDictionary"))
                                  : sybaseDBDictionaryClass);
        driverToDict.put("interbase.interclient.Driver",
                              interBaseDBDictionaryClass == null
                                  ? (interBaseDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.InterBaseDBDictionary"))
                                  : interBaseDBDictionaryClass);
        driverToDict.put("org.hsqldb.jdbcDriver",
                              hypersonicSQLDBDictionaryClass == null
                                  ? (hypersonicSQLDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.HypersonicSQLDBDictionary"))
                                  : hypersonicSQLDBDictionaryClass);
        driverToDict.put("com.ibm.db2.jcc.DB2Driver",
                              db2DBDictionaryClass == null
                                  ? (db2DBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.DB2DBDictionary"))
                                  : db2DBDictionaryClass);
        driverToDict.put("com.microsoft.jdbc.sqlserver.SQLServerDriver",
                              sqlServerMicrosoftJDBCDBDictionaryClass == null
                                  ? (sqlServerMicrosoftJDBCDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.SQLServerMicrosoftJDBCDBDictionary"))
                                  : sqlServerMicrosoftJDBCDBDictionaryClass);
        driverToDict.put("com.mckoi.JDBCDriver",
                              mckoiDBDictionaryClass == null
                                  ? (mckoiDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.MckoiDBDictionary"))
                                  : mckoiDBDictionaryClass);
        driverToDict.put("com.sap.dbtech.jdbc.DriverSapDB",
                              sapDBDictionaryClass == null
                                  ? (sapDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.SAPDBDictionary"))
                                  : sapDBDictionaryClass);

        // Each key is the second colon-separated element of a JDBC URL, so jdbc:oracle:thin:...
        // selects Oracle8iDBDictionary.
        urlToDict.put("oracle",
                              oracle8iDBDictionaryClass == null
                                  ? (oracle8iDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.Oracle8iDBDictionary"))
                                  : oracle8iDBDictionaryClass);
        urlToDict.put("mysql",
                              mySQLDBDictionaryClass == null
                                  ? (mySQLDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.MySQLDBDictionary"))
                                  : mySQLDBDictionaryClass);
        urlToDict.put("jsqlconnect",
                              sqlServerDBDictionaryClass == null
                                  ? (sqlServerDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.SQLServerDBDictionary"))
                                  : sqlServerDBDictionaryClass);
        urlToDict.put("pointbase",
                              pointBaseDBDictionaryClass == null
                                  ? (pointBaseDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.PointBaseDBDictionary"))
                                  : pointBaseDBDictionaryClass);
        urlToDict.put("postgresql",
                              postgreSQLDBDictionaryClass == null
                                  ? (postgreSQLDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.PostgreSQLDBDictionary"))
                                  : postgreSQLDBDictionaryClass);
        urlToDict.put("sybase",
                              sybaseDBDictionaryClass == null
                                  ? (sybaseDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.SybaseDBDictionary"))
                                  : sybaseDBDictionaryClass);
        urlToDict.put("interbase",
                              interBaseDBDictionaryClass == null
                                  ? (interBaseDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.InterBaseDBDictionary"))
                                  : interBaseDBDictionaryClass);
        urlToDict.put("hsqldb",
                              hypersonicSQLDBDictionaryClass == null
                                  ? (hypersonicSQLDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.HypersonicSQLDBDictionary"))
                                  : hypersonicSQLDBDictionaryClass);
        urlToDict.put("db2",
                              db2DBDictionaryClass == null
                                  ? (db2DBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.DB2DBDictionary"))
                                  : db2DBDictionaryClass);
        // The token microsoft selects the Microsoft-driver SQL Server dictionary, while
        // jsqlconnect selects the other SQL Server dictionary.
        urlToDict.put("microsoft",
                              sqlServerMicrosoftJDBCDBDictionaryClass == null
                                  ? (sqlServerMicrosoftJDBCDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.SQLServerMicrosoftJDBCDBDictionary"))
                                  : sqlServerMicrosoftJDBCDBDictionaryClass);
        urlToDict.put("mckoi",
                              mckoiDBDictionaryClass == null
                                  ? (mckoiDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.MckoiDBDictionary"))
                                  : mckoiDBDictionaryClass);
        urlToDict.put("sapdb",
                              sapDBDictionaryClass == null
                                  ? (sapDBDictionaryClass = loadClass("com.pridevia.jcredo.dbschema.SAPDBDictionary"))
                                  : sapDBDictionaryClass);
   }

   private DBToDict() {
   		/* to prevent instantiation */
   }

   private static final String getProviderNameFromURL(final String url) {
       final StringParser strParser = new StringParser(url, ':');

       if ("jdbc".equalsIgnoreCase(strParser.nextElement()) == false)
           throw new JDOFatalUserException("DB connection URL doesn't start with jdbc:", url);
       else
           return strParser.nextElement().toLowerCase();
   }

   /**
    * Any exception from parsing is wrapped in a JDOFatalUserException carrying the URL, including
    * the one thrown for a missing jdbc prefix. A well-formed URL with an unknown provider returns
    * baseClazz instead of failing.
    */
   public static Class getDictionaryClassFromURL(final String url) {
   	    try {
	   		Class dictClazz = (Class)urlToDict.get(DBToDict.getProviderNameFromURL(url));
	   		return dictClazz != null ? dictClazz : baseClazz;
	   	} catch(Exception e) {
	   		throw new JDOFatalUserException("Cannot parse DB connection URL:" + url, e);
	   	}
   }

   public static String getDriverClassFromURL(final String url) {
   		final Class dictClazz = getDictionaryClassFromURL(url);
   		for (final Iterator it = driverToDict.entrySet().iterator(); it.hasNext();) {
   			final Map.Entry entry = (Map.Entry) it.next();
   			if (entry.getValue().equals(dictClazz)) {
   				return entry.getKey().toString();
   			}
   		}
   		return null;
   }

   /**
    * The lookup is by exact class name; any unlisted driver gets baseClazz.
    */
   public static Class getDictionaryClassFromDriver(final String className) {
   		final Class dictClazz = (Class)driverToDict.get(className);
   		return dictClazz != null ? dictClazz : baseClazz;
   }

   /**
    * The precondition is that clazz is BaseDBDictionary or a subclass; otherwise an
    * IllegalArgumentException is thrown before the connection is touched. A SQLException from
    * reading metadata propagates to the caller.
    */
   public static DBDictionary createDictionary(final Class clazz, final Configuration config, final Connection conn)
           throws SQLException {
		if (!baseClazz.isAssignableFrom(clazz)) {
			throw new IllegalArgumentException("Class " + clazz + " is not DBDictionary superclass");
		}
		// The metadata wrapper is built before the reflective lookup because its runtime class
		// selects the constructor.
		final DBMetaData dbInfo = new DBMetaData(conn.getMetaData(), config.getDBSchema().getSQL92Keywords());
		try {
			// The class needs a public constructor taking exactly a DBMetaData. Failures to find
			// or run it are wrapped in JDOFatalInternalException, including exceptions thrown by
			// the constructor itself.
			final Constructor ctor = clazz.getConstructor(new Class[]{dbInfo.getClass()});
			return  (DBDictionary) ctor.newInstance(new Object[]{dbInfo});
		} catch (final Exception e) {
			throw new JDOFatalInternalException("cannot create dict", e);
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an unchecked error so that this method can be
	 * called from field initializers and the static block.
	 */
	static Class loadClass(final String className) {
    	try {
    		return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
