package com.pridevia.jcredo.pub;

import com.pridevia.jcredo.core.CloseSupport;
import com.pridevia.jcredo.core.FetchManager;

import java.util.Collection;

import javax.jdo.Extent;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

/**
 * JCredoPersistenceManager acts as an access facade to the datastore.
 * It is the central means by which you will traverse,
 * access and modify persistent data. 
 */
public interface JCredoPersistenceManager extends PersistenceManager, CloseSupport, FetchManager.FetchManagerOwner
{
   /**
    * Creates a Query instance according to named query definition.
    * @param queryName is the name of the query as set by calling
    * <PRE>
    *   PersistenceManagerFactory.declareNamedQuery()
    * </PRE>
    * @param candidateClass is the candidate class of the query
    */
   public Query createNamedQuery(String queryName, Class candidateClass);   
   /**
    * Creates a Query instance according to named query definition.
    * @param queryName is the name of the query as set by calling
    * <PRE>
    *   PersistenceManagerFactory.declareNamedQuery()
    * </PRE>
    */   
   public Query createNamedQuery(String queryName);
   
   // flush for a single instance
   public void flushPersistent(Object pc);

   // flush for an array of persistent instances
   public void flushPersistentAll(Object[] pcs);

   // flush for all persistent instances
   public void flushAll();

   // flush for a Collection of persistent instances
   public void flushPersistentAll(Collection glue);
   
   // detach single instance
   public Object detach(Object realInstance, DetachDescriptor descriptor);
   
   // detach for Collections
   public Collection detachAll(Collection pcs, DetachDescriptor descriptor);

   // detach for arrays
   public Object[] detachAll(Object[] pcs, DetachDescriptor descriptor);

   /**
    * Form of detach without a DetachDescriptor.
    */
   public Object detach(Object obj);
   
   /**
    * attach has single, Collection and array forms, mirroring detach and detachAll.
    */
   public Object attach(Object pc);
   public Collection attachAll(Collection pclist);
   public Object[] attachAll(Object[] pcarray);
   
   /**
    * Single-argument form of getExtent; the subclass choice is not passed here.
    */
   public Extent getExtent(Class candidateClass);   

   /**
    * Gives the caller the underlying datastore connection of this manager.
    */
   public Object getDataStoreConnection();
}
