package com.pridevia.jcredo.enhancer.sample;

/** Object id class of Item. */
public class ItemKey implements java.io.Serializable {
	public Integer code;

	public ItemKey() {
	}

	public ItemKey(String s) {
		code = Integer.valueOf(s);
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
