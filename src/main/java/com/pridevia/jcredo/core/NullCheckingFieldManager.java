/*
 * Checks a managed instance's object and string fields for nulls the metadata forbids. Primitive
 * stores do nothing, and strings are routed as objects. storeObjectField passes each null value to
 * handleValue, which throws JDOUserException when the field's allowNull returns 2.
 */
package com.pridevia.jcredo.core;

import com.pridevia.jcredo.util.FieldManager;

import javax.jdo.JDOUserException;

class NullCheckingFieldManager extends FieldManager {
	final StateManagerImpl stateManager;

	public NullCheckingFieldManager(StateManagerImpl stateManager) {
		super();
		this.stateManager = stateManager;
	}

	public void storeBooleanField(int field, boolean value) {
	}

	public void storeCharField(int field, char value) {
	}

	public void storeByteField(int field, byte value) {
	}

	public void storeShortField(int field, short value) {
	}

	public void storeIntField(int field, int value) {
	}

	public void storeLongField(int field, long value) {
	}

	public void storeFloatField(int field, float value) {
	}

	public void storeDoubleField(int field, double value) {
	}

	public void storeStringField(int field, String value) {
		storeObjectField(field, value);
	}

	public void storeObjectField(int field, Object value) {
		// With the check enabled, non-null values return here and only nulls reach handleValue;
		// were isNullCheckEnabled false, the reverse would hold.
		if ((value == null) ^ isNullCheckEnabled()) {
			return;
		}
		handleValue(stateManager.classMetaData.getPersistentFields()[field], field, value);
	}

	boolean isNullCheckEnabled() {
		return true;
	}

	void handleValue(FieldMetaData fmd, int field, Object value) {
		if (fmd.allowNull() == 2) {
			throw new JDOUserException("Null value not allowed for '" + fmd.getFullName(),
				new Object[] { fmd.getName(), stateManager.persistable });
		}
	}
}
