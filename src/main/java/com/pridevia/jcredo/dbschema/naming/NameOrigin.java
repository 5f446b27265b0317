/*
 * Holds the ordered name parts and a type object from which a database name is built. Equality and
 * hashing use both, so origins with equal parts and type act as the same map key.
 */
package com.pridevia.jcredo.dbschema.naming;

import com.pridevia.util.Equals;
import com.pridevia.util.ForwardCondIterator;
import com.pridevia.util.IntegerProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * The names a database object name is derived from, together with its type.
 * 
 *
 */
public class NameOrigin {

    /*
     * May contain nulls on positions
     */
    private  Collection fromNames;
    private Object type; 
   
    public NameOrigin( Collection names, Object type) {
        this.fromNames = names;
        this.type = type;
    }

   /**
    * The middle part is always added, even when null, while the outer parts are added only when
    * non-null. ("a", null, "b") gives [a, null, b], and ("a", "m", null) gives [a, m].
    */
   public NameOrigin(String what, String middle, String what2,  Object type) {
	   this(new ArrayList(3),type);
	   if(what!=null)
	      fromNames.add(what);
	   fromNames.add(middle);
	   if(what2!=null) {
		  fromNames.add(what2); 
	   }
       
    
   }
    /**
     * Collections.singleton yields an immutable one-element set.
     */
    public NameOrigin(String what) {
    	this(Collections.singleton(what));
    }

    /**
     * Origins built from a collection alone all share the type IntegerProvider.ZERO.
     */
    public NameOrigin( Collection names) {
       this(names,IntegerProvider.ZERO);
    }

   
   public boolean equals(Object o) {
	   if(this == o) {
		 return true; 
	   }
       if(o instanceof NameOrigin ) {
    	  NameOrigin other = (NameOrigin)o;
          return Equals.equals(fromNames, other.fromNames)&&Equals.equals(type,other.type) ;
       }
       return false;
   }
   public int hashCode() {
	   return Equals.hashCode(fromNames,type,null);
   }
   
   public int size() {
	   return fromNames.size();
   }

   
   
   public Iterator iterator() {
	   
       return new ForwardCondIterator(fromNames.iterator());  
   }

   
   
   
   public Object getType() {
	   return type;
   }
    
    
   public String toString(){
	   StringBuffer sb = new StringBuffer(64);
	   sb.append("NameOrigin[").append("type=").append(type)
         .append(", fromNames=").append(fromNames)
         .append("]");
	   return sb.toString();
   }
}
