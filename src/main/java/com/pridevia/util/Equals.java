/*
 * Static helpers for equality and hashing that tolerate null.
 */
package com.pridevia.util;

public class Equals {

	public static final Object NULL=void.class;
	
	private Equals(){    
	}
	
	public static final boolean equals(Object obj1,Object obj2){
		return (obj1==obj2)?true:(obj1==null?false:obj1.equals(obj2));
	}
	
	/**
	 * Any Throwable thrown by equals, such as a ClassCastException, counts as not equal.
	 */
	public static final boolean safeEquals(Object obj1,Object obj2){
		if (obj1==obj2)
			return true;
		if (obj1==null)
			return false;
		try{
			return obj1.equals(obj2);
		}catch(Throwable err){
			return false;
		}
	}
	
	/**
	 * Uses 31 as the multiplier, as Arrays.hashCode does, but recurses into nested Object arrays.
	 * A null array gives -3, and {null} gives 31.
	 */
	public static final int hashCode(Object[]arr){
		if (arr==null)
			return -3;
		int result=1;
		for (int i=0;i<arr.length;i++){
			Object e=arr[i];
			result=31*result+(e instanceof Object[]?hashCode((Object[])e):(e==null?0:e.hashCode()));
		}
		return result;
	}
	
	private final static int hashOrZero(Object obj){
		return obj!=null?obj.hashCode():0;
	}
	public static final int hashCode(Object obj1,Object obj2,Object obj3){
		// Swapping obj1 and obj2 gives the same hash.
		return (hashOrZero(obj1)^hashOrZero(obj2))+hashOrZero(obj3);
	}
}
