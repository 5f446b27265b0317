/*
 * Gathers standard JDO and vendor-specific settings for a persistence manager factory. The
 * constructor seeds defaults and keeps a private copy of the supplied properties. A single init
 * call then applies those properties to the JDOProperty fields and, when a config file URL is set,
 * reads that file and applies its sections and properties on top. Typed getters read through the
 * JDOProperty fields, and the factory class name passes through a redirect table. getKey yields a
 * ConfigKey that compares configurations by a snapshot of their JDOProperty field values, and
 * getReadOnlyConfig copies the instance fields by reflection.
 */
package com.pridevia.jcredo.config;

import com.pridevia.util.IntegerProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jdo.JDOFatalException;

/**
 * Holds PersistenceManagerFactory properties standard and vendor specific.
 */
public class Configuration {

  public static final String OVERRIDE_FORBIDDEN = "com.pridevia.jcredo.config.overrideForbidden";

  public static final String CONFIG_FILE_URL = "com.pridevia.jcredo.config.ConfigFileURL";

  public static final String CREATE_REL_INFO = "com.pridevia.jcredo.orm.createRelInfo";

  /**
   * isNull matches this text ignoring case, so "<NULL>" or "<Null>" also counts as null.
   */
  public static final String NULL = "<null>";

  // distinct instance, recognized by identity in isDefined:
  public static final String INSTEAD_OF_NULL = new String("");

  /** @return false if str is the {@link #INSTEAD_OF_NULL} marker instance */
  public static final boolean isDefined(String str) {
    // The comparison is by reference, so an equal but separately created empty string still counts
    // as defined; only the INSTEAD_OF_NULL instance itself does not.
    return str != INSTEAD_OF_NULL;
  }

  /** @return if (str == null || "<null>".equalsIgnoreCase(str)) */
  public static final boolean isNull(String str) {
    return str == null || NULL.equalsIgnoreCase(str);
  }

  /**
   * Set by init so that a second init call throws IllegalStateException.
   */
  private boolean inited;

  private JDOProperty persistenceManagerFactoryClass;

  private JDOProperty optimistic;

  private JDOProperty retainValues;

  private JDOProperty restoreValues;

  private JDOProperty ignoreCache;

  private JDOProperty nontransactionalRead;

  private JDOProperty nontransactionalWrite;

  private JDOProperty multithreaded;

  private JDOProperty connectionDriverName;

  private JDOProperty connectionUserName;

  private JDOProperty connectionPassword;

  private JDOProperty connectionURL;

  private JDOProperty connectionFactoryName;

  private JDOProperty connectionFactory2Name;

  private JDOProperty minPool;

  private JDOProperty maxPool;

  private JDOProperty maxWait;

  /** Configuration URL expression. */
  private JDOProperty configFileURL;

  /** Whether the PersistenceManagerFactory is cached. */
  private JDOProperty usePMFCache;

  /** Whether to warn about PersistenceManagers left unclosed. */
  private JDOProperty warnOnUnclosedPM;

  /** Ping query timeout. */
  private JDOProperty pingQueryTimeout;

  /** Connection test timeout. */
  private JDOProperty connectionTestTimeout;

  private JDOProperty maxStrongReferencesInCache;

  private JDOProperty syncSchema;

  /** The com.pridevia.jcredo.core.loadKnownClassesOnStart property defined. */
  private JDOProperty loadKnownClassesOnStart;

  /** The default PersistenceManagerFactory name*/
  private JDOProperty pmfName;

  /** The size of PersistenceManager pool*/
  private JDOProperty pmPoolSize;

  /** Whether relation info is created. */
  private JDOProperty relInfo;

  /** Loaded value would go here */
  private Properties props;

  /** JCredoCore configuration */
  private JCredoCore jcredoCore;

  /** Defined vendor specific services. */
  private Managed managed;

  /** Database specific property configuration. */
  private Map dbProps;

