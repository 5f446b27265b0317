package com.pridevia.jcredo.core;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.pub.Cache;

import java.util.Collection;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

/**
 * JDO factory with Jcredo metadata, configuration, named-query and cache access.
 */
public interface JcredoPersistenceManagerFactory
                 extends PersistenceManagerFactory, CloseSupport {

  /**
   * Option name checked when the factory runs in a managed environment.
   */
  String MANAGED_ENVIRONMENT_OPTION = "com.pridevia.jcredo.ManagedFactory";

  public void addInitClassLoader(ClassLoader classloader);

  /**
   * Set the default classloader to be used in class loading operation when using
   * <code>Class.forName</code> is not a appropriate alternative.
   */
  public void setDefaultClassLoader(ClassLoader classloader);

  public ClassMetaData getMetaData(Class clas, PersistenceManagerImpl pm);
  public ClassMetaData getMetaData(Object pc);
  public ClassMetaData getResolvedMetaData(Class clas);
  public ClassMetaData getMetaDataInHierarchy(Object pc, ClassMetaData cmd);

  public Configuration getConfiguration();

  public boolean isConfigurable();
  public boolean isConfiguring();

  /**
   * Get a query by name.
   */
  Query createNamedQuery(PersistenceManager pm, String name, Class candidateClass);

  /**
   * Get the L2 cache version for this persistence manager.
   */
  public Cache getL2Cache(PersistenceManager pm);

  /**
   * Get the registered user classes, e.g. user defined persistence capable classes.
   */
  public Collection getRegisteredClasses();

}
