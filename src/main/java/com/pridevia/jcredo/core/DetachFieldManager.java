/*
 * Detaches one object's fields. Each object field passed to storeObjectField is first stored as
 * given, then replaced by its detached form and stored again. A reference to a persistent object,
 * or a persistent element or key in a list, map or array, is swapped for the object that the
 * shared DetachInfo recorded for its state manager. Wrappers are unwrapped and type 28 values
 * copied. The dirty flag is cleared when the owner is not marked in DetachInfo, and isFirstVisit
 * reads and resets it.
 */
package com.pridevia.jcredo.core;

import com.pridevia.jcredo.util.ObjectCopy;
import com.pridevia.jcredo.util.TemporaryFM;
import com.pridevia.jcredo.wrappers.Wrapper;

import java.util.Collection;
import java.util.Map;

final class DetachFieldManager extends TemporaryFM {
    private final DetachInfo detachInfo;
    private final StateManagerImpl stateManager;
    /**
     * Starts true. storeObjectField sets it from detachInfo.isMarked and sets it again when a lone
     * reference still has a detached copy.
     */
    private boolean dirty;

    DetachFieldManager(StateManagerImpl stateManager, DetachInfo detachInfo) {
        this.stateManager = stateManager;
        this.detachInfo = detachInfo;
        dirty = true;
    }

    /**
     * Looks up obj's state manager and returns the object in its visit info. Returns null when
     * DetachInfo recorded no visit, so unvisited references detach as null.
     */
    private final Object getDetachedValue(Object obj) {
        StateManagerImpl sm = stateManager.persistenceManager.getStateMan(obj);
        DetachInfo.VisitInfo vi = detachInfo.getVisitInfo(sm);
        Object retval = (vi != null) ? vi.object : null;
        return retval;
    }

    /**
     * While dirty is set this returns true. After it was cleared it returns false once and sets it
     * again, so the next call reports true.
     */
    final boolean isFirstVisit() {
        if (dirty)
            return true;
        dirty = true;
        return false;
    }

    @Override
    public void storeObjectField(int field, Object value) {
        // The raw value is stored first, so each early return below leaves it as the field's final
        // value.
        super.storeObjectField(field, value);
        if (field < 0 || value == null)
            return;
        FieldMetaData fmd = stateManager.classMetaData.getPersistentFields()[field];
        byte type = fmd.getType();
        byte elementType = fmd.getCollectionElementType();
        byte keyType = fmd.getMapKeyType();
        if ((type == 22) || (keyType == 22) || (elementType == 22)) {
            if (fmd.isEmbedded())
                return;
            // For an unmarked owner the else branch nulls lists, maps and arrays. A single
            // reference there keeps only its detached copy.
            dirty = detachInfo.isMarked(stateManager);
            if (dirty) {
                switch (type) {
                    case 22: // persistent object
                        value = getDetachedValue(value);
                        break;
                    case 25: // list
                        Collection col = (Collection) value;
                        Collection newCol = ObjectCopy.createNewCollection(col);
                        for (Object obj : col)
                            newCol.add(getDetachedValue(obj));
                        value = newCol;
                        break;
                    case 27: // map
                        Map map = (Map) value;
                        Map newMap = ObjectCopy.createNewMap(map);
                        for (Object obj : map.entrySet()) {
                            Map.Entry entry = (Map.Entry) obj;
                            Object key = entry.getKey(), ev = entry.getValue();
                            if (keyType == 22)
                                key = getDetachedValue(key);
                            if (elementType == 22)
                                ev = getDetachedValue(ev);
                            newMap.put(key, ev);
                        }
                        value = newMap;
                        break;
                    case 21: // array
                        // The array is cloned so that replacing elements leaves the owner's own
                        // array unchanged.
                        value = (Object[]) ((Object[]) value).clone();
                        for (int i = 0; i < ((Object[]) value).length; i++) {
                            ((Object[]) value)[i] = getDetachedValue(((Object[]) value)[i]);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (type == 22) {
                    value = getDetachedValue(value);
                    if (value != null)
                        dirty = true;
                } else
                    value = null;
            }
        } else {
            Object newValue = null;
            // A Wrapper gives way to its plain Java object, and a type 28 value that is not a safe
            // LOB is deep-copied. Any other value keeps the raw store made above.
            if (value instanceof Wrapper) {
                newValue = ((Wrapper) value).getJavaObject();
            } else if (type == 28 && !fmd.isSafeLob())
                newValue = ObjectCopy.copy(value, true, true);
            if (newValue != null)
                value = newValue;
            else
                return;
        }
        super.storeObjectField(field, value);
    }

}