  /**
   * Starts as an empty DBSchema and is replaced only when a config file supplies one.
   */
  private DBSchema dbSchema;

  /** xml config defines this as "xmlCfg" */
  private JDOProperty xmlConfigFile;

  /**
   * Config may define Vendor specific extensions for this space
   */
  private Plugins plugins;

  /**
   * Starts as JDBCPerformanceOptions and is replaced only when a config file supplies options.
   */
  private PerformanceOptions performanceOptions;

  /**
   * User value might map onto internal one, in the case they differ only by
   * namespace and the old name cannot be changed. E.g
   * com.pridevia.jcredo.core.PersistenceManagerFactoryImpl ->
   * com.pridevia.jcredo.jdbcimpl.JDBCPersistenceManagerFactory
   */
  private Map factoryRedirects;

  /** Identity of this configuration's property values. */
  private final Object key;

  /**
   * Built on the first getReadOnlyConfig call and returned unchanged on every later call.
   */
  private Configuration readOnly;

  public final Object getKey() {
    return key;
  }

  /** Creates a configuration with only its key set. */
  Configuration(boolean dummy) {
    // Every other field stays null here, including props and all JDOProperty fields, because
    // neither initDefaults nor initEmpty runs.
    key = new ConfigKey();
  }

  /**
   * Keeps the reflective read inside Configuration, so private fields pass the access check when
   * ConfigKey gathers them.
   */
  private final Object getField(Field f) throws IllegalAccessException {
    return f.get(this);
  }

  /**
   * Because the copy receives the same field references, it shares the JDOProperty objects, maps
   * and descriptors with this configuration.
   */
  public final Configuration getReadOnlyConfig() {
    if (readOnly != null)
      return readOnly;
    try {
      readOnly = new ReadOnlyConfiguration();
      Field[] fields = getClass().getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {
        Field f = fields[i];
        int mod = f.getModifiers();
        // Final fields are skipped, so key is not copied and the copy keeps its own ConfigKey.
        // Static fields are skipped as well.
        if (Modifier.isFinal(mod) || Modifier.isStatic(mod))
          continue;

        Object value = f.get(this);
        f.set(readOnly, value);
      }
    } catch (Exception e) {
      // Any reflective failure is wrapped in a fatal JDO exception.
      throw new JDOFatalException("cannot init ReadOnlyConifuration via java.lang.reflect.Field", e);
    }
    return readOnly;
  }

  public Configuration() {
    this(new Properties());
  }

  public Configuration(Properties props) {
    // Only entries held directly in the argument are copied by putAll, not its defaults. Later
    // changes to the argument do not reach this configuration.
    this.props = new Properties();
    // Integer division gives 7 / 2 + 1 = 4 as the initial capacity.
    factoryRedirects = new HashMap(7 / 2 + 1);
    intiFactoryRedirects();
    // Defaults come first and the empty connection settings second. The supplied properties are
    // stored but not applied until init.
    initDefaults();
    initEmpty();
    if (props != null) {
      this.props.putAll(props);
    }
    // The key reads no values yet; ConfigKey takes its snapshot on the first hashCode or equals
    // call, so the values present at that moment decide identity.
    this.key = new ConfigKey();
  }

  private final void intiFactoryRedirects() {
    factoryRedirects.put("com.pridevia.jcredo.core.PersistenceManagerFactoryImpl",
        "com.pridevia.jcredo.jdbcimpl.JDBCPersistenceManagerFactory");
  }

  public final void init() {
    init(null);
  }

  /**
   * The key parameter is handed to JCredoPropertyReader together with the config file URL; init()
   * passes null.
   */
  public final void init(Class key) {
    if (inited)
      throw new IllegalStateException();
    // The flag is set before loading, so a load that throws still blocks any later init call.
    inited = true;
    // init from the props first, override using the config file, if any:
    loadStdJDO(props);
    loadJCredo(key);
  }

