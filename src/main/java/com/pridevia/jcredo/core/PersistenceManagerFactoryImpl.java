/*
 * Abstract base for a JDO PersistenceManagerFactory that builds itself from Properties,
 * initializes lazily on the first getPersistenceManager call and then hands out pooled
 * PersistenceManagerImpl instances wrapped in facades. Setters change the configuration only until
 * that first use. Initialization then runs ordered InitAction steps (connection factory, class id
 * register, sequencer, L2 cache, schema tool, known classes, plugins, pending metadata), and
 * subclasses supply the datastore-specific parts through the abstract create and setup methods.
 * Class metadata is resolved on demand into metaDataByClass, guarded by that map's monitor, and
 * indexed in metaDataByKey by class, object id class and external class id so stored ids can be
 * mapped back to classes. Managers report back through closed, which returns pooled ones to an
 * idle stack; removeCMDInstance unloads metadata by class name and class loader, and close shuts
 * down open managers, the cache and the register.
 */
package com.pridevia.jcredo.core;

import com.pridevia.jcredo.cache.Cache;
import com.pridevia.jcredo.cache.CacheImpl;
import com.pridevia.jcredo.cache.NoCache;
import com.pridevia.jcredo.config.CachePlugin;
import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.dbgen.DBSchemaTool;
import com.pridevia.jcredo.excp.ClosedException;
import com.pridevia.jcredo.excp.NamedQueryException;
import com.pridevia.jcredo.excp.ObjectNotFoundException;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.excp.TransactionViolatedException;
import com.pridevia.jcredo.facade.CacheFacade;
import com.pridevia.jcredo.facade.PersistenceManagerFacade;
import com.pridevia.jcredo.logging.JcredoLogManager;
import com.pridevia.jcredo.pub.CacheKey;
import com.pridevia.jcredo.util.CloseSupportImpl;
import com.pridevia.jcredo.util.Lock;
import com.pridevia.jcredo.util.ObjectCopy;
import com.pridevia.util.ClassPathUtil;
import com.pridevia.util.IdentityHashSet;
import com.pridevia.util.Pair;
import com.pridevia.util.SoftCache;
import com.pridevia.util.Stack;
import com.pridevia.util.WeakList;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.JDOPermission;

/**
 * Subclasses provide the sequencer, store, schema tool, class id register, connection factory and
 * value checks; CloseSupportImpl's close is invoked from close(boolean) once the open managers are
 * shut down.
 */
