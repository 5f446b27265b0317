package com.pridevia.jcredo.lyra.exec;

import java.util.Iterator;

public class Set extends k
{
   public Object execute(Iterator data)
   {
      Object key = data.next();
      Object value = data.next();
      Object cache = nd(data.next());
      vd().set(key, value, cache);
      return null;
   }

}
