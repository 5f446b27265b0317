package com.pridevia.jcredo.pub;

import com.pridevia.jcredo.core.FetchManager;
import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.util.ReflectGetter;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

import javax.jdo.Extent;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.spi.PersistenceCapable;

public final class JCredoHelper
{
   private JCredoHelper() {}
   
   /** Creates a Collection-view of an Extent. */
   public static final Collection collectionAdapter(Extent extent)
   {
      // Only JCredoExtent supplies size(), so other Extent types are refused.
      if (!(extent instanceof JCredoExtent))
         throw new JDOUserException("JCredoHelper must be used with JCredoExtent objects");

      final JCredoExtent je = (JCredoExtent)extent; // this has size();
      // A live view: every size() and iterator() call goes to the extent again. add throws
      // UnsupportedOperationException, as AbstractCollection provides it.
      return new AbstractCollection()
      {
         public final int size() { return je.size(); }
         public final Iterator iterator() { return je.iterator(); }
      };
   }
   

   /** Retrieves a Cache instance out of the PMF. */
   public static final Cache getL2Cache(PersistenceManager pm)
   {
      PersistenceManagerFactory pmf = pm.getPersistenceManagerFactory();
      // Other factory types have no L2 cache, so they are refused with JDOUserException.
      if (!(pmf instanceof JcredoPersistenceManagerFactory))
         throw new JDOUserException("JCredoHelper must be used with JCredo objects");
      return ((JcredoPersistenceManagerFactory)pmf).getL2Cache(pm);     
   }

   // helper to retrieve named queries (throws if the pm doesn't belong to JCredo)
   public static final Query createNamedQuery(PersistenceManager pm, String queryName)
   { return createNamedQuery(pm, queryName, null); }

   /**
    * candidateClass may be null, which the two-argument form passes.
    */
   public static final Query createNamedQuery(PersistenceManager pm, String queryName, Class candidateClass)
   {
      PersistenceManagerFactory pmf = pm.getPersistenceManagerFactory();
      if (!(pmf instanceof JcredoPersistenceManagerFactory))
         throw new JDOUserException("NamedQueries must be used with JCredo objects");
      return ((JcredoPersistenceManagerFactory)pmf).createNamedQuery(pm, queryName, candidateClass);
   }

   /**
    * Gets the JDBCFetchManager which controls fetching and SQL settings.
    * @param owner PersistencManager, Query or Extent object.
    * @return the JDBCFetchManager instance
    */   
   public static final JDBCFetchManager getJDBCFetchManager(Object owner)
   {
      // The result is cast to JDBCFetchManager; an owner with another FetchManager type fails with
      // ClassCastException.
      if (!(owner instanceof FetchManager.FetchManagerOwner))
         throw new JDOUserException("FetchManager is available to PersistenceManager, Query and Extent only", owner);
      else return (JDBCFetchManager)((FetchManager.FetchManagerOwner)owner).getFetchManager();
   }
    
   /** 
    * Returns the object id of a persistence-capable instance, also when it is
    * not managed by a PersistenceManager; null if none is available.
    */
   public static final Object getObjectId(Object obj)
   {
      // Returns null for any object that is not PersistenceCapable.
      if (!(obj instanceof PersistenceCapable)) return null;
      Object oid = JDOHelper.getObjectId(obj);
      // JDOHelper returns null when no PersistenceManager manages the object, so the enhancer
      // accessor is tried next; any exception from it also yields null.
      if (oid != null) return oid; else
      {
         // fall back to the enhancer-generated accessor
         try { return ReflectGetter.objectGet(obj, "rflxjdoGetJDOObjectId$"); }
         catch (Exception e) 
         {
            return null;
         }
      }
   }

   /**
    * Marks a field dirty. Managed instances go through JDOHelper, others
    * through the enhancer-generated method.
    */
   public static final void makeDirty(Object pc, String field)
   {
      // Objects that are not PersistenceCapable are left unchanged.
      if (!(pc instanceof PersistenceCapable)) return;
      if (JDOHelper.getPersistenceManager(pc) != null)
      {
         JDOHelper.makeDirty(pc, field);
         return;
      }
      // Unmanaged instances use the enhancer method taking one String; if the call fails, the
      // field stays unmarked and nothing is reported.
      try
      {
         pc.getClass().
            getMethod("rflxjdoMakeDirty$", "".getClass()).
            invoke(pc, field);
      } catch (Exception e) { /* ignored */ }
   }
}