  private final void initDefaults() {
    persistenceManagerFactoryClass = new JDOProperty("javax.jdo.PersistenceManagerFactoryClass",
        "com.pridevia.jcredo.core.PersistenceManagerFactoryImpl");
    usePMFCache = new JDOProperty("com.pridevia.jcredo.config.core.UsePMFCache", Boolean.TRUE);
    optimistic = new JDOProperty("javax.jdo.option.Optimistic", Boolean.FALSE);
    retainValues = new JDOProperty("javax.jdo.option.RetainValues", Boolean.TRUE);
    restoreValues = new JDOProperty("javax.jdo.option.RestoreValues", Boolean.TRUE);
    ignoreCache = new JDOProperty("javax.jdo.option.IgnoreCache", Boolean.FALSE);
    nontransactionalRead = new JDOProperty("javax.jdo.option.NontransactionalRead", Boolean.TRUE);
    nontransactionalWrite = new JDOProperty("javax.jdo.option.NontransactionalWrite", Boolean.FALSE);
    multithreaded = new JDOProperty("javax.jdo.option.Multithreaded", Boolean.TRUE);
    minPool = new JDOProperty("javax.jdo.option.MinPool", IntegerProvider.get(1));
    maxPool = new JDOProperty("javax.jdo.option.MaxPool", IntegerProvider.get(5));
    maxWait = new JDOProperty("javax.jdo.option.MsWait", IntegerProvider.get(0));
    loadKnownClassesOnStart = new JDOProperty("com.pridevia.jcredo.core.loadKnownClassesOnStart", Boolean.FALSE);
    pingQueryTimeout = new JDOProperty("com.pridevia.jcredo.config.hara.pingQueryTimeout", IntegerProvider.ZERO);
    connectionTestTimeout = new JDOProperty("com.pridevia.jcredo.config.hara.connectionTestTimeout",
        IntegerProvider.ZERO);
    syncSchema = new JDOProperty("com.pridevia.jcredo.config.sql.syncSchema", Boolean.FALSE);
    pmfName = new JDOProperty("com.pridevia.jcredo.core.persistenceManagerFactoryName", "JCredo");
    pmPoolSize = new JDOProperty("com.pridevia.jcredo.core.pmPoolSize", IntegerProvider.get(7));
    warnOnUnclosedPM = new JDOProperty("com.pridevia.jcredo.config.core.warnOnUnclosedPM", Boolean.TRUE);
    maxStrongReferencesInCache = new JDOProperty("com.pridevia.jcredo.config.cache.maxStrongReferencesInCache",
        IntegerProvider.get(511));
    relInfo = new JDOProperty(CREATE_REL_INFO, Boolean.FALSE);
  }

  private final void initEmpty() {
    // configure empty by default:
    Class STR = "".getClass();
    connectionUserName = new JDOProperty("javax.jdo.option.ConnectionUserName", STR);
    connectionPassword = new JDOProperty("javax.jdo.option.ConnectionPassword", STR);
    connectionDriverName = new JDOProperty("javax.jdo.option.ConnectionDriverName", STR);
    connectionURL = new JDOProperty("javax.jdo.option.ConnectionURL", STR);
    connectionFactoryName = new JDOProperty("javax.jdo.option.ConnectionFactoryName", STR);
    connectionFactory2Name = new JDOProperty("javax.jdo.option.ConnectionFactory2Name", STR);
    configFileURL = new JDOProperty(CONFIG_FILE_URL, STR);
    jcredoCore = new JCredoCore();
    // This immutable empty map stays in place unless the config file's schema carries DB
    // properties.
    this.dbProps = Collections.EMPTY_MAP;
    dbSchema = new DBSchema();
    managed = new Managed();
    plugins = new Plugins();
    performanceOptions = new JDBCPerformanceOptions();
  }

