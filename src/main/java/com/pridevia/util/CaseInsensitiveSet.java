/*
 * A set of Strings in which values that differ only in case count as the same element. wrap turns
 * each String into a StrWrapper whose hash and equality ignore case, passes null through unchanged
 * and rejects any other type.
 */
package com.pridevia.util;

import java.util.Set;

/**
 * <br>
 * A set which its elements are case-insensitive strings
 */
public class CaseInsensitiveSet extends LinkedIdentityHashSet{

	/**
	 * Polynomial hash with base 41 over the lower-cased chars, so "Ab" and "aB" both give 97*41+98
	 * = 4075.
	 */
	public static final int caseInsensitiveHashCode(String s){
		int h=0;
		for (int i=0;i<s.length();i++){
			h=h*41+Character.toLowerCase(s.charAt(i));
		}
		return h;
	}
	
	public CaseInsensitiveSet(){
		super();
	}
	
	public CaseInsensitiveSet(int initialCapacity,float loadFactor){
		super(initialCapacity,loadFactor);
	}
	
	protected CaseInsensitiveSet(Set set){
		super(set);
	}
	
	protected final Object wrap(Object obj){
		if (obj==null)
			return obj;
		if (!(obj instanceof String))
			throw new IllegalArgumentException("Must be String");
		return new StrWrapper(obj.toString());
	}
	
	protected static class StrWrapper extends IdentityWrapper implements Comparable{

		public final int hash;
		
		public StrWrapper(String str){
			super(str);
			hash=calcHash();
		}
		
		protected final int calcHash(){
			return caseInsensitiveHashCode(text());
		}
		
		public final int hashCode(){
			return hash;
		}
		
		/**
		 * Anything other than a StrWrapper, including a plain String, is unequal.
		 */
		public final boolean equals(Object obj){
			if  (!(obj instanceof StrWrapper))
				return false;
			return text().equalsIgnoreCase(((StrWrapper)obj).text());
		}
		
		private final String text(){
			return (String) get();
		}

		/* (non-Javadoc)
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		public final int compareTo(Object o) {
			// An argument that is not a StrWrapper throws ClassCastException.
			return text().compareToIgnoreCase(((StrWrapper)o).text());
		}
	}
}