public abstract class PersistenceManagerFactoryImpl extends CloseSupportImpl
    implements JcredoPersistenceManagerFactory {

  /**
   * The JDO implementation helper.
   */
  private JDOImplHelper  implHelper;

  /**
   * Listener for class registrations, created on first use.
   */
  private WeakRegisterClassListener    lifecycle;
  /**
   * Source of datastore ids, null until the order 200 init action creates it, so getSequencer
   * returns null before first use.
   */
  private IDSequencer    sequencer;

  /**
   * Classes of application ids already accepted by isSafeIdentity; read and written only while
   * holding lock, so each such class is checked once.
   */
  private final HashSet validIdClasses;
  /**
   * C<Class class, CMD instance>
   */
  private final Map metaDataByClass;
  /**
   * CMD instances keyed by class, object id class or external class id.
   */
  private final Map metaDataByKey;
  /**
   * Built once in the constructor from doGetSupportedOptions and wrapped unmodifiable;
   * supportedOptions returns this same instance.
   */
  private final Set  supportedOptions;

  /**
   * Mutex for configuration state, pool counters and open-manager bookkeeping; a freshly created
   * Boolean, so no other code shares this monitor the way it would share Boolean.TRUE.
   */
  private final Object               lock;
  /**
   * Closed pooled managers waiting for reuse; closed pushes and doGetPersistenceManager pops, both
   * while holding lock.
   */
  private final Stack                idleManagers;

  /**
   * Whether this set of properties is used (at least once to get a PM).
   */
  private boolean             used;

  /**
   * True only while initialize runs inside the first getPersistenceManager call, as reported by
   * isConfiguring.
   */
  private boolean             configuring;
  /**
   * Mutable settings; setters change it only before first use, while getConfiguration hands out
   * the read-only form.
   */
  private Configuration       configuration;

  /**
   * Only kept and handed out; not used by the factory itself.
   */
  private Object              connectionFactory2;

  /**
   * When non-null, close returns immediately.
   */
  private ClosedException     closedError;
  /**
   * Receives the classes changed by an L2 cache commit in commitFinishing.
   */
  private final ClassModifyNotifier classModifyNotifier;

  /**
   * Registry of the known class ids.
   */
  private ClassIDRegister     classIdRegister;
  /**
   * Count of handed-out managers marked fromPool; compared with the configured pool size when a
   * new manager is created and decremented in closed.
   */
  private int                 pooledCount;
  /**
   * Managers handed out and not yet closed; volatile so queueOrResolveClass can read it without
   * taking lock.
   */
  private volatile int                openCount;
  /**
   * Helps providing thread safe iterations over managers. Also used when
   * closing.
   */
  private final WeakList      openManagers;
  /**
   * Set while class metadata is being resolved.
   */
  transient private volatile boolean             resolving;
  /**
   * Default resolver built on this class's loader; createClassMetaData adds each resolved class's
   * loader to it and removeCMDInstance removes loaders again.
   */
  private final ClassResolver classResolver;
  /**
   * Built lazily by getDriverResolver and then kept.
   */
  private ClassResolver       driverResolver;

  /**
   * removeCMDInstance unregisters unloaded classes from this registry.
   */
  final MetaDataRegistry      metaDataRegistry;

  /**
   * Created by the order 400 init action only when schema sync is configured; doSynchronizeSchema
   * locks on it.
   */
  private DBSchemaTool        schemaTool;

  /**
   * Null until the order 300 init action; NoCache.instance when the L2 cache is disabled.
   */
  private Cache               l2Cache;

  /**
   * Only handed out through getGlobalLock here.
   */
  private final Lock  globalLock;
  /**
   * Factory hooks for helper objects, created through the overridable createSubObjectProvider
   * during construction.
   */
  private final SubObjectProvider   subObjectProvider;

  /**
   * C<String name, C<NamedQuery>>
   */
  private final Map                    namedQueries;

  /**
   * C<Class>
   */
  private final Collection             pendingClasses = Collections
                                                          .synchronizedCollection(new LinkedHashSet());
  /**
   * C<Class>
   */
  private final Collection             pendingMappings = new LinkedList();
  /**
   * Named queries registered but not yet seen by compileNamedQueries, which drains this list.
   */
  private final Collection             pendingNamedQueries = new LinkedList();

  /**
   * Factories cached by their configuration key.
   */
  private final static SoftCache                    instanceCache = new SoftCache(0);

  /**
   * createSubObjectProvider and doGetSupportedOptions are overridable and called here, so subclass
   * overrides run before the subclass's own fields are initialized.
   */
  public PersistenceManagerFactoryImpl() {
    try {
      // JDOImplHelper.getInstance performs a security check; a denied SecurityException is turned
      // into a fatal JDO exception so the factory is never half-built.
      this.implHelper = JDOImplHelper.getInstance();
    } catch (SecurityException ex) {
      throw new JDOFatalException(
                                  "Cannot create PersistenceManagerFactory due to:"
                                      + ex, ex);
    }

    this.configuration = new Configuration();
    this.metaDataRegistry = new MetaDataRegistry();
    this.classResolver = new ClassResolver(getClass().getClassLoader());
    this.lock = new Boolean(true);
    // Sorted by InitAction.order, which fixes the execution order in initialize.
    this.initActions = new TreeSet();
    this.validIdClasses = new HashSet();
    this.metaDataByClass = new HashMap(32);
    this.globalLock = new Lock();
    this.namedQueries = new HashMap();
    this.openManagers = new WeakList(16, false);
    // Synchronized so getMetaData(Object) can read keys without a lock, while metaDataByClass
    // stays a plain HashMap guarded by synchronizing on itself.
    this.metaDataByKey = Collections.synchronizedMap(new HashMap(32));
    this.supportedOptions = Collections.unmodifiableSet(doGetSupportedOptions());

    this.idleManagers = new Stack(8);
    this.subObjectProvider = createSubObjectProvider();
    this.classModifyNotifier = new ClassModifyNotifier();
  }

  /**
   * Hook for subclasses to supply their own provider; it runs during construction, before subclass
   * fields are set.
   */
  protected SubObjectProvider createSubObjectProvider() {
    return new SubObjectProvider();
  }

  protected final SubObjectProvider getSubObjectProvider() {
    return this.subObjectProvider;
  }

  public void setDefaultClassLoader(ClassLoader clsLoader) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.classResolver.initWithLoaderAndClass(clsLoader, null);
      }
    }
  }

  public void addInitClassLoader(ClassLoader clsLoader) {
    // A null loader is ignored silently, while after first use a non-null one makes assertNotUsed
    // throw.
    if (clsLoader == null) {
      return;
    }

    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.classResolver.addClassLoader(clsLoader);
      }
    }
  }

  /**
   * <P>
   * Applies the given configuration to this factory. The actual initialization
   * is deferred to the first call of {@link #getPersistenceManager}.
   * 
   * @param configuration
   *                     the configuration to apply to this factory.
   */
  protected void init(Configuration configuration) {
    // Replaces the default Configuration made in the constructor; getPersistenceManagerFactory
    // calls this right after creating the instance reflectively.
    this.configuration = configuration;
  }

  /**
   * Gets the object used internally as mutex.
   * 
   * @return the lock used.
   */
  protected final Object getLock$() {
    return this.lock;
  }

  private static PersistenceManagerFactoryImpl findCachedFactory(Object key) {
    // Null when no factory is cached under the key.
    return (PersistenceManagerFactoryImpl) instanceCache.get(key);
  }

  public final Configuration getConfiguration() {
    return this.configuration.getReadOnlyConfig();
  }

  public final Collection getRegisteredClasses() {
    Class[] classes;

    // The snapshot is taken under the map's monitor and returned as a fixed-size list unaffected
    // by later registrations.
    synchronized (this.metaDataByClass) {
      classes = new Class[this.metaDataByClass.size()];
      this.metaDataByClass.keySet().toArray(classes);
    }

    return Arrays.asList(classes);
  }

  /**
   * <P>
   * Returns whether this {@code PersistenceManagerFactory} is configurable, that
   * is whether it has not yet been used to obtain a PersistenceManager.
   * 
   * @return whether this {@code PersistenceManagerFactory} is configurable.
   */
  public boolean isConfigurable() {
    synchronized (this.lock) {
      return !this.used;
    }
  }

  public boolean isConfiguring() {
    synchronized (this.lock) {
      return this.configuring;
    }
  }

  protected void cachePMF() {
    // Only when the configuration enables the factory cache; called at first use, so a factory
    // that never handed out a manager is not found by findCachedFactory.
    if (this.configuration.getUsePMFCache()) {
      instanceCache.put(this.configuration.getKey(),
                        this);
    }
  }

  public static PersistenceManagerFactory getPersistenceManagerFactory(
                                                                       Properties props) {
    // check arguments
    if (props == null) {
      throw new JDOUserException(
                                 "Can not create PersistenceManagerFactory with null properties");
    }

    // apply configuration
    Configuration config;

    // Copied so later changes to the caller's Properties don't reach the configuration.
    Properties copy = new Properties();
    copy.putAll(props);
    try {
      config = new Configuration(copy);
      config.init();
    } catch (RuntimeException ex) {
      // Non-JDO runtime failures while parsing or initializing the configuration are wrapped, so
      // callers here get a JDOException.
      if (!(ex instanceof JDOException)) {
        ex = new JDOUserException(
                                  "Invalid configuration", ex);
      }
      throw ex;
    }

    try {
      // fails when the JDO library on the class path is too old
      ObjectNotFoundException.class.toString();
    } catch (Error ex) {
      // Only logged; creation continues.
      logger.severe("This version of JCredo requires JDO v1.0.1, please update your jdo.jar!");
    }

    // get instance (via cache if enabled)
    PersistenceManagerFactoryImpl inst;
    {
      // A factory already used with the same configuration key is returned instead of creating
      // another one.
      inst = findCachedFactory(config.getKey());
      if (inst != null) {
        logger.info("Using PersistenceManagerFactory from cache: " +
                    "[user-" + config.getConnectionUserName() + "]");
        return inst;
      }

      String className = config.getPersistenceManagerFactoryClass();
      // The class named in the configuration is instantiated reflectively and must extend this
      // class, otherwise a fatal internal exception is thrown.
      Object obj = new ClassResolver().createObject(className);

      if (!(obj instanceof PersistenceManagerFactoryImpl)) {
        throw new JDOFatalInternalException(
                                            "Class not subclass of JCredo Persistence Manager Factory! " +
                                            "realClass:" + className);
      }
      inst = (PersistenceManagerFactoryImpl) obj;

      // configure & finish
      inst.init(config);
    }

    return inst;
  }

  public final Lock getGlobalLock() {
    return this.globalLock;
  }

  protected Set doGetSupportedOptions() {
    // Overridable; the constructor wraps the returned set as unmodifiable.
    HashSet result = new HashSet(32);
    result.add("javax.jdo.option.Optimistic");
    result.add("javax.jdo.option.TransientTransactional");
    result.add("javax.jdo.option.NontransactionalRead");
    result.add("javax.jdo.option.NontransactionalWrite");
    result.add("javax.jdo.option.RestoreValues");
    result.add("javax.jdo.option.RetainValues");
    result.add("javax.jdo.option.IgnoreCache");
    result.add("javax.jdo.option.Multithreaded");
    result.add("javax.jdo.query.JDOQL");
    result.add("javax.jdo.option.ApplicationIdentity");
    result.add("javax.jdo.option.DatastoreIdentity");
    result.add("javax.jdo.option.UnconstrainedVariables");

    return result;
  }

  protected final JDOImplHelper getJDOImplHelper() {
    return this.implHelper;
  }

  protected IDSequencer getSequencer() {
    return this.sequencer;
  }

  public ClassMetaData getMetaData(Class c, PersistenceManagerImpl pm) {
    // A manager-specific resolver is used when pm is given, else the default one; null comes back
    // for a null class or when the class's metadata was invalidated.
    return getOrCreateClassMetaData(c, (pm != null) ? pm.createResolver(c)
                                                    : this.classResolver);
  }

  public final ClassMetaData getResolvedMetaData(Class cls) {
    ClassMetaData result;

    synchronized (this.metaDataByClass) {
      // Never resolves: null unless the class is already registered.
      result = lookupCmdCache(cls);
    }

    return result;
  }

  public ClassMetaData getMetaData(Object objId) {
    ClassMetaData result;

    // fast lookup first
    result = (ClassMetaData) this.metaDataByKey.get(objId);
    if (result != null) {
      return result;
    }

    // otherwise resolve one pending class and retry
    boolean found;

    // Each round removes one pending class from the queue and resolves it, then retries the whole
    // lookup; the exception below is thrown only once the queue is empty and the key is still
    // unknown.
    synchronized (this.metaDataByClass) {
      Iterator i = this.pendingClasses.iterator();
      found = i.hasNext();
      if (found) {
        Class c = (Class) i.next();

        i.remove();

        // (re)init & (re)add
        getMetaData(c, null /* no preference */);
      }
    }

    if (found) {
      return getMetaData(objId);
    }

    // complete failure
    throw new JDODataStoreException(
                                    "Unknown external class id " +
                                        "(invalid database integrity)",
                                    objId);
  }

  public ClassMetaData getMetaDataInHierarchy(Object appId,
                                              ClassMetaData supercmd) {
    Object discr;
    ClassMetaData result;
    // The key must be built the way registerClassMetaData stored it: for discriminator type 65536
    // the bare id, otherwise paired with the least derived persistent superclass, e.g. id 7 under
    // root class A becomes Pair(A, 7).
    if (supercmd.getClassDiscriminatorType() == 65536) {
      discr = appId;
    } else {
      discr = new Pair(supercmd.getLeastDerivedPCSuperClazz(), appId);
    }

    result = getMetaData(discr);
    // The class found must share supercmd's hierarchy root, else the stored discriminator points
    // outside that hierarchy.
    if (result.getLeastDerivedPCSuperClazz() != supercmd.getLeastDerivedPCSuperClazz()) {
      throw new JDODataStoreException(
                                      "Class " + supercmd.getName() + " is not in hierarchy of " +
                                          result.getName(),
                                      appId);
    }

    return result;
  }

  public int getResolvedClassesCount() {
    // Without an active resolution the size is read without locking; during one, the monitor makes
    // the read wait until it finishes.
    if (!this.resolving) {
      return this.metaDataByClass.size();
    }

    synchronized (this.metaDataByClass) {
      return this.metaDataByClass.size();
    }
  }

  protected final ClassIDRegister getClassIDRegister() {
    return this.classIdRegister;
  }

  protected void closed(PersistenceManagerImpl pm) {
    // Called when a manager closes; the FactoryData in spareReference tells whether it counts
    // toward the pool, and only pooled managers that were not finalized go back to idleManagers,
    // while pooledCount drops for every pooled one.
    synchronized (this.lock) {
      FactoryData data = getFactoryData(pm);

      // Detaches the old data before the manager can be reused with new FactoryData.
      pm.spareReference = null;
      if (data.fromPool) {
        // try to return it back to pool
        if (!pm.isFinalized()) {
          this.idleManagers.push(pm);
        }

        this.pooledCount--;
      }

      this.openManagers.fastRemove(pm);
      this.openCount--;
    }
  }

  /**
   * Pooling applies only with the default credentials (canUseCache). Example with pool size 2: the
   * first two new managers get fromPool true and pooledCount goes to 1 then 2; a third gets
   * fromPool false and is dropped on close, while closed pooled ones sit in idleManagers and are
   * popped here first.
   */
  protected PersistenceManagerImpl doGetPersistenceManager(String user, String pwd,
                                                           boolean canUseCache) {

    PersistenceManagerImpl result = null;

    FactoryData data;
    // create one wrapper
    data = this.subObjectProvider.createFactoryData();
    data.canUseCache = canUseCache;
    data.user = user;
    data.pass = pwd;

    if (canUseCache) {
      synchronized (this.lock) {
        // pooling
        if (!this.idleManagers.isEmpty()) {
          result = (PersistenceManagerImpl) this.idleManagers.pop();
          data.fromPool = true;
        }
        if (result == null) {
          result = this.subObjectProvider.createPersistenceManagerImpl();
          data.fromPool = this.pooledCount < this.configuration.getPmPoolSize();
        }

        if (data.fromPool) {
          this.pooledCount++;
        }
      }
    }

    // Reached only when canUseCache is false; such managers never enter the pool.
    if (result == null) {
      result = this.subObjectProvider.createPersistenceManagerImpl();
    }

    // init outside lock section
    initPersistenceManager(result, data);

    // Counting and registration come after initialization, so a manager whose initialization
    // throws is never counted as open.
    synchronized (this.lock) {
      // marks it as open
      this.openCount++;

      registerPersistenceManager(result);
    }

    return result;
  }

  /**
   * <P>
   * Creates the metadata for the given class.
   * 
   * @param c
   *                     the class to create the information for.
   * @param resolver
   *                     the class resolver used.
   * @return the just created meta data.
   * @throws Exception
   *                     if error occurs.
   */
  private ClassMetaData createClassMetaData(Class c, ClassResolver resolver)
      throws Exception {

    // call up-calls
    beforeCreateClassMetaData(c);

    // the default resolver learns the class's loader
    if (this.classResolver == resolver) {
      // Only the shared default resolver learns new loaders; a manager-specific resolver stays
      // unchanged.
      resolver.addClassLoader(c.getClassLoader());
    }

    // Receives the live metaDataByClass; the only caller here holds that map's monitor.
    return ClassMetaDataImpl.create(this.metaDataByClass, this, c, resolver);
  }

  /**
   * <P>
   * Hook called before the metadata of a class is created.
   * 
   * @param cls
   *                      the class whose metadata is about to be created.
   */
  protected void beforeCreateClassMetaData(Class cls) {
    // To be extended.
  }

  /**
   * First pass over newly registered classes: primaryMap on each, so every class in the batch has
   * its primary mapping before getOrCreateClassMetaData runs the full map on any of them; classes
   * without metadata are skipped.
   */
  protected void preprocessPendingMappings(Collection pending) {
    for (Iterator i = pending.iterator(); i.hasNext();) {
      Class c = (Class) i.next();

      ClassMetaDataImpl cmd = (ClassMetaDataImpl) lookupCmdCache(c);
      if (cmd == null) {
        // assume failures...
        continue;
      }

      logger.info("Creating ClassMapper for class " + cmd.getName());
      cmd.primaryMap();
      logger.info("Created ClassMapper for class " + cmd.getName());
    }
  }

  /**
   * <P>
   * Look unsynchronized in map.
   */
  protected final ClassMetaData lookupCmdCache(Class c) {
    // Callers in this class hold the metaDataByClass monitor, since HashMap is not thread safe
    // under concurrent writes.
    return (ClassMetaData) this.metaDataByClass.get(c);
  }

  /**
   * Returns existing metadata, or resolves the class plus everything queued meanwhile, all under
   * the metaDataByClass monitor; schema sync for newly mapped classes runs after the monitor is
   * released so datastore work doesn't block metadata lookups.
   */
  private ClassMetaData getOrCreateClassMetaData(Class clazz,
                                                 ClassResolver clsResolver)
      throws JDOFatalUserException {
    ClassMetaData result;

    // ASSERTIONS
    // ___________

    if (clazz == null) {
      // A null class yields null rather than an error.
      return null;
    }

    if (clazz.isInterface()) {
      throw new JDOFatalUserException("Can not get class metadata for interface " +
                                      clazz.getName() + "!");
    }

    if (clsResolver == null) {
      throw new JDOFatalUserException(
                                      "Class resolver is null");
    }

    // CODE
    // ___________

    List syncCandidates = null;
    // Read once before locking so the whole batch follows one setting.
    boolean sync = this.configuration.getSyncSchema();

    synchronized (this.metaDataByClass) {
      result = (ClassMetaData) this.metaDataByClass.get(clazz);
      if (result != null) {
        // was already present
        return result;
      }

      // prevent recursive init attempts
      this.resolving = true;
      // While resolving is set, queueOrResolveClass only queues classes instead of reentering
      // here; the finally below resets it whatever happens.
      try {
        result = createClassMetaData(clazz, clsResolver);

        // ensure referenced are met
        for (Iterator i = this.pendingClasses.iterator(); i.hasNext();) {
          // Classes queued during creation, such as referenced types, are drained here; ones
          // already registered are only removed from the queue.
          Class c = (Class) i.next();

          i.remove();

          if (!this.metaDataByClass.containsKey(c)) {
            // (re)init & (re)add
            createClassMetaData(c, clsResolver);
          }
        }

        {
          // All new CMDs scanned for relations.
          // Now table mappings are resolved.
          preprocessPendingMappings(this.pendingMappings);

          // Now its children must have their mappings initialized
          for (Iterator i = this.pendingMappings.iterator(); i.hasNext();) {
            // Second pass: full mapping in registration order, each class removed from
            // pendingMappings so a later call doesn't map it again.
            Class c = (Class) i.next();
            ClassMetaDataImpl cmd = (ClassMetaDataImpl) this.metaDataByClass.get(c);
            i.remove();
            if (cmd == null) {
              // assume failures...
              continue;
            }

            logger.info("Initializing ClassMapper for class " + cmd.getName());
            cmd.map();
            logger.info("Initialized ClassMapper for class " + cmd.getName());

            if (sync) {
              if (syncCandidates == null) {
                // destination for syncing after the lock is released
                syncCandidates = new ArrayList(this.pendingMappings.size() + 1);
              }
              // Gathered here and synchronized only after leaving the monitor.
              syncCandidates.add(cmd);
            }
          }
        }
      } catch (Throwable ex) {
        // clean up a little
        this.metaDataByClass.remove(clazz);

        // The shared invalidationException instance, compared by identity, means resolve again
        // later rather than fail: clazz and every registered class assignable to it leave the map,
        // every class still iterated is queued in pendingClasses, and null is returned.
        boolean invalidation = ex == ClassMetaDataImpl.invalidationException;
        if (invalidation) {
          // invalidate the class and its subclasses
          this.pendingClasses.add(clazz);

          // partially unregister
          for (Iterator i = this.metaDataByClass.keySet().iterator(); i.hasNext();) {
            Class c = (Class) i.next();
            if (clazz.isAssignableFrom(c)) {
              i.remove();
            }

            if (invalidation) {
              this.pendingClasses.add(c);
            }
          }

          return null;
        } else {
          // send to up
          if (ex instanceof JDOFatalUserException) {
            // Other failures keep a JDOFatalUserException as it is and wrap anything else with the
            // class name.
            throw (JDOFatalUserException) ex;
          }
          throw new JDOFatalUserException("Can not get class metadata for class: "
              + clazz.getName(), ex);
        }
      } finally {
        this.resolving = false;
      }
    }

    if (syncCandidates != null && !syncCandidates.isEmpty()) {
      // A schema failure throws here, after the metadata is already registered and mapped.
      synchronizeSchema(syncCandidates);
    }

    return result;
  }

  /**
   * Moves every registered class with the given name, from any loader, out of metaDataByClass into
   * optimized (name to metadata) and recurses into the types of its declared persistent fields,
   * skipping primitives, interfaces and java.* types.
   */
  private void collectClassMetaDataByName(String fullName, Map optimized) {
    // A name already collected stops the recursion, which also ends cycles between classes that
    // refer to each other.
    if (optimized.containsKey(fullName)) {
      return;
    }

    // Iterates a copy because nested calls remove entries; the prev check below skips classes a
    // nested call already removed.
    for (Iterator i = new LinkedHashMap(this.metaDataByClass).entrySet()
                                                             .iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();

      Class clazz = (Class) entry.getKey();

      if (!fullName.equals(clazz.getName())) {
        // not of same name
        continue;
      }

      ClassMetaData cmd = (ClassMetaData) entry.getValue();
      ClassMetaData prev = (ClassMetaData) this.metaDataByClass.remove(clazz);
      if (prev != null) {
        optimized.put(fullName, cmd);

        FieldMetaData[] fields = cmd.getDeclaredPersistentFields();
        // scan all its fields
        for (int idx = 0; idx < fields.length; idx++) {
          clazz = fields[idx].getClazz();

          if (clazz.isPrimitive() || clazz.isInterface()) {
            continue;
          }

          // skip the JDK classes
          String name = clazz.getName();
          if (name.startsWith("java.")) {
            continue;
          }

          collectClassMetaDataByName(name, optimized);
        }
      }
    }
  }

  /**
   * Adds the defining loader of each collected class; the target set compares loaders by identity.
   */
  private void collectClassLoaders(Map classMetaDataByName,
                                   Set optimized) {
    for (Iterator i = classMetaDataByName.values().iterator(); i.hasNext();) {
      ClassMetaData cmd = (ClassMetaData) i.next();

      optimized.add(cmd.getClazz().getClassLoader());
    }
  }

  protected void unregisterCmdExternal(ClassMetaData cmd) {
    // Undoes the keys registerClassMetaData stored for this metadata.
    this.metaDataByKey.remove(cmd.getClazz());

    // only if registered under its own object id class
    if (cmd.getObjectIdClazz() != IDKey.OBJECT_INSTANCE.getClass() &&
        this.metaDataByKey.get(cmd.getObjectIdClazz()) == cmd) {

      this.metaDataByKey.remove(cmd.getObjectIdClazz());
    }

    // Both key shapes are removed because registerClassMetaData stores one or the other depending
    // on the discriminator type.
    Object externalized = cmd.getClassIdExternalForm();
    if (externalized != null) {
      this.metaDataByKey.remove(externalized);
      Pair externalizedRec = new Pair(cmd.getLeastDerivedPCSuperClazz(),
                                      externalized);
      this.metaDataByKey.remove(externalizedRec);
    }
  }

  /**
   * Removes the metadata of the named class, of the classes it references and
   * of all classes loaded by the same class loaders.
   * 
   * @param className
   *                     the class name to remove metadata for.
   * @return the map of cached items removed, can be used to preload removed
   *         classes.
   */
  protected Map removeCMDInstance(String className) {
    // Step one gathers the named class and the classes it references through persistent fields.
    Map classMetaDataByName = new LinkedHashMap();

    collectClassMetaDataByName(className, classMetaDataByName);
    if (classMetaDataByName.isEmpty()) {
      return classMetaDataByName;
    }

    // Step two gathers their loaders, then every other registered class from one of those loaders,
    // adding its loaders in turn.
    Set classLoaders = new IdentityHashSet();
    collectClassLoaders(classMetaDataByName, classLoaders);

    for (Iterator i = new LinkedHashMap(this.metaDataByClass).entrySet()
                                                             .iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();

      Class clazz = (Class) entry.getKey();

      if (!classLoaders.contains(clazz.getClassLoader())) {
        continue;
      }

      collectClassMetaDataByName(clazz.getName(), classMetaDataByName);
      collectClassLoaders(classMetaDataByName, classLoaders);
    }

    // fully unregister
    for (Iterator i = classMetaDataByName.values().iterator(); i.hasNext();) {
      ClassMetaData metaData = (ClassMetaData) i.next();

      Class clazz = metaData.getClazz();

      // Each collected class leaves the registry, the key index and the L2 cache.
      this.metaDataRegistry.unregisterClass(clazz);

      unregisterCmdExternal(metaData);

      // remove from Cache
      if (this.l2Cache != null) {
        this.l2Cache.evict(CacheKey.getInstance(clazz));
      }
    }

    // unregister class loaders
    for (Iterator i = classLoaders.iterator(); i.hasNext();) {
      ClassLoader cl = (ClassLoader) i.next();
      // The default resolver stops searching the loaders of removed classes.
      this.classResolver.removeClassLoader(cl);
    }

    // remove named queries
    for (Iterator i = this.namedQueries.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry) i.next();

      // Queries declared on removed classes are dropped, and a name left without queries is
      // removed so createNamedQuery reports it unknown.
      Collection coll = (Collection) entry.getValue();
      for (Iterator j = coll.iterator(); j.hasNext();) {
        NamedQuery query = (NamedQuery) j.next();
        if (classMetaDataByName.containsKey(query.metaData.getClazz().getName())) {
          j.remove();
        }
      }

      if (coll.isEmpty()) {
        i.remove();
      }
    }

    return classMetaDataByName;
  }

  /**
   * Resolves the metadata of the class now, or queues it when resolving is
   * in progress or no manager is open after first use.
   * 
   * @param clazz
   *                     the class to resolve.
   */
  void queueOrResolveClass(Class clazz) {
    // Nothing to resolve for null, interface or primitive types.
    if (clazz == null || clazz.isInterface() || clazz.isPrimitive()) {
      return;
    }

    // Calling getMetaData during a resolution would reenter getOrCreateClassMetaData; the class is
    // queued for the running resolution to drain.
    if (this.resolving) {
      this.pendingClasses.add(clazz);
    } else if (this.openCount != 0 || !this.used) {
      getMetaData(clazz, null);
    } else {
      // if used & none open: no use to resolve...
      this.pendingClasses.add(clazz);
    }
  }

  /**
   * <P>
   * Registers the metadata by class and by its lookup keys, queues its mapping
   * and registers its named queries.
   * 
   * @param cmd
   *                     the metadata to register.
   */
  void registerClassMetaData(ClassMetaDataImpl cmd) {
    this.metaDataByClass.put(cmd.getClazz(), cmd);

    Object externalized = cmd.getClassIdExternalForm();
    if (externalized != null) {
      // Same key shape as getMetaDataInHierarchy: the bare id for discriminator type 65536, else
      // paired with the hierarchy root so equal ids in different hierarchies don't collide.
      if (cmd.getClassDiscriminatorType() != 65536) {
        externalized = new Pair(cmd.getLeastDerivedPCSuperClazz(),
                                externalized);
      }

      ClassMetaData old = (ClassMetaData) this.metaDataByKey.put(externalized, cmd);
      // Two different class names on one key means duplicate discriminator values; the same name
      // again, such as a reloaded class, just replaces the entry.
      if (old != null &&
          !cmd.getName().equals(old.getName())) {

        throw new JDOFatalUserException(
                                        "Values of class discriminator columns for classes " +
                                            old.getName() + " and " + cmd.getName() +
                                            " must be different" +
                                            "(specified in metadata).");
      }
    }

    // lookup by class name when the external form is the class name
    if (cmd.getName().equals(externalized)) {
      this.metaDataByKey.put(cmd.getName(), cmd);
    }

    // Identity type 0 is keyed by the class itself, type 1 by its object id class; other values
    // add no key here.
    switch (cmd.getIdentityType()) {
    case 0:
      this.metaDataByKey.put(cmd.getClazz(), cmd);
      break;
    case 1:
      ClassMetaData old = (ClassMetaData) this.metaDataByKey.get(cmd.getObjectIdClazz());
      // there are classes having primary key class of their inherited classes
      // only the most derived class is registered under the primary key class
      boolean put = true;
      // An existing entry whose isAssignableFrom accepts cmd keeps the key.
      if (old != null && old.isAssignableFrom(cmd)) {
        put = false;
      }

      if (put) {
        this.metaDataByKey.put(cmd.getObjectIdClazz(), cmd);
      }
      break;
    }

    // will have mapping done later
    this.pendingMappings.add(cmd.getClazz());

    // The class was just queued for mapping; its named queries join namedQueries and the compile
    // queue.
    registerNamedQueries(cmd.getQueries());

    // Needs l2Cache to exist; initialization creates it at order 300 before metadata is processed
    // at order 10000.
    this.l2Cache.classResolved(cmd);
  }

  private void registerNamedQueries(Set queries) {
    // register
    for (Iterator j = queries.iterator(); j.hasNext();) {
      NamedQuery nq = (NamedQuery) j.next();

      // Queries are grouped by name, so one name can carry queries for several classes; a query
      // equal to one already present is logged and not queued again.
      Collection coll = (Collection) this.namedQueries.get(nq.name);
      if (coll == null) {
        coll = new ArrayList(2);
        this.namedQueries.put(nq.name, coll);
      } else if (coll.contains(nq)) {
        logger.warning("NamedQuery: " + nq.name +
                       " already defined for LeastDerived class:" +
                       nq.metaData.getLeastDerivedPCSuperClazz()
                                  .getName());
        continue;
      }

      coll.add(nq);
      this.pendingNamedQueries.add(nq);
    }
  }

  protected void compileNamedQueries(PersistenceManager pm,
                                     boolean globalDefaultSetting) {
    synchronized (this.lock) {
      // Drains the queue whether or not a query gets compiled, so each is considered once; a
      // query's own flag overrides the global default, e.g. default false with one query flagged
      // true compiles only that query.
      for (Iterator i = this.pendingNamedQueries.iterator(); i.hasNext();) {
        NamedQuery nq = (NamedQuery) i.next();

        i.remove();

        boolean compile = (nq.compile != null) ? nq.compile.booleanValue() : globalDefaultSetting;
        if (!compile) {
          continue;
        }

        nq.compileQuery(pm);

        logger.info("Named query " +
                    " [" + nq.name + "]" +
                    " for class " + nq.metaData.getName() +
                    " compiled sucessfully");
      }
    }
  }

  public Query createNamedQuery(PersistenceManager pm, String name, Class cls) {
    Collection coll = (Collection) this.namedQueries.get(name);
    if (coll == null) {
      throw new NamedQueryException("No Named Query is registered with name: " + name);
    }

    // Without a class the name must be unique; with one, the first query in registration order
    // whose class equals cls or is a superclass of it is used, so a query on Animal serves a Dog
    // argument.
    if (cls == null) {
      if (coll.size() > 1) {
        throw new NamedQueryException("More than one Named Query" +
                                      " with name: " + name + " is registered; specify class");
      }
      NamedQuery nq = (NamedQuery) coll.iterator().next();
      return nq.newQuery(pm);
    }

    for (Iterator i = coll.iterator(); i.hasNext();) {
      NamedQuery nq = (NamedQuery) i.next();
      if (nq.metaData.getClazz().isAssignableFrom(cls)) {
        return nq.newQuery(pm);
      }
    }

    throw new NamedQueryException("No Named Query is registered" +
                                  " with name: " + name + " and class: " + cls.getName());
  }

  protected boolean isIDValid(Object id) {
    if (id == null) {
      return false;
    }

    // IDKey instances are always valid; other id types are checked once per class and only
    // successes are remembered, so a failing class is rechecked on every call.
    if (id instanceof IDKey) {
      return true;
    }

    synchronized (this.lock) {
      if (this.validIdClasses.contains(id.getClass())) {
        return true;
      }

      boolean result = isSafeIdentity(id);

      if (result) {
        this.validIdClasses.add(id.getClass());
      }

      return result;
    }
  }

  private boolean isSafeIdentity(Object id) {
    // The id must be copyable; a copy matching in hashCode, equals and toString shows the class
    // behaves as a value usable as a key.
    Object clone = ObjectCopy.copy(id, false);
    if (clone == null) {
      // not copyable at all
      return false;
    }
    // as object id!
    boolean result = clone.hashCode() == id.hashCode() &&
        clone.equals(id);

    if (result) {
      try {
        if (!clone.toString().equals(id.toString())) {
          return false;
        }

        // A non-Number id that equals an Integer parsed from its own text is rejected; text that
        // doesn't parse throws NumberFormatException, which is caught and leaves the result true.
        if (!(clone instanceof Number)) {
          Object o = new Integer(clone.toString());
          if (clone.equals(o)) {
            return false;
          }
        }
      } catch (Exception ex) {
        // ignore
      }
    }
    return result;
  }

  /**
   * <P>
   * Synchronizes the datastore schema for the given, already resolved, classes.
   * 
   * @param cmds
   *                     the metadata instances that are to be synchronized with
   *                     the datastore.
   */
  protected void synchronizeSchema(List cmds) {
    // Stops at the first class whose hierarchy reports errors; the rest of the list is not
    // synchronized.
    for (Iterator i = cmds.iterator(); i.hasNext();) {
      ClassMetaData cmd = (ClassMetaData) i.next();
      Throwable[] errors = doSynchronizeSchema(cmd);
      if (errors.length > 0) {
        throw new JDODataStoreException(
                                        "Could not synchronize schema for class " + cmd.getName(),
                                        errors,
                                        cmd.getClazz());
      }
    }
  }

  /**
   * <P>
   * Synchronizes the schema of the hierarchy of the given class while holding
   * the lock of the schema tool.
   * 
   * @param cmd
   *                     the metadata instance for which schema must be
   *                     synchronized.
   * 
   * @return the errors that occurred during the synchronization.
   */
  protected Throwable[] doSynchronizeSchema(ClassMetaData cmd) {
    // Serializes schema work on the tool; schemaTool exists only when syncSchema is configured,
    // the same flag getOrCreateClassMetaData checks before calling this.
    synchronized (this.schemaTool) {
      return this.schemaTool.synchronizeHierarchy(cmd.getClazz());
    }
  }

  /**
   * Whether this factory has not been used for creation of PMs; raises if it
   * has.
   * 
   * @return true if not used yet.
   */
  protected final boolean assertNotUsed() {
    // raise throws by default, so the setters' if (assertNotUsed()) only matters for a subclass
    // whose raise returns; then the setting is skipped.
    if (this.used) {
      raise();
    }
    return !this.used;
  }

  protected void raise() {
    throw new JDOFatalUserException("Factory already used");
  }

  protected ClassResolver getDriverResolver() {
    // With an extra drivers class path, a new resolver combines a loader for that path with the
    // default resolver's loader; otherwise the default resolver is reused.
    if (this.driverResolver == null) {
      ClassResolver r = this.classResolver;

      String addDriversClassPath = getConfiguration()
                                                     .getJCredoCore()
                                                     .getExtraDriversClassPath();
      if (addDriversClassPath != null && addDriversClassPath.length() > 0) {
        ClassPathUtil cpUtil = new ClassPathUtil(addDriversClassPath);
        r = new ClassResolver(cpUtil.createClassLoader());
        r.addClassLoader(this.classResolver.asClassLoader());
      }

      this.driverResolver = r;
    }

    return this.driverResolver;
  }

  protected abstract IDSequencer createSequencer() throws SQLException;

  protected abstract Store createStore(PersistenceManagerImpl pm);

  protected FactoryData getFactoryData(PersistenceManagerImpl pm) {
    // Holds the data set by initPersistenceManager until closed clears it.
    return (FactoryData) pm.spareReference;
  }

  public final PersistenceManager getPersistenceManager() {
    // Passes the configured credentials, so these managers can be pooled when both configured
    // values are non-null.
    return getPersistenceManager(this.configuration.getConnectionUserName(),
                                 this.configuration.getConnPwd());
  }

  /**
   * <P>
   * Initializes the pm (by creating its facade).
   * 
   * @param result
   *                     the pm to initialize.
   * @param data
   *                     the data for the pm.
   */
  protected final void initPersistenceManager(PersistenceManagerImpl result,
                                              FactoryData data) {
    // initialization
    PersistenceManagerFacade pmFacade =
        this.subObjectProvider.createFacade(result);

    // Set before createStore and initialize, so both can already reach the FactoryData through
    // getFactoryData.
    result.spareReference = data;
    result.initialize(pmFacade, createStore(result));
  }

  /**
   * Registers the pm with the factory as an open manager.
   * 
   * @param pm
   *                     the PersistenceManager to register.
   */
  protected void registerPersistenceManager(PersistenceManagerImpl pm) {
    // used in close()
    this.openManagers.addRandom(pm);
  }

  protected Pair getDefaultConnectionUserAndPassword() {
    Pair tup = new Pair(this.configuration.getConnectionUserName(),
                        this.configuration.getConnPwd());
    return tup;
  }

  protected Cache createCache() {
    // NoCache when the L2 cache is off; else a CachePlugin's cache, which must implement the
    // internal Cache type, or the default CacheImpl, and only these real caches get addedToPMF.
    if (!this.configuration.getJCredoCore().getUseL2Cache()) {
      return NoCache.instance;
    }

    com.pridevia.jcredo.pub.Cache extCache = null;
    // external 1st
    {
      CachePlugin plugin = (CachePlugin) this.configuration.getPlugins()
                                                           .getPlugin(CachePlugin.KEY);
      if (plugin != null) {
        extCache = plugin.getCache();
      }
    }

    Cache result = null;
    if (extCache != null) {
      if (extCache instanceof Cache) {
        result = (Cache) extCache;
      } else {
        throw new JDOFatalUserException(
                                        "Unsupported external cache of class: " + extCache.getClass());
      }
    }

    if (result == null) {
      result = createDefaultCache();
    }

    result.addedToPMF(this);

    return result;
  }

  protected final Cache getCache() {
    return this.l2Cache;
  }

  protected Cache createDefaultCache() {
    CacheImpl c = new CacheImpl();
    {
      c.setKeepRecent2(this.configuration.getMaxStrongReferencesInCache());
      c.setMaxWaitInUpdate(this.configuration
                                             .getJCredoCore()
                                             .getMaxWaitL2Cache());
    }
    return c;
  }

  protected abstract DBSchemaTool createSyncTool() throws Exception;

  protected abstract ClassIDRegister createClassIDRegister() throws Exception;

  protected abstract void setupConnectionFactory() throws Exception;

  /**
   * Filled by registerInitActions and emptied after initialize runs them.
   */
  private final Collection initActions;

  protected void addInitAction(InitAction action) {
    // TreeSet.add returns false when compareTo gives 0, so two actions with the same order number
    // are rejected instead of one being silently dropped.
    if (!this.initActions.add(action)) {
      throw new JDOFatalInternalException(
                                          "Attempt to add an InitAction with duplicate order: " +
                                              action.order);
    }
  }

  protected void registerInitActions() {
    // Starts from an empty set each time initialize runs.
    this.initActions.clear();

    // first, the connection factory
    addInitAction(new InitAction(10) {
      private final PersistenceManagerFactoryImpl factory = PersistenceManagerFactoryImpl.this;

      protected void execute() throws Exception {
        // prep
        Object connFactory = factory.getConnectionFactory();
        // An externally set connection factory is kept; only without one does the subclass create
        // it.
        if (connFactory == null) {
          info("Creating ConnectionFactory...");
          factory.setupConnectionFactory();
        } else {
          info("Using external ConnectionFactory: " + connFactory);
        }
      }
    });
    // more init
    addInitAction(new InitAction(100) {
      private final PersistenceManagerFactoryImpl factory = PersistenceManagerFactoryImpl.this;

      protected void execute() throws Exception {
        // Each action skips work already done, so objects set before initialization are kept.
        if (factory.classIdRegister == null) {
          info("Creating ClassIDRegister...");
          factory.classIdRegister = factory.createClassIDRegister();
        }
      }
    });
    // more init
    addInitAction(new InitAction(200) {
      private final PersistenceManagerFactoryImpl factory = PersistenceManagerFactoryImpl.this;

      protected void execute() throws Exception {
        if (factory.sequencer == null) {
          info("Creating datastore id sequencer...");
          factory.sequencer = factory.createSequencer();
        }
      }
    });
    // more init
    addInitAction(new InitAction(300) {
      private final PersistenceManagerFactoryImpl factory = PersistenceManagerFactoryImpl.this;

      protected void execute() throws Exception {
        if (factory.l2Cache == null) {
          info("Creating cache...");
          factory.l2Cache = factory.createCache();
        }
      }
    });
    // more init
    addInitAction(new InitAction(400) {
      private final PersistenceManagerFactoryImpl factory = PersistenceManagerFactoryImpl.this;

      protected void execute() throws Exception {
        // Created only when schema sync is on, matching the check in getOrCreateClassMetaData.
        if (factory.configuration.getSyncSchema()) {
          if (factory.schemaTool == null) {
            info("Creating data store synchronization tool...");
            factory.schemaTool = factory.createSyncTool();
          }
        }
      }
    });
    // more init
    addInitAction(new InitAction(1000) {
      private final PersistenceManagerFactoryImpl factory = PersistenceManagerFactoryImpl.this;

      protected void execute() throws Exception {
        if (factory.configuration.getLoadKnownClassesOnStart()) {
          info("Resolving all known classes...");
          // ensure all known class names are resolvable
          Collection validClassNames = factory.classIdRegister
                                              .getRegisteredClassNames();
          for (Iterator i = validClassNames.iterator(); i.hasNext();) {
            String clsName = (String) i.next();
            // may THROW!
            Class c = factory.classResolver.forName(clsName);
            info("  for class name:" + " [" + clsName + "] ==>" +
                 c);
          }
        }
      }
    });
    // more init
    addInitAction(new InitAction(9999) {
      private final PersistenceManagerFactoryImpl factory = PersistenceManagerFactoryImpl.this;

      protected void execute() throws Exception {
        info("Initializing plugins...");
        // Runs after createCache at order 300 has already asked the CachePlugin for its cache.
        factory.configuration.getPlugins().init(factory);
      }
    });
    // always last
    addInitAction(new InitAction(10000) {
      private final PersistenceManagerFactoryImpl factory = PersistenceManagerFactoryImpl.this;

      protected void execute() throws Exception {
        info("Processing pending meta data...");
        // the classes already registered with the resolver
        Collection classes = factory.classResolver.getRegisteredClasses(factory);
        for (Iterator i = classes.iterator(); i.hasNext();) {
          Class c = (Class) i.next();

          factory.addInitClassLoader(c.getClassLoader());
          factory.getMetaData(c, null);
        }

        if (factory.lifecycle == null) {
          factory.lifecycle = new WeakRegisterClassListener(factory);
          factory.lifecycle.register();
        }
      }
    });
  }

  // order is critical
  private void initialize() {
    try {
      // Runs every action in ascending order; SQL errors go through SQLExcp.fatal, other non-JDO
      // exceptions are wrapped, and the set is cleared in every case so the anonymous actions are
      // not retained.
      registerInitActions();
      for (Iterator i = this.initActions.iterator(); i.hasNext();) {
        ((InitAction) i.next()).execute();
      }

      logger.info("___before first PM done___");
    } catch (SQLException ex) {
      SQLExcp.fatal(ex);
    } catch (Exception ex) {
      if (ex instanceof JDOException) {
        throw (JDOException) ex;
      } else {
        throw new JDOUserException("Cannot init PersistenceManagerFactory", ex);
      }
    } finally {
      this.initActions.clear();
    }
  }

  protected abstract void checkVals();

  private void compileNamedQueriesOnce(PersistenceManagerImpl tmpPM) {
    // Called on first use only; the first manager serves as the compilation context.
    if (!this.pendingNamedQueries.isEmpty()) {
      logger.info("Compiling named queries...");
      // respect settings for namedQueries, first...
      compileNamedQueries(tmpPM,
                          this.configuration.getJCredoCore()
                                            .getCompileNamedQueries());
    }
    logger.info("___after first PM done___");
  }

  private Pair applyConnectionUser(String userName, String password) {
    // When no user is configured, the caller's credentials go into the configuration during
    // initialization so init actions can connect; the previous pair is returned for
    // restoreConnectionUser, or null when nothing changed.
    if (this.configuration.getConnectionUserName() == null && userName != null) {
      Pair res = new Pair(this.configuration.getConnectionUserName(),
                          this.configuration.getConnPwd());

      // apply here, to enable MD data resolving
      this.configuration.setConnectionUserName(userName);
      this.configuration.setConnectionPassword(password);

      return res;
    }

    return null;
  }

  private void restoreConnectionUser(Pair user) {
    // Null means applyConnectionUser changed nothing.
    if (user == null) {
      return;
    }
    this.configuration.setConnectionUserName((String) user.first);
    this.configuration.setConnectionPassword((String) user.second);
  }

  /**
   * The first call initializes the factory under lock, marks it used and caches it; every call
   * then gets a manager outside the lock, and named queries are compiled once on the manager of
   * the first call.
   */
  public final PersistenceManager getPersistenceManager(String userName,
                                                        String password) {
    boolean firstUse;
    synchronized (this.lock) {
      checkClosed();

      firstUse = !this.used;

      if (firstUse) {
        // Subclass validation runs before any init action.
        checkVals();
        Pair user = applyConnectionUser(userName, password);

        // initializes all PM/User dependent stuff
        try {
          this.configuring = true;
          try {
            initialize();
          } finally {
            this.configuring = false;
          }

          // Set only after initialize succeeds; a failed initialize leaves the factory
          // configurable and the next call tries again.
          this.used = true;
        } finally {
          // Restored even on failure, so temporary credentials don't stay in the configuration.
          restoreConnectionUser(user);
        }

        // when needed
        cachePMF();

        getConfiguration();
      }
    }

    {
      // Pooling requires the caller's credentials to match the configured ones; String.valueOf
      // turns a null argument into "null", and a null configured value never matches.
      boolean canUseCache = String.valueOf(userName)
                                   .equals(this.configuration
                                                             .getConnectionUserName()) &&
          String.valueOf(password)
                .equals(this.configuration
                                          .getConnPwd());
      PersistenceManagerImpl pm = doGetPersistenceManager(userName, password,
                                                          canUseCache);

      if (firstUse) {
        synchronized (this.lock) {
          compileNamedQueriesOnce(pm);
        }
      }

      // Callers receive the facade, not the implementation.
      return pm.getFacade();
    }
  }

  public void setConnectionUserName(String userName) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.configuration.setConnectionUserName(userName);
      }
    }
  }

  public String getConnectionUserName() {
    synchronized (this.lock) {
      return this.configuration.getConnectionUserName();
    }
  }

  public void setConnectionPassword(String password) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.configuration.setConnectionPassword(password);
      }
    }
  }

  protected final String getConnectionPassword() {
    synchronized (this.lock) {
      return this.configuration.getConnPwd();
    }
  }

  public void setConnectionURL(String url) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.configuration.setConnectionURL(url);
      }
    }
  }

  public String getConnectionURL() {
    synchronized (this.lock) {
      return this.configuration.getConnectionURL();
    }
  }

  public void setConnectionDriverName(String driverName) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.configuration.setConnectionDriverName(driverName);
      }
    }
  }

  public String getConnectionDriverName() {
    synchronized (this.lock) {
      return this.configuration.getConnectionDriverName();
    }
  }

  public void setConnectionFactoryName(String JNDIName) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.configuration.setConnectionFactoryName(JNDIName);
      }
    }
  }

  public String getConnectionFactoryName() {
    synchronized (this.lock) {
      return this.configuration.getConnectionFactoryName();
    }
  }

  public abstract void setConnectionFactory(Object connectionFactory);

  public abstract Object getConnectionFactory();

  public void setConnectionFactory2Name(String JNDIName) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.configuration.setConnectionFactory2Name(JNDIName);
      }
    }
  }

  public String getConnectionFactory2Name() {
    synchronized (this.lock) {
      return this.configuration.getConnectionFactory2Name();
    }
  }

  public void setConnectionFactory2(Object connectionFactory2) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.connectionFactory2 = connectionFactory2;
      }
    }
  }

  public Object getConnectionFactory2() {
    synchronized (this.lock) {
      return this.connectionFactory2;
    }
  }

  public void setMultithreaded(boolean flag) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.configuration.setMultithreaded(flag);
      }
    }
  }

  public boolean getMultithreaded() {
    synchronized (this.lock) {
      return this.configuration.getMultithreaded();
    }
  }

  public void setOptimistic(boolean flag) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.configuration.setOptimistic(flag);
      }
    }
  }

  public boolean getOptimistic() {
    synchronized (this.lock) {
      return this.configuration.getOptimistic();
    }
  }

  public void setRetainValues(boolean flag) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.configuration.setRetainValues(flag);
      }
    }
  }

  public boolean getRetainValues() {
    synchronized (this.lock) {
      return this.configuration.getRetainValues();
    }
  }

  public void setRestoreValues(boolean flag) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.configuration.setRestoreValues(flag);
      }
    }
  }

  public boolean getRestoreValues() {
    synchronized (this.lock) {
      return this.configuration.getRestoreValues();
    }
  }

  public void setNontransactionalRead(boolean flag) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.configuration.setNontransactionalRead(flag);
      }
    }
  }

  public boolean getNontransactionalRead() {
    synchronized (this.lock) {
      return this.configuration.getNontransactionalRead();
    }
  }

  public void setNontransactionalWrite(boolean flag) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.configuration.setNontransactionalWrite(flag);
      }
    }
  }

  public boolean getNontransactionalWrite() {
    synchronized (this.lock) {
      return this.configuration.getNontransactionalWrite();
    }
  }

  public void setIgnoreCache(boolean flag) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.configuration.setIgnoreCache(flag);
      }
    }
  }

  public boolean getIgnoreCache() {
    synchronized (this.lock) {
      return this.configuration.getIgnoreCache();
    }
  }

  public void setMaxPool(int maxPool) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.configuration.setMaxPool(maxPool);
      }
    }
  }

  public int getMaxPool() {
    synchronized (this.lock) {
      return this.configuration.getMaxPool();
    }
  }

  public void setMinPool(int minPool) {
    synchronized (this.lock) {
      if (assertNotUsed()) {
        this.configuration.setMinPool(minPool);
      }
    }
  }

  public int getMinPool() {
    synchronized (this.lock) {
      return this.configuration.getMinPool();
    }
  }

  public void setMsWait(int msWait) {
    synchronized (this.lock) {
      assertNotUsed();

      this.configuration.setMsWait(msWait);
    }
  }

  public int getMsWait() {
    synchronized (this.lock) {
      return this.configuration.getMsWait();
    }
  }

  public Properties getProperties() {
    // A new Properties object on each call, so callers may change it freely.
    Properties result = new Properties();
    result.put("VendorName", "ExampleVendor");
    result.put("VersionNumber", "1.3.3");
    result.put("VersionName", "tulip");
    result.put("VersionOrigin", "Bulgaria/Sofia");
    result.put("VersionBuiltDate", "2004/06/23");
    return result;
  }

  public Collection supportedOptions() {
    return this.supportedOptions;
  }

  public String toString() {
    if (this.configuration == null) {
      return super.toString();
    }

    // Name plus identity hash tells apart distinct factories that share one name.
    StringBuffer sb = new StringBuffer(this.configuration.getPMFName());
    sb.append(" @hash:").append(
                                Integer.toHexString(System
                                                          .identityHashCode(this)));

    return sb.toString();
  }

  protected void onClose() {
  }

  protected boolean canClose() {
    // Checks the JDO close permission when a security manager is present, then closes every open
    // manager through its facade; TransactionViolatedExceptions are collected and rethrown
    // together, so close stops before releasing anything, and NullPointerExceptions from
    // half-cleared managers are ignored.
    SecurityManager sm = System.getSecurityManager();
    if (sm != null) {
      sm.checkPermission(JDOPermission.CLOSE_PERSISTENCE_MANAGER_FACTORY);
    }

    Collection exceptions = Collections.EMPTY_LIST;

    for (Iterator i = this.openManagers.safeIterator(); i.hasNext();) {
      PersistenceManagerImpl pm = (PersistenceManagerImpl) i.next();
      try {
        // close through the facade
        pm.getFacade().close();
      } catch (TransactionViolatedException ex) {
        if (exceptions.isEmpty()) {
          exceptions = new ArrayList();
        }
        exceptions.add(ex);
      } catch (NullPointerException ex) {
        // ignore, we're clearing up
      }
    }

    if (!exceptions.isEmpty()) {
      Throwable[] nested = new Throwable[exceptions.size()];
      exceptions.toArray(nested);
      throw new TransactionViolatedException(nested);
    }

    return true;
  }

  protected void finalize() throws Throwable {
    // A factory collected while still open is closed with finalized true, which skips canClose and
    // so does not close its managers through their facades.
    if (isClosed()) {
      return;
    }

    logger.info("PersistenceManagerFactory finalized w/o being closed: " + this);
    close(true);
  }

  public void close() {
    close(false);
  }

  protected void close(boolean finalized) {
    synchronized (this.lock) {
      if (this.closedError != null) {
        return;
      }

      // A never-used factory initialized nothing, so only createClosedException runs.
      if (isConfigurable()) {
        createClosedException();
        return;
      }

      // asserts explicit close
      if (!finalized && !canClose()) {
        return;
      }

      // Removed from the factory cache first, so getPersistenceManagerFactory can't hand out a
      // closing factory.
      releaseCacheInstance();

      logger.info("Closing PersistenceManagerFactory: " + this);
      super.close();

      // The null checks cover parts that were never created.
      if (this.lifecycle != null) {
        this.lifecycle.unregister();
      }

      if (this.classIdRegister != null) {
        this.classIdRegister.close();
      }

      if (this.l2Cache != null) {
        this.l2Cache.close();
      }

      onClose();
    }
  }

  protected void releaseCacheInstance() {
    instanceCache.put(this.configuration.getKey(),
                      null /* force clear soft reference */);
  }

  public void printCacheStats() {
    if (this.l2Cache == null) {
      logger.warning("Printing statistics impossible " +
                     " - Level 2 cache not yet created.");
      return;
    }

    logger.info(this.l2Cache.getStatsInfo().toString());
  }

  public com.pridevia.jcredo.pub.Cache getL2Cache(
                                                 PersistenceManager pm) {
    // The manager must come from this factory and be open; a real cache is wrapped in a new
    // CacheFacade on each call, while NoCache is returned as it is.
    if (pm.getPersistenceManagerFactory() != this) {
      throw new JDOUserException(
                                 "The PersistenceManager is not created by this factory.", pm);
    }

    if (pm.isClosed()) {
      throw new JDOUserException(
                                 "The PersistenceManager is already closed.");
    }

    if (this.l2Cache == null) {
      throw new JDOUserException(
                                 "Level 2 cache not yet created.");
    }

    if (this.l2Cache != NoCache.instance) {
      return new CacheFacade(this.l2Cache);
    }

    return this.l2Cache;
  }

  protected ClassModifyNotifier getClassModifyNotifier() {
    return this.classModifyNotifier;
  }

  public void commitFinishing(Object instigator, Object trans, Map data) {
    // The transaction passed in must be this factory's L2 cache; the distinct classes of
    // OriginData values, in iteration order, go to classModifyNotifier with a null source.
    if (trans != this.l2Cache) {
      throw new JDOFatalInternalException();
    }

    Set changed = new LinkedHashSet();
    for (Iterator i = data.values().iterator(); i.hasNext();) {
      Object item = i.next();
      if (item instanceof OriginData) {
        changed.add(((OriginData) item).getClazz());
      }
    }

    if (changed != null) {
      this.classModifyNotifier.notifyClassModified(null, changed);
    }
  }

  /**
   * Steps of initialize, sorted and deduplicated only by order.
   */
  public abstract class InitAction implements Comparable {
    final int order;

    protected InitAction(int order) {
      this.order = order;
    }

    protected void execute() throws Exception {
    }

    protected void info(String msg) {
      logger.info(msg);
    }

    public final int compareTo(Object o) {
      int oOrder = ((InitAction) o).order;

      // Explicit comparison avoids the overflow a subtraction would hit, e.g. Integer.MIN_VALUE
      // against 1.
      return (this.order == oOrder) ? 0 : ((this.order < oOrder) ? -1 : 1);
    }
  }

  /**
   * Per-manager data kept in spareReference: whether it counts toward the pool, whether it could
   * be pooled, and the credentials it was created with.
   */
  public static class FactoryData implements Serializable {
    private boolean fromPool;
    private boolean canUseCache;
    protected String        user;
    protected String        pass;

    protected FactoryData() {
    }

    /**
     * <P>
     * Check if the current PM is taken from the pool.
     * 
     * @return whether it is or not.
     */
    public final boolean isFromPool() {
      return this.fromPool;
    }

    /**
     * <P>
     * Whether the given PM may be pooled.
     * 
     * @return true if it is poolable.
     */
    public final boolean canUseCache() {
      return this.canUseCache;
    }

    /**
     * Returns the user of the Persistence manager.
     */
    public final String getUser() {
      return this.user;
    }

    /**
     * Returns the password of the Persistence manager.
     */
    public final String getPassword() {
      return this.pass;
    }
  }

  /**
   * Override points for helper objects; created managers and facades are pooled and reinitialized,
   * so each call must yield a new instance.
   */
  public class SubObjectProvider {
    private final PersistenceManagerFactoryImpl factory;

    protected SubObjectProvider() {
      this.factory = PersistenceManagerFactoryImpl.this;
    }

    protected FactoryData createFactoryData() {
      return new FactoryData();
    }

    /**
     * <P>
     * Creates a new class metadata instance.
     */
    protected ClassMetaDataImpl createClassMetadaData(Object className,
                                                              Class type) {
      return new ClassMetaDataImpl(className, type);
    }

    /**
     * Conceptually this must return a <b>new</b> instance upon each call.
     * 
     * @return a new instance for work, and caching as well.
     */
    protected PersistenceManagerImpl createPersistenceManagerImpl() {
      return new PersistenceManagerImpl(this.factory);
    }

    /**
     * Conceptually this must return a <b>new</b> instance upon each call.
     * 
     * @return a new instance for work and caching(if needed).
     */
    protected PersistenceManagerFacade createFacade(PersistenceManagerImpl pm) {
      return new PersistenceManagerFacade(pm);
    }
  }

  protected static final Logger         logger;

  static {
    logger = JcredoLogManager.getLogger(PersistenceManagerFactoryImpl.class);
  }
}
