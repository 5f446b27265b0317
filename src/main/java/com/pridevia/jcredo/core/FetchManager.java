/*
 * Contract for a persistence manager's set of active fetch groups, plus its query-cache,
 * auto-flush and eager-fetch settings. cloneInstance copies it for a new owner.
 */
package com.pridevia.jcredo.core;

import com.pridevia.jcredo.util.CloneX;
import com.pridevia.util.IntegerProvider;

import java.util.Set;

import javax.jdo.JDOUserException;

public abstract interface FetchManager extends CloneX
{
  public static final int EAGER_FETCH_MODE_DISABLED = 0;
  public static final int EAGER_FETCH_MODE_REFERENCE_ONLY = 1;
  public static final int EAGER_FETCH_MODE_COLLECTION = 2;
  /**
   * These alias the two constants above: O2O equals REFERENCE_ONLY at 1 and MULTI equals
   * COLLECTION at 2, so the valid range stays 0 to 2.
   */
  public static final int EAGER_FETCH_MODE_O2O = 1;
  public static final int EAGER_FETCH_MODE_MULTI = 2;

  public abstract FetchManager cloneInstance(FetchManagerOwner paramFetchManagerOwner);

  public abstract void addFetchGroup(Class paramClass, String paramString);

  public abstract void removeFetchGroup(Class paramClass, String paramString);

  public abstract void addFetchGroup(String paramString);

  public abstract void removeFetchGroup(String paramString);

  public abstract boolean containsFetchGroup(String paramString);

  public abstract boolean containsFetchGroup(Class paramClass, String paramString);

  public abstract boolean containsFetchGroup(FieldMetaData paramFieldMetaData);

  public abstract void clearFetchGroups();

  public abstract Set getFetchGroups();

  public abstract void setQueryCacheEnabled(boolean paramBoolean);

  public abstract boolean isQueryCacheEnabled();

  public abstract void setAutoFlushForQueriesEnabled(boolean paramBoolean);

  public abstract boolean isAutoFlushForQueriesEnabled();

  public abstract void setEagerFetchMode(int paramInt);

  public abstract int getEagerFetchMode();

  public static abstract interface FetchGroupDescriptor
  {
    public abstract String getName();

    public abstract Class getClazz();

    public abstract String getQualifiedName();
  }

  /**
   * Holder of a fetch manager; cloneInstance takes one so that the copy knows its holder.
   */
  public static abstract interface FetchManagerOwner
  {
    public abstract FetchManager getFetchManager();
  }

  public static class EagerFetchModeChecker
  {
    public static void assertEagerModeOk(int mode)
    {
      // Accepts only 0, 1 or 2; values such as -1 or 3 raise JDOUserException carrying the
      // rejected mode.
      if ((mode < 0) || (mode > 2))
        throw new JDOUserException("Illegal fecth mode", IntegerProvider.get(mode));
    }
  }
}
