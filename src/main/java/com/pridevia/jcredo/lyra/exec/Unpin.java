/*
 * Casts the first data item to CacheKey and unpins that key through vd(); returns null.
 */
package com.pridevia.jcredo.lyra.exec;

import com.pridevia.jcredo.pub.CacheKey;

import java.util.Iterator;

public class Unpin extends k
{

   public Object execute(Iterator data)
   {
      CacheKey key = (CacheKey) data.next();
      vd().unpin(key);
      return null;
   }

}
