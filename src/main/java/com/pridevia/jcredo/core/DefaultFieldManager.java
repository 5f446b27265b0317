/*
 * A field manager whose fetch methods return the Java default for their type: zero, false, the
 * zero char, or null for objects and strings.
 */
package com.pridevia.jcredo.core;

import com.pridevia.jcredo.util.FieldManager;

final class DefaultFieldManager extends FieldManager {

	public float fetchFloatField(int field) {
		return 0;
	}

	public Object fetchObjectField(int field) {
		return null;
	}

	public int fetchIntField(int field) {
		return 0;
	}

	public String fetchStringField(int field) {
		return null;
	}

	public double fetchDoubleField(int field) {
		return 0;
	}

	public boolean fetchBooleanField(int field) {
		return false;
	}

	public long fetchLongField(int field) {
		return 0;
	}

	public char fetchCharField(int field) {
		// The char with code zero, not the digit '0'.
		return 0;
	}

	public byte fetchByteField(int field) {
		return 0;
	}

	public short fetchShortField(int field) {
		return 0;
	}

}
