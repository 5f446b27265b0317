package com.pridevia.jcredo.enhancer.wc;

import java.util.Comparator;

/**
 * Comparator that delegates to {@link WeakComparable#weakCompareTo(Object)}.
 * Objects that do not both implement WeakComparable are treated as equal.
 */
public class WeakComparator implements Comparator  {

   /**
    * Pairs where either side is not WeakComparable compare as 0, so a TreeSet treats them as
    * duplicates. INVALID passes through as a large positive value.
    */
   public final int compare(Object o1, Object o2) {
       int ret = 0;
       if(o1 instanceof WeakComparable && o2 instanceof WeakComparable) {
           ret = ((WeakComparable)o1).weakCompareTo((WeakComparable) o2);
       }
       return ret;
    }

}
