/*
 * Calls closed on vd() with nd applied to the first data item, then returns null.
 */
package com.pridevia.jcredo.lyra.exec;

import java.util.Iterator;

public class Closed extends k
{

   public Object execute(Iterator data)
   {
      vd().closed(nd(data.next()));
      return null;
   }

}
