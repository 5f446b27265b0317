/*
 * Holds per-query options: a fetch count, the force-mem and no-query-cache flags, whether
 * parameters are used, and a set of field names to restrict to. The setters are public and the
 * getters protected, so the values are read back by the subclass that getInstance returns. Options
 * never set stay at zero, false or null; useParams is a Boolean, so null shows that it was never
 * set.
 */
package com.pridevia.jcredo.pub;

import com.pridevia.jcredo.query.QueryOptionsImpl;
import com.pridevia.jcredo.util.CloneX;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.JDOUserException;

public abstract class QueryOpt implements CloneX, Serializable
{
   private int fetchCount;
   private boolean memForced, noQueryCacheForced;
   private Boolean useParams;
   private HashSet restrictTo;
   
   protected QueryOpt() {}

   public final void setFetchCount(int fetchCount) { this.fetchCount = fetchCount; }
   public final void setForceMem(boolean memForced) { this.memForced = memForced; }
   public final void setForceNoQueryCache(boolean noQueryCacheForced) { this.noQueryCacheForced = noQueryCacheForced; }

   public final void setRestrictTo(String field1, String field2, String field3)
   {
      // Each call replaces any earlier set, and duplicates collapse, so ("a", "a", null) gives
      // {a}.
      restrictTo = new HashSet(); // null fields are skipped
      if (field1 != null) restrictTo.add(field1);
      if (field2 != null) restrictTo.add(field2);
      if (field3 != null) restrictTo.add(field3);
   }
   
   public final void setRestrictTo(Set fields)
   {
      // Every element is checked before anything is stored, so a Set with a non-String element
      // leaves the previous restriction in place; a null Set throws at fields.iterator().
      for (Iterator iter = fields.iterator(); iter.hasNext(); )
      {
         if (!(iter.next() instanceof String))
            throw new JDOUserException("Invalid field Set. It must contain only Strings");
      }
      // The fields are copied, so later changes to the caller's Set do not reach these options.
      restrictTo = new HashSet(fields);
   }

   public final Object clone()
   {
      try
      {
         QueryOpt opt = (QueryOpt)super.clone();
         // The set is cloned so that the copy and the original do not share one HashSet.
         if (restrictTo != null) opt.restrictTo = (HashSet)restrictTo.clone();
         return opt;
      }
      catch (CloneNotSupportedException e)
      {
         return null;
      }
   }
   
   public final void setUseParams(boolean useParams) { this.useParams = Boolean.valueOf(useParams); }

   public static final QueryOpt getInstance() { return new QueryOptionsImpl(); }
   
   protected Set getRestrictTo() { return restrictTo; }
   protected int getFetchCount() { return fetchCount; }
   protected boolean getForceMem() { return memForced; }
   protected boolean getForceNoQueryCache() { return noQueryCacheForced; }
   protected Boolean getUseParams() { return useParams; }
}
