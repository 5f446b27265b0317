/*
 * Ignores the data, calls clear on vd(), and returns null.
 */
package com.pridevia.jcredo.lyra.exec;

import java.util.Iterator;

public class Clear extends k
{

   public Object execute(Iterator data)
   {
      vd().clear();
      return null;
   }

}
