/*
 * Item keeps a static unit, "pcs" by default, which the item.unit system property replaces when
 * the class initialises. Its three package-private fields are read and written directly by Reader
 * and Vip.
 */
package com.pridevia.jcredo.enhancer.sample;

/** Persistent, application identity with an Integer key (see sample.jdo.txt). */
public class Item implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	static String unit = "pcs";
	static {
		// the branch targets the return that the enhancer replaces with its own code
		if (System.getProperty("item.unit") != null)
			unit = System.getProperty("item.unit");
	}
	Integer code;
	String name;
	int count;
}
