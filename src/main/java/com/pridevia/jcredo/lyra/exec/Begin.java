/*
 * Calls begin on vd() with nd applied to the first data item, then returns null.
 */
package com.pridevia.jcredo.lyra.exec;

import java.util.Iterator;

public class Begin extends k
{

   public Object execute(Iterator data)
   {
      Object cache = nd(data.next());
      vd().begin(cache);
      return null;
   }

}
