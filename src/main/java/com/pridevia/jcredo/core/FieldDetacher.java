/*
 * Detaches the objects referenced by one persistent field at a time. isDetachableField must come
 * first: it records the field in currentField, which detachField then reads. It accepts only
 * non-embedded fields whose type, collection element type or map key type is 22. detachField
 * passes each referenced object to the persistence manager's prepareDetach within an
 * enterVisit/leaveVisit pair on the shared DetachInfo.
 */
package com.pridevia.jcredo.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class FieldDetacher {

	private final StateManagerImpl stateManager;
	private final DetachInfo detachInfo;
	private FieldMetaData currentField;

	FieldDetacher(final StateManagerImpl stateManager, final DetachInfo detachInfo) {
		super();
		this.stateManager = stateManager;
		this.detachInfo = detachInfo;
	}

	final boolean isDetachableField(final FieldMetaData fmd) {
		// Set before any check, so a rejected field still becomes the current field.
		currentField = fmd;
		// only fields that are, or contain, object references (type 22) are detached
		final byte type = fmd.getType();
		final byte collElemType = fmd.getCollectionElementType();
		final byte keyType = fmd.getMapKeyType();
		if (type != 22 && keyType != 22
			&& collElemType != 22) {
			return false;
		}
		if (fmd.isEmbedded()) { // we don't detach embedded fields
			return false;
		} else {
			return true;
		}
	}

	final void detachField(final Object toProcess) {
		if (toProcess == null) {
			return;
		}
		final byte type = this.currentField.getType();
		final byte collElemType = this.currentField.getCollectionElementType();
		final byte keyType = this.currentField.getMapKeyType();

		// Nothing is detached unless enterVisit returns true. The finally pairs leaveVisit with it
		// even when a detach throws.
		if (this.detachInfo.enterVisit()) {
			try {
				// Loop thru values
				switch (type) {
					// Each array element is passed on without consulting the element type.
					case 21: {
						final Object[] array = (Object[]) toProcess;
						for (int i = 0; i < array.length; i++) {
							this.stateManager.persistenceManager.prepareDetach(array[i], this.detachInfo);
						}
						break;
					}
					case 22:
						this.stateManager.persistenceManager.prepareDetach(toProcess, this.detachInfo);
						break;
					case 25:
						this.stateManager.persistenceManager.prepareDetachAll((Collection) toProcess, this.detachInfo);
						break;
					case 27: {
						final Map map = (Map) toProcess;
						final Set entries = map.entrySet();
						for (Iterator it = entries.iterator(); it.hasNext();) {
							Map.Entry me = (Map.Entry) it.next();
							Object key = me.getKey();
							Object value = me.getValue();

							// Keys and values are checked independently: keys only when keyType is
							// 22, values only when collElemType is 22. Field types other than 21,
							// 22, 25 and 27 detach nothing.
							if (keyType == 22) {
								this.stateManager.persistenceManager.prepareDetach(key, this.detachInfo);
							}
							if (collElemType == 22) {
								this.stateManager.persistenceManager.prepareDetach(value, this.detachInfo);
							}
						}
						break;
					}
				}
			} finally {
				this.detachInfo.leaveVisit();
			}
		}
	}
}
