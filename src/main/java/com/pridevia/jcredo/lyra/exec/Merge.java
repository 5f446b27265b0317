/*
 * Merges the first two data items through vd() exactly as given, without nd; returns null.
 */
package com.pridevia.jcredo.lyra.exec;

import java.util.Iterator;

public class Merge extends k
{
   public Object execute(Iterator data)
   {
      Object cache = data.next();
      Object object = data.next();
      vd().merge(cache, object);
      return null;
   }

}