  private final void loadJCredo(Class key) {
    loadJCredoProps(props);

    // The URL can only come from the constructor properties, because loadStdJDO ran just before. A
    // null or empty URL ends loading with the file sections left at their defaults.
    String cfgUrl = (String) this.configFileURL.getVal();
    if (cfgUrl == null || cfgUrl.length() == 0)
      return;
    // configure from an external file:
    JCredoPropertyReader pr = new JCredoPropertyReader(cfgUrl, key);
    // Without a config file this field stays null, and that null is part of the ConfigKey
    // snapshot.
    this.xmlConfigFile = new JDOProperty("xmlCfg", pr.getKey());

    // Each section from the reader replaces the current one only when it is non-null, so sections
    // missing from the file keep the values set up in initEmpty.
    if (pr.getDBSchema() != null && pr.getDBSchema().getDBProps() != null)
      dbProps = pr.getDBSchema().getDBProps();
    if (pr.getJCredoCore() != null)
      jcredoCore = pr.getJCredoCore();
    if (pr.getManaged() != null)
      managed = pr.getManaged();
    if (pr.getDBSchema() != null)
      dbSchema = pr.getDBSchema();
    if (pr.getPlugins() != null)
      plugins = pr.getPlugins();
    if (pr.getPerformanceOptions() != null)
      performanceOptions = pr.getPerformanceOptions();
    Properties cfgProps = pr.getProperties();
    // The file's properties go through both loaders after the constructor's, so for any key the
    // file sets, its value is applied last. A ConfigFileURL found inside the file is stored, but
    // no second file is read.
    loadStdJDO(cfgProps);
    loadJCredoProps(cfgProps);
  }

  private final void loadJCredoProps(Properties props) {
    this.pingQueryTimeout.fromProps(props);
    this.connectionTestTimeout.fromProps(props);
    this.syncSchema.fromProps(props);
    this.warnOnUnclosedPM.fromProps(props);
    this.loadKnownClassesOnStart.fromProps(props);
    this.pmfName.fromProps(props);
    this.pmPoolSize.fromProps(props);
    this.maxStrongReferencesInCache.fromProps(props);
    this.relInfo.fromProps(props);
    this.usePMFCache.fromProps(props);
  }

  /** paste given properties into the vars */
  private final void loadStdJDO(Properties props) {
    // Also called with the config file's properties, which is why configFileURL is loaded here
    // alongside the JDO options.
    this.persistenceManagerFactoryClass.fromProps(props);
    this.optimistic.fromProps(props);
    this.retainValues.fromProps(props);
    this.restoreValues.fromProps(props);
    this.ignoreCache.fromProps(props);
    this.nontransactionalRead.fromProps(props);
    this.nontransactionalWrite.fromProps(props);
    this.multithreaded.fromProps(props);
    this.minPool.fromProps(props);
    this.maxPool.fromProps(props);
    this.maxWait.fromProps(props);

    this.connectionUserName.fromProps(props);
    this.connectionPassword.fromProps(props);
    this.connectionURL.fromProps(props);
    this.connectionDriverName.fromProps(props);
    this.connectionFactoryName.fromProps(props);
    this.connectionFactory2Name.fromProps(props);
    this.configFileURL.fromProps(props);
  }

  public void setPersistenceManagerFactoryClass(String name) {
    persistenceManagerFactoryClass.setVal(name);
  }

  /**
   * The supplied name is looked up in factoryRedirects. The default
   * ...core.PersistenceManagerFactoryImpl comes back as ...jdbcimpl.JDBCPersistenceManagerFactory,
   * any other name is returned as given, and a null name yields null.
   */
  public final String getPersistenceManagerFactoryClass() {
    String supplied = (String) persistenceManagerFactoryClass.getVal();
    String redirected = (String) factoryRedirects.get(supplied);
    return redirected != null ? redirected : supplied;
  }

  public final boolean getUsePMFCache() {
    return usePMFCache.getBool();
  }

  public final boolean getWarnOnUnclosedPM() {
    return warnOnUnclosedPM.getBool();
  }

  /** @return the pingQueryTimeout property */
  public final int getPingQueryTimeout() {
    return pingQueryTimeout.getInt();
  }

