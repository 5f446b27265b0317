/*
 * ItemKey holds an Integer code. Its text form, equality and hash all go through
 * String.valueOf(code), so the String constructor and toString round-trip. e.g. "42" gives 42 and
 * back "42". A non-numeric string other than "null" throws NumberFormatException.
 */
package com.pridevia.jcredo.enhancer.sample;

/** Object id class of Item. */
public class ItemKey implements java.io.Serializable {
	public Integer code;

	public ItemKey() {
	}

	public ItemKey(String s) {
		// "null" is toString() of a new key, which the runtime reads back when it checks this class
		code = "null".equals(s) ? null : Integer.valueOf(s);
	}

	public String toString() {
		return String.valueOf(code);
	}

	public boolean equals(Object o) {
		return o instanceof ItemKey && toString().equals(o.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}
}
