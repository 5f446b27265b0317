/*
 * Reads the key, the value and the peer's transaction id in that order and sets the entry in the
 * local cache; a missing cache transaction is logged, not thrown.
 */
package com.pridevia.jcredo.lyra.exec;

import com.pridevia.jcredo.excp.CacheTransactionRequiredException;

import java.util.Iterator;

public class Set extends k
{
   public Object execute(Iterator data)
   {
      Object key = data.next();
      Object value = data.next();
      Object cache = nd(data.next());
      try
      {
         vd().set(key, value, cache);
      }
      catch (CacheTransactionRequiredException t)
      {
         id(t);
      }
      return null;
   }

}