  public void setPingQueryTimeout(int s) {
    pingQueryTimeout.setInt(s);
  }

  /** @return the connectionTestTimeout property */
  public final int getConnectionTestTimeout() {
    return connectionTestTimeout.getInt();
  }

  public void setConnectionTestTimeout(int s) {
    connectionTestTimeout.setInt(s);
  }

  public final boolean getSyncSchema() {
    return syncSchema.getBool();
  }

  public final boolean getLoadKnownClassesOnStart() {
    return loadKnownClassesOnStart.getBool();
  }

  public final String getPMFName() {
    return this.pmfName.getString();
  }

  public final int getPmPoolSize() {
    return this.pmPoolSize.getInt();
  }

  public final int getMaxStrongReferencesInCache() {
    return this.maxStrongReferencesInCache.getInt();
  }

  /** @return the createRelInfo property */
  public final boolean getCreateRelInfo() {
    return this.relInfo.getBool();
  }

  public final DBSchema getDBSchema() {
    return dbSchema;
  }

  public final JCredoCore getJCredoCore() {
    return jcredoCore;
  }

  public final Managed getManaged() {
    return managed;
  }

  public final Plugins getPlugins() {
    return plugins;
  }

  public final PerformanceOptions getPerformanceOptions() {
    return performanceOptions;
  }

  /**
   * Returns null when the core configuration has no sequencer description.
   */
  public final String getIDSequencerClass() {
    IDSequencerDescr d = jcredoCore.getSequencer();
    return d == null ? null : d.className;
  }

  /**
   * The constructor arguments are chosen by class-name suffix, checked in this order. A name
   * ending in SysTimeIDSequencer gets {clusterID}, one ending in DBSequencer gets {tableName}, and
   * any other gets {incStep, tableName}.
   */
  public final Object[] getIDSequencerInitParams() {
    IDSequencerDescr d = jcredoCore.getSequencer();
    if (d == null)
      return null;
    if (d.className.endsWith("SysTimeIDSequencer")) {
      return new Object[] { d.clusterID };
    } else if (d.className.endsWith("DBSequencer")) {
      return new Object[] { d.tableName };
    } else {
      return new Object[] { d.incStep, d.tableName };
    }
  }

  public final DBDictionaryDescr getDBDictDescr() {
    return dbSchema.getDBDictionary();
  }

  public void setConnectionUserName(String name) {
    connectionUserName.setVal(name);
  }

  public final String getConnectionUserName() {
    return connectionUserName.getString();
  }

  public final void setConnectionPassword(String pwd) {
    connectionPassword.setVal(pwd);
  }

  /** @return the connection password */
  public final String getConnPwd() {
    return connectionPassword.getString();
  }

  public void setConnectionURL(String url) {
    connectionURL.setVal(url);
  }

  public final String getConnectionURL() {
    return connectionURL.getString();
  }

  /**
   * Returns the immutable empty map unless a config file supplied DB properties.
   */
  public final Map getDBProps() {
    return dbProps;
  }

  public void setConnectionDriverName(String c) {
    connectionDriverName.setVal(c);
  }

  public final String getConnectionDriverName() {
    return connectionDriverName.getString();
  }

  public void setConnectionFactoryName(String c) {
    connectionFactoryName.setVal(c);
  }

  public final String getConnectionFactoryName() {
    return connectionFactoryName.getString();
  }

  public void setConnectionFactory2Name(String c) {
    connectionFactory2Name.setVal(c);
  }

  public final String getConnectionFactory2Name() {
    return connectionFactory2Name.getString();
  }

  public void setMultithreaded(boolean b) {
    multithreaded.setBool(b);
  }

  public final boolean getMultithreaded() {
    return multithreaded.getBool();
  }

  public void setOptimistic(boolean b) {
    optimistic.setBool(b);
  }

  public final boolean getOptimistic() {
    return optimistic.getBool();
  }

