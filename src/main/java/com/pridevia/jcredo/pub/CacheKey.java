/*
 * Builds keys that name a group of persistent objects for the L2 cache, either by class (from an
 * Extent or a plain Class) or by an explicit collection of instances. Both constructors are
 * private, so the static getInstance overloads are the only way to create a key, and each
 * constructor fills either the class fields or the collection. The protected accessors expose that
 * choice to the cache code. clone gives each copy its own collection.
 */
package com.pridevia.jcredo.pub;

import com.pridevia.jcredo.cache.AbstractCacheKey;
import com.pridevia.jcredo.util.CloneX;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import javax.jdo.Extent;

/** CacheKey is an abstraction of a collection of persistent
  * objects.
  */
public final class CacheKey extends AbstractCacheKey implements CloneX, Serializable
{
   private Class     clazz;     // is null if this instance was created
                                // from a collection.
   private boolean   subClasses;
   private Collection pcs;      // persistent objects of a collection-based key

   private CacheKey(Class clazz, boolean subClasses)
   {
      this.clazz = clazz;
      this.subClasses = subClasses;
   }

   private CacheKey(Collection pcs) { this.pcs = pcs; }

   public final String toString()
   {
      StringBuffer buf = new StringBuffer();
      buf.append("CacheKey[");
      if (clazz != null)
         buf.append("class=").append(clazz.getName()).append(", subclasses=").
            append(Boolean.toString(subClasses));
      if (pcs != null)
         buf.append(pcs.size()).append(" p-capable(s)");
      buf.append("]");
      return buf.toString();
   }

   public final Object clone()
   {
      try
      {
         CacheKey ck = (CacheKey)super.clone();
         // super.clone alone would leave both keys sharing one pcs list; copying it into a new
         // ArrayList keeps later changes to one key's list out of the other, though the persistent
         // objects themselves are not copied.
         if (pcs != null) ck.pcs = new ArrayList(pcs);
         return ck;
      }
      catch (CloneNotSupportedException e)
      {
         throw (InternalError)new InternalError
         (e.getMessage()).initCause(e);
      }
   }
   
   // internal use
   final protected boolean      hasSubclasses() { return subClasses; }
   final protected Collection   getCollection() { return pcs;        }
   final protected Class        getClazz()      { return clazz;      }
                   
   public static final CacheKey getInstance(Extent extent)
   {
      // Carries over the Extent's candidate class and subclass flag, so an Extent over a class
      // with subclasses yields toString output "class=..., subclasses=true".
      return new CacheKey(extent.getCandidateClass(), extent.hasSubclasses());
   }
   
   /**
    * A key built from a plain class never covers subclasses.
    */
   public static final CacheKey getInstance(Class clazz)
   {
      return new CacheKey(clazz, false);
   }
   
   public static final CacheKey getInstance(Collection collection)
   { return new CacheKey(collection); }
   
   /**
    * A single object becomes a one-element collection key, so toString reports "1 p-capable(s)".
    */
   public static final CacheKey getInstance(Object arg)
   { return getInstance(Collections.singleton(arg)); }
   
   /**
    * Arrays.asList wraps the array without copying it, so later writes to the array show through
    * in the key until it is cloned.
    */
   public static final CacheKey getInstance(Object[] args)
   { return getInstance(Arrays.asList(args)); }
}
