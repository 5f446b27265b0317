/*
 * Keeps a persistence manager's active fetch groups in insertion order, along with its query
 * options. Groups are looked up in class metadata either by class and name or by a qualified
 * class.group string. Every mutating or membership call checks closed state and runs between
 * pm.enter and pm.leave, with leave in a finally block so it still runs when a lookup throws.
 * cloneInstance hands out a copy with its own group set tied to a new owner.
 */
package com.pridevia.jcredo.core;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.config.PerformanceOptions;
import com.pridevia.jcredo.util.OwnedCloseSupport;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.jdo.JDOUserException;

public class FetchManagerImpl extends OwnedCloseSupport
  implements FetchManager, CloseSupport
{
  protected final PersistenceManagerImpl pm;
  private FetchManager.FetchManagerOwner owner;
  /**
   * A LinkedHashSet by default, so adding a group twice keeps one entry in its first position.
   */
  protected Set fetchGroups;
  protected ClassResolver classResolver;
  private boolean queryCacheEnabled;
  private boolean autoFlushForQueries;
  private int eagerFetchMode;

  protected FetchManagerImpl(PersistenceManagerImpl pm)
  {
    this.pm = pm;
    this.owner = pm;
    this.fetchGroups = createFetchGroupSet();
    init(((JcredoPersistenceManagerFactory)pm.getPersistenceManagerFactory()).getConfiguration());
  }

  protected void init(Configuration config) {
    // The query cache starts enabled whatever the configuration says; only auto-flush and eager
    // mode come from the performance options.
    this.queryCacheEnabled = true;

    PerformanceOptions po = config.getPerformanceOptions();
    this.autoFlushForQueries = po.isAutoFlushForQueriesEnabled();
    this.eagerFetchMode = po.getEagerFetchMode();
  }

  protected FetchGroup getFetchGroup(Class clz, String fcName)
  {
    // Missing class metadata and an unknown group name both raise JDOUserException naming the
    // class.
    ClassMetaData cmd = this.pm.getMetaData(clz);
    if (cmd == null) {
      throw new JDOUserException(new StringBuilder().append("Can not find metadata for class: ").append(clz.getName()).toString(), clz);
    }

    FetchGroup fetchGroup = cmd.getFetchGroup(fcName);

    if (fetchGroup == null) {
      throw new JDOUserException(new StringBuilder().append("Can not find fetch group with name [").append(fcName).append("] in class: ").append(clz.getName()).toString(), clz);
    }

    return fetchGroup;
  }

  protected FetchGroup getFetchGroup(String qualifiedName)
  {
    // Character 46 is '.', so the split is at the last dot: 'a.b.Order.detail' gives class
    // 'a.b.Order' and group 'detail'. A name with no dot is rejected.
    int i = qualifiedName.lastIndexOf(46);
    if (i < 0) {
      throw new JDOUserException("Invalid pattern for fetch group", qualifiedName);
    }

    String className = qualifiedName.substring(0, i);
    String groupName = qualifiedName.substring(i + 1, qualifiedName.length());

    // The resolver is created on first use and reused afterwards.
    if (this.classResolver == null) {
      this.classResolver = createClassResolver();
    }

    Class cls = this.classResolver.forName(className);
    if (cls == null) {
      throw new JDOUserException("Class not found", className);
    }

    return getFetchGroup(cls, groupName);
  }

  protected ClassResolver createClassResolver()
  {
    return this.pm.createFullResolver();
  }

  public void close()
  {
    if (isClosedSelf()) {
      return;
    }

    // Refuses to close the fetch manager the persistence manager currently returns, so the active
    // one stays open.
    if (this.pm.getFetchManager() == this) {
      throw new IllegalStateException();
    }

    super.close();
  }

  protected CloseSupport getCloseSupportOwner()
  {
    // A copy whose owner is not CloseSupport falls back to the persistence manager as its close
    // owner.
    return this.owner instanceof CloseSupport ? (CloseSupport)this.owner : this.pm;
  }

  protected final void enter()
  {
    // The closed check runs before pm.enter, so a closed manager throws without entering.
    checkClosed();

    this.pm.enter();
  }

  protected final void leave() {
    this.pm.leave();
  }

  public void addFetchGroup(Class cls, String fetchGroup)
  {
    enter();
    try
    {
      this.fetchGroups.add(getFetchGroup(cls, fetchGroup));
    }
    finally
    {
      leave();
    }
  }

  public void removeFetchGroup(Class cls, String fetchGroup)
  {
    enter();
    try
    {
      this.fetchGroups.remove(getFetchGroup(cls, fetchGroup));
    }
    finally
    {
      leave();
    }
  }

  public void addFetchGroup(String qualifiedName)
  {
    enter();
    try
    {
      this.fetchGroups.add(getFetchGroup(qualifiedName));
    }
    finally
    {
      leave();
    }
  }

  public void removeFetchGroup(String qualifiedName)
  {
    enter();
    try
    {
      this.fetchGroups.remove(getFetchGroup(qualifiedName));
    }
    finally
    {
      leave();
    }
  }

  public boolean containsFetchGroup(String qualifiedName)
  {
    enter();
    try
    {
      FetchGroup fg = getFetchGroup(qualifiedName);
      boolean localFinal = this.fetchGroups.contains(fg);

      return localFinal;
    } finally { leave(); }
  }

  public boolean containsFetchGroup(Class cls, String fetchGroupName)
  {
    enter();
    try
    {
      FetchGroup fg = getFetchGroup(cls, fetchGroupName);
      boolean localFinal = this.fetchGroups.contains(fg);

      return localFinal;
    } finally { leave(); }
  }

  public boolean containsFetchGroup(FieldMetaData fmd)
  {
    // A field with no group answers false without entering the manager or checking closed state.
    FetchGroup fc = fmd.getFetchGroup();
    if (fc == null) {
      return false;
    }

    enter();
    try
    {
      boolean localFinal = this.fetchGroups.contains(fc);

      return localFinal;
    } finally { leave(); }
  }

  public void clearFetchGroups()
  {
    enter();
    try
    {
      this.fetchGroups.clear();
    } finally {
      leave();
    }
  }

  public Set getFetchGroups() {
    // A read-only live view: later add and remove calls show through it. Unlike the other
    // accessors, it neither enters nor checks closed state.
    return Collections.unmodifiableSet(this.fetchGroups);
  }

  public void setQueryCacheEnabled(boolean queryCacheEnabled)
  {
    enter();
    try {
      this.queryCacheEnabled = queryCacheEnabled;
    }
    finally {
      leave();
    }
  }

  public boolean isQueryCacheEnabled() {
    enter();
    try {
      boolean bool = this.queryCacheEnabled;
      return bool;
    } finally {
      leave();
    }
  }

  public void setAutoFlushForQueriesEnabled(boolean autoFlush)
  {
    enter();
    try {
      this.autoFlushForQueries = autoFlush;
    }
    finally {
      leave();
    }
  }

  public boolean isAutoFlushForQueriesEnabled() {
    enter();
    try {
      boolean bool = this.autoFlushForQueries;
      return bool;
    } finally {
      leave();
    }
  }

  protected Set createFetchGroupSet()
  {
    return new LinkedHashSet();
  }

  public Object clone()
  {
    try {
      FetchManagerImpl result = (FetchManagerImpl)super.clone();
      // The group set is replaced with a fresh copy so clone and source can change groups
      // independently; the FetchGroup objects themselves are shared.
      result.fetchGroups = createFetchGroupSet();
      result.fetchGroups.addAll(this.fetchGroups);
      return result;
    } catch (CloneNotSupportedException e) {
    }
    // Reached only if the superclass refuses to clone.
    return null;
  }

  public final FetchManager cloneInstance(FetchManager.FetchManagerOwner owner)
  {
    enter();
    try
    {
      checkClosed();
      FetchManagerImpl result = (FetchManagerImpl)clone();
      // The copy keeps its settings and pm but answers to the new owner, which also determines its
      // close owner.
      result.owner = owner;
      return result;
    } finally { leave(); }
  }

  /**
   * Reads the same field as isAutoFlushForQueriesEnabled, but without entering or checking closed
   * state.
   */
  public boolean isAutoflush() {
    return this.autoFlushForQueries;
  }

  public void setAutoflush(boolean flush) {
    this.autoFlushForQueries = flush;
  }

  public int getEagerFetchMode() {
    return this.eagerFetchMode;
  }

  public void setEagerFetchMode(int mode) {
    // Validation runs first, so an out-of-range mode leaves the current mode unchanged.
    FetchManager.EagerFetchModeChecker.assertEagerModeOk(mode);
    this.eagerFetchMode = mode;
  }
}