  public void setRetainValues(boolean b) {
    retainValues.setBool(b);
  }

  public final boolean getRetainValues() {
    return retainValues.getBool();
  }

  public void setRestoreValues(boolean b) {
    restoreValues.setBool(b);
  }

  public final boolean getRestoreValues() {
    return restoreValues.getBool();
  }

  public void setNontransactionalRead(boolean b) {
    nontransactionalRead.setBool(b);
  }

  public final boolean getNontransactionalRead() {
    return nontransactionalRead.getBool();
  }

  public void setNontransactionalWrite(boolean b) {
    nontransactionalWrite.setBool(b);
  }

  public final boolean getNontransactionalWrite() {
    return nontransactionalWrite.getBool();
  }

  public void setIgnoreCache(boolean b) {
    ignoreCache.setBool(b);
  }

  public final boolean getIgnoreCache() {
    return ignoreCache.getBool();
  }

  public final int getMaxPool() {
    return maxPool.getInt();
  }

  public void setMaxPool(int max) {
    maxPool.setInt(max);
  }

  public final int getMinPool() {
    return minPool.getInt();
  }

  public void setMinPool(int min) {
    minPool.setInt(min);
  }

  public final int getMsWait() {
    return maxWait.getInt();
  }

  public void setMsWait(int sec) {
    maxWait.setInt(sec);
  }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError that carries the same
   * message.
   */
  final static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Filled on the first ConfigKey snapshot and reused by every later one.
   */
  static Class jdoPropertyClass;

  /** Identity based on the values of the configuration's JDOProperty fields. */
  protected class ConfigKey {
    /**
     * Null until copy runs. After that it holds the JDOProperty field values in the order
     * getDeclaredFields returned them.
     */
    List jdoProps;

    /**
     * Zero means "not computed yet", so a list whose hash really is 0 is rehashed on each call.
     */
    private volatile int hashCode;

    private final Configuration outer = Configuration.this;

    protected ConfigKey() {
    }

    /**
     * Synchronized and run at most once per key, so the snapshot is frozen at first use, and later
     * setter calls do not change this key's hash or equality.
     */
    private final synchronized void copy() {
      if (jdoProps != null)
        return;
      try {
        Field[] fields = outer.getClass().getDeclaredFields();
        ArrayList tmp = new ArrayList(fields.length);
        for (int i = 0; i < fields.length; i++) {
          try {
            // Only fields whose declared type is exactly JDOProperty are taken; fields of any
            // other declared type are left out.
            if ((jdoPropertyClass == null ? //
                (jdoPropertyClass = loadClass("com.pridevia.jcredo.config.JDOProperty"))
                :
                jdoPropertyClass) == fields[i].getType())
              tmp.add(outer.getField(fields[i]));
          } catch (IllegalArgumentException e) {
            // A field that cannot be read is reported and skipped, which leaves the list shorter.
            e.printStackTrace();
          } catch (IllegalAccessException e) {
            e.printStackTrace();
          }
        }
        tmp.trimToSize();
        this.jdoProps = tmp;
      } catch (SecurityException e) {
        // When reflection is refused, the list is empty, so all such keys compare equal and hash
        // to 1, the hash of an empty list.
        jdoProps = Collections.EMPTY_LIST;
      }
    }

    public final int hashCode() {
      if (hashCode == 0) {
        copy();
        // The list hash combines the element hashes as 31 * h + e in order, so it depends on how
        // JDOProperty computes its own hash.
        hashCode = jdoProps.hashCode();
      }
      return hashCode;
    }

    public final boolean equals(Object o) {
      if (o == this)
        return true;
      // Both snapshots are taken before the lists are compared, so two keys compare the values as
      // they were at each key's first use.
      copy();
      if (!(o instanceof ConfigKey))
        return false;
      ((ConfigKey) o).copy();
      return jdoProps.equals(((ConfigKey) o).jdoProps);
    }
  }

}
