/*
 * Copies a managed instance's field values into a fresh instance created for the same state
 * manager, setting aside extra information carried by wrapped values. Construction snapshots the
 * state flags and a copy of the field flags with the value 2 cleared in each entry.
 * storeObjectField unwraps values of field types 19, 21, 25 and 27; an ObjectExtraInfo is split,
 * its extra info kept by field number and its data stored in its place.
 */
package com.pridevia.jcredo.core;

import com.pridevia.jcredo.util.ObjectExtraInfo;
import com.pridevia.jcredo.util.TemporaryFM;
import com.pridevia.jcredo.wrappers.WrapperHelper;
import com.pridevia.util.IntegerProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

final class ExtraInfoFieldManager extends TemporaryFM {

	final StateManagerImpl stateManager;
	private Map extraInfoMap;
	final PersistenceCapable instance;
	final byte[] fieldFlags;
	final byte state;

	ExtraInfoFieldManager(StateManagerImpl stateManager) {
		this.stateManager = stateManager;
		this.instance = stateManager.persistable.jdoNewInstance(stateManager);
		this.state = stateManager.stateFlags;
		// Cloning keeps clearFlags from changing the state manager's own array.
		this.fieldFlags = (byte[]) stateManager.fieldFlags.clone();
		this.clearFlags();
	}

	private final void clearFlags() {
		final int length = fieldFlags.length;
		for (int i = 0; i < length; i++) {
			fieldFlags[i] &= ~2;
		}
	}

	private final void putExtraField(int number, Object extraInfo) {
		if (extraInfoMap == null) {
			extraInfoMap = new HashMap(4);
		}
		extraInfoMap.put(IntegerProvider.get(number), extraInfo);
	}

	/**
	 * The map is only created on the first put, so with no extra info this returns an empty
	 * iterator.
	 */
	final Iterator extraFieldsIterator() {
		Map map = extraInfoMap;
		if (map == null) {
			map = Collections.EMPTY_MAP;
		}
		return map.entrySet().iterator();
	}

	final boolean isWrappedType(int type) {
		switch (type) {
			case 19:
			case 21:
			case 25:
			case 27:
				return true;
		}
		return false;
	}

	public void storeObjectField(int field, Object value) {
		if (value != null) {
			FieldMetaData fmd = stateManager.classMetaData.getPersistentFields()[field];
			final int type = fmd.getType();
			if (isWrappedType(type)) {
				value = WrapperHelper.instance.getJavaObject(value);
				if (value instanceof ObjectExtraInfo) {
					ObjectExtraInfo oei = (ObjectExtraInfo) value;

					putExtraField(field, oei.extraInfo);
					value = oei.data;
				}
			}
		}
		super.storeObjectField(field, value);
	}
}
