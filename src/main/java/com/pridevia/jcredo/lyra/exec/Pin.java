/*
 * Reads one cache key from the operation data and pins it in the local cache.
 */
package com.pridevia.jcredo.lyra.exec;

import com.pridevia.jcredo.pub.CacheKey;

import java.util.Iterator;

public class Pin extends k
{

   public Object execute(Iterator data)
   {
      CacheKey key = (CacheKey) data.next();
      vd().pin(key);
      return null;
   }

}
