/*
 * Maps each key to an insertion-ordered set of aliases. Adding the same alias twice keeps one
 * entry. getAllias yields aliases in the order they were added, or an empty iterator for an
 * unknown key.
 */
package com.pridevia.jcredo.dbschema.naming;

import com.pridevia.jcredo.config.PropertyPair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Thesaurus {
      private final   Map map;
      

  	
      public Thesaurus() { 
    	  map = new HashMap();
      }
      
      /**
       * The pair's key is the word, and its value is the alias.
       */
      public void setAlias(PropertyPair pair) {
    	  addAlias(pair.getKey(),pair.getValue());
      }
      
      public void addAlias(String key,String thesaurus) {
    	   Set set = (Set) map.get(key);
    	   if(set==null) {
    		  set = new LinkedHashSet(2);
    		  map.put(key, set);
    	   }
    	   set.add(thesaurus);
      }
  
      
      public Iterator getAllias(String key) {
    	  Set s = (Set) map.get(key);
    	  if(s==null) {
    		 s = Collections.EMPTY_SET; 
    	  }
		  return s.iterator();  
      }
  }
