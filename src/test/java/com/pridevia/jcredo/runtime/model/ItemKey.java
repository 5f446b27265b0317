/*
 * ItemKey holds an item code and routes equality, hash and text through String.valueOf. So a key
 * with a null code equals new ItemKey("null").
 */
package com.pridevia.jcredo.runtime.model;

import java.io.Serializable;

public class ItemKey implements Serializable {
	public String code;

	public ItemKey() {
	}

	public ItemKey(String code) {
		this.code = code;
	}

	public boolean equals(Object o) {
		return o instanceof ItemKey && String.valueOf(code).equals(String.valueOf(((ItemKey) o).code));
	}

	public int hashCode() {
		return String.valueOf(code).hashCode();
	}

	public String toString() {
		return String.valueOf(code);
	}
}
