/*
 * Gives the cache executors shared access to the execution context: the local cache, a transaction
 * key per peer, and FINE-level logging of operations that found no cache transaction. All three
 * cast ctx to ExecCtx, so they hold only while the executor runs under that context.
 */
package com.pridevia.jcredo.lyra.exec;

import com.pridevia.jcredo.cache.Cache;
import com.pridevia.jcredo.excp.CacheTransactionRequiredException;
import com.pridevia.jcredo.lyra.ExecCtx;
import com.pridevia.lyra.AbstractExecutor;
import com.pridevia.util.Pair;

import java.util.logging.Level;

/**
 * Base of the executors that apply a peer's cache operation to the local cache.
 */
abstract class k extends AbstractExecutor
{

   /**
    * The local cache the operation is applied to.
    */
   protected Cache vd()
   {
      return ((ExecCtx) ctx).getCache();
   }

   /**
    * Local transaction key for a peer's context id: the id paired with the peer's client, so equal
    * ids of two peers stay apart. A null id (no transaction) stays null.
    */
   protected Object nd(Object id)
   {
      return id == null ? null : new Pair(owner, id);
   }

   protected void id(CacheTransactionRequiredException e)
   {
      ((ExecCtx) ctx).getLogger().log(Level.FINE, "No cache transaction for a peer's operation", e);
   }

}
