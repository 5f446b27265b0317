/*
 * Holds a snapshot of one persistent instance: class, object id, version, and a value plus a load
 * state for each persistent field. cache copies fields out of a state manager into storable forms:
 * references become object ids, and lists, maps and arrays are rebuilt as plain collections.
 * initManager goes the other way through loadField, resolving ids through the persistence manager
 * and storing each value into the state manager. setField queues new or id-only values for the
 * next load, and merge fills unloaded fields from another snapshot.
 */
package com.pridevia.jcredo.core;

import com.pridevia.jcredo.core.lifecycle.State;
import com.pridevia.jcredo.util.ObjectCopy;
import com.pridevia.jcredo.util.ObjectExtraInfo;
import com.pridevia.jcredo.util.ObjectExtraInfoData;
import com.pridevia.util.IntegerProvider;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.spi.PersistenceCapable;

public class OriginData implements Serializable, Cloneable {

    /**
     * Parallel to loadStates and to the class's persistent field array, so index i is field i in
     * all three.
     */
    private Object[] values;
    private byte[] loadStates;
    /**
     * State manager class;
     */
    final Class clazz;
    /**
     * State manager id;
     */
    final Object oid;
    /**
     * State manager version.
     */
    Comparable version;
    /**
     * Transient, so it is dropped on serialization. It is only set by createReplacer.
     */
    private transient OriginData replacer;

    /**
     * Field not loaded;
     */
    public static final byte LOAD_NO = 0;
    /**
     * Field resolved, loaded or attached;
     */
    public static final byte LOAD_RESOLVED = 1;
    /**
     * Field has only id;
     */
    public static final byte LOAD_ID = 2;
    /**
     * Field value set but not yet applied to a state manager.
     */
    public static final byte LOAD_NEW = 3;

    /**
     * toCacheValue returns this for array, list and map types to tell cache to rebuild the
     * collection through wrapCollection. The wrapCollection result replaces it, so it never lands
     * in values.
     */
    private static final Object MARKER = new Object();

    /**
     * Both arrays are sized from the persistent field count. Every state starts at LOAD_NO, and
     * version stays null until set.
     */
    public OriginData(ClassMetaData classMetaData, Object oid) {
        int len = classMetaData.getPersistentFields().length;
        values = new Object[len];
        this.loadStates = new byte[len];
        this.clazz = classMetaData.getClazz();
        this.oid = toStoredOid(oid);
    }

    public OriginData(StateManagerImpl stateManager) {
        this(stateManager.classMetaData, stateManager.objectId);
        this.version = stateManager.getVersion();
    }

    /**
     * Both arrays are cloned, so states and slots change independently, but the field values
     * inside are shared. The replacer reference is copied as is.
     */
    public Object clone() {
        try {
            OriginData od = (OriginData) super.clone();
            od.values = values.clone();
            od.loadStates = loadStates.clone();
            return od;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    /**
     * Builds an empty snapshot for another class's metadata with the same id, rebasing an IDKey
     * onto that class. The new snapshot is remembered as the replacer.
     */
    public OriginData createReplacer(ClassMetaData stateManager) {
        Object id = oid;
        if (id instanceof IDKey) {
            id = ((IDKey)id).withClass(stateManager.getClazz());
        }
        replacer = new OriginData(stateManager, id);
        return replacer;
    }

    public OriginData getReplacer() {
        return replacer;
    }

    public int size() {
        return values.length;
    }

    public Object getOID() {
        return oid;
    }

    public Class getClazz() {
        return clazz;
    }

    public Comparable getVersion() {
        return version;
    }

    /**
     * An IDKey is kept by reference. Any other id goes through ObjectCopy.copy.
     */
    private static Object toStoredOid(Object oid) {
        return oid instanceof IDKey ? oid : ObjectCopy.copy(oid);
    }

    public void setVersion(Comparable version) {
        this.version = version;
    }

    /**
     * A LOAD_NEW value is applied by the next load of the field, even one that skips loaded
     * fields. A LOAD_ID value is applied only by the single-field initManager.
     */
    public void setField(int i, Object value, boolean idOnly) {
        values[i] = value;
        loadStates[i] = idOnly ? LOAD_ID : LOAD_NEW;
    }

    public void setLoaded(int i, byte flag) {
        loadStates[i] = flag;
    }

    public boolean getLoaded(int i) {
        return loadStates[i] == LOAD_RESOLVED;
    }

    public boolean getIdLoaded(int i) {
        return loadStates[i] == LOAD_ID;
    }

    public Object get(int i) {
        return values[i];
    }

    /**
     * Consumes a pending LOAD_NEW value by turning it into LOAD_RESOLVED, so it is applied only
     * once.
     */
    private boolean claimNewField(int i) {
        boolean retval = loadStates[i] == LOAD_NEW;
        if (retval)
            loadStates[i] = LOAD_RESOLVED;
        return retval;
    }

    /**
     * A field counts as loaded when it holds a new value, or a resolved one unless skipLoaded is
     * set, or an id when loadId is set. Example: LOAD_ID with loadId false returns false and
     * leaves the state manager untouched. A loaded value is converted from its cached form and
     * stored in the state manager.
     */
    private boolean loadField(StateManagerImpl stateManager, FieldMetaData[] fmd, int i, boolean skipLoaded, boolean loadId) {
        boolean loaded = claimNewField(i);
        if (!loaded && !skipLoaded)
            loaded = getLoaded(i);
        if (!loaded && loadId)
            loaded = getIdLoaded(i);
        if (loaded) {
            Object value = values[i];
            FieldMetaData fm = fmd[i];
            byte type = fm.getType();
            if ( value != null ) {
                switch(type) {
                    case 19: // date
                        value = ((Date) value).clone();
                        break;
                    case 21: // array
                        // A cached array may be an Object[] from wrapCollection or a collection. A
                        // new array of the declared element class is filled with the resolved
                        // elements.
                        Class elementType = fm.getCollectionElement();
                        byte elementJdoType = fm.getCollectionElementType();
                        Collection source;
                        if (value instanceof Object[])
                            source = Arrays.asList((Object[]) value);
                        else
                            source = (Collection) value;
                        Object newValue = Array.newInstance(elementType, source.size());
                        int elementIdx = 0;
                        for (Object obj : source)
                            Array.set(newValue, elementIdx++, resolveValue(stateManager, obj, elementJdoType));
                        value = newValue;
                        break;
                    case 25: // list
                        Collection sourceList;
                        ArrayList newData;
                        // An ObjectExtraInfo built by cache carries extra data. newInstance wraps
                        // that data around the new list, which is filled below.
                        if (value instanceof ObjectExtraInfo) {
                            sourceList = (Collection)((ObjectExtraInfo)value).data;
                            newData = new ArrayList(sourceList.size());
                            value = ((ObjectExtraInfo) value).newInstance(newData);
                        } else {
                            sourceList = (Collection) value;
                            newData = new ArrayList(sourceList.size());
                            value = newData;
                        }
                        elementJdoType = fm.getCollectionElementType();
                        for (Object obj : sourceList)
                            newData.add(resolveValue(stateManager, obj, elementJdoType));
                        break;
                    case 27: // map
                        Map src = (Map) value;
                        // Example: 6 entries give 6*4/3+1 = 9, above the 8 slots that the default
                        // 0.75 load factor needs for 6 entries.
                        int capacity = src.size() * 4/3 + 1;
                        value = new HashMap(capacity);
                        elementJdoType = fm.getCollectionElementType();
                        byte keyJdoType = fm.getMapKeyType();
                        for (Object obj: src.entrySet()) {
                            Map.Entry entry = (Map.Entry) obj;
                            ((Map) value).put(resolveValue(stateManager, entry.getKey(), keyJdoType),
                                    resolveValue(stateManager, entry.getValue(), elementJdoType));
                        }
                        break;
                    case 22: // persistent object
                        // An embedded object is cached as a copy rather than an id, so it is
                        // stored as cached.
                        if (fm.isEmbedded())
                            break;
                        value = resolveValue(stateManager, value, type);
                        break;
                    case 28:
                        if (!fm.isSafeLob())
                            value = ObjectCopy.copy(value, true, true);
                        break;
                    case 29: // reference that may be stored as an id
                        // Only the id-only state means the cached value is an object id that needs
                        // a lookup. A claimed new value is used as it is.
                        if (getIdLoaded(i))
                            value = resolveReference(stateManager, value);
                        break;
                    case 33: // externalizable
                        value = fm.getFieldExternalizer().fromExternalizable(value);
                        break;
                    default:
                        break;
                }
            }
            // A null value skips conversion but is still stored.
            stateManager.storeTypedField(i, fm.getType(), value);
        }
        return loaded;
    }

    /**
     * Loads one field, accepting resolved or id-only values, and returns whether a value was
     * applied.
     */
    public boolean initManager(StateManagerImpl stateManager, int i) {
        FieldMetaData[] fmd = stateManager.classMetaData.getPersistentFields();
        return loadField(stateManager, fmd, i, false, true);
    }

    /**
     * Non-SCO persistent fields are loaded in a first pass and SCO ones in a second, and
     * non-persistent fields are skipped. The cached version is passed on afterwards.
     */
    public final void initManager(StateManagerImpl stateManager, boolean skipLoaded) {
        FieldMetaData[] fmd = stateManager.classMetaData.getPersistentFields();
        for (int i = 0; i < fmd.length; i++) {
            if (!fmd[i].isSCO() && fmd[i].isPersistent())
                loadField(stateManager, fmd, i, skipLoaded, false);
        }
        for (int i = 0; i < fmd.length; i++) {
            if (fmd[i].isSCO() && fmd[i].isPersistent())
                loadField(stateManager, fmd, i, skipLoaded, false);
        }
        stateManager.setVersionValue(version, true);
    }

    /**
     * Initialises the state manager with the instance, state and this snapshot's id before loading
     * every held field.
     */
    public void initManager(StateManagerImpl stateManager, PersistenceCapable instance, State state) {
        stateManager.initialize(instance, state, oid);
        initManager(stateManager, false);
    }

    public void cache(StateManagerImpl stateManager) {
        cache(stateManager, null, true);
    }

    /**
     * A field is saved when save is set and the state manager has it loaded, or when usedFields
     * marks it. With usedFields null, unsaved fields drop to LOAD_NO. With usedFields given,
     * unsaved fields keep their old state and value. A saved field that is not persistent is
     * cached as null.
     */
    public void cache(StateManagerImpl stateManager, boolean[] usedFields, boolean save) {
        FieldMetaData[] fmd = stateManager.classMetaData.getPersistentFields();
        this.version = stateManager.getVersion();
        for (int i = 0; i < fmd.length; i++) {
            boolean saved = (save && stateManager.isFieldLoaded(i)) || (usedFields != null && usedFields[i]);
            if (saved) {
                loadStates[i] = LOAD_RESOLVED;
            } else if (usedFields == null)
                loadStates[i] = LOAD_NO;
            if (saved) {
                FieldMetaData fm = fmd[i];
                byte type = fm.getType();
                Object value = null;
                if (fm.isPersistent()) {
                    Object origValue = stateManager.getField(i);
                    value = toCacheValue(fm, origValue, type);
                    // For type 29, toCacheValue returns a different object only when it swapped a
                    // persistent object for its id.
                    if (type == 29 && value != origValue)
                        loadStates[i] = LOAD_ID;
                    if (value == MARKER) {
                        value = wrapCollection(origValue, type, fm.getCollectionElementType(), fmd[i].getMapKeyType());
                        // The property is read by setting it to null and putting back whatever
                        // came out. An ObjectExtraInfoData result is kept together with the
                        // rebuilt collection.
                        Object data = stateManager.setProperty(fm, null);
                        if (data != null)
                            stateManager.setProperty(fm, data);
                        if (data instanceof ObjectExtraInfoData)
                            value = new ObjectExtraInfo(value, data);
                    }
                }
                values[i] = value;
            }
        }
    }

    /**
     * Called only after toCacheValue returned MARKER, so type is array, list or map. Nested
     * arrays, lists or maps as elements, or as map keys, make the whole field cache as null.
     * Elements are converted without field metadata, so persistent elements become ids.
     */
    private Object wrapCollection(Object value, byte type, byte elementType, byte keyType) {
        if (isCollectionType(elementType))
            return null;
        switch (type) {
            case 21: // array
                Object[] dest = ObjectCopy.convertArray(value, true);
                for (int i = 0; i < dest.length; i++) {
                    dest[i] = toCacheValue(null, dest[i], elementType);
                }
                return dest;
            case 25: // list
                Collection src = (Collection) value;
                int size = src.size();
                // Guards against a collection that reports a negative size; the capacity then
                // falls back to 16.
                if (size < 0)
                    size = 16;
                ArrayList beans = new ArrayList(size);
                for (Object element : src)
                    beans.add(toCacheValue(null, element, elementType));
                return beans;
            case 27: // map
                if (isCollectionType(keyType))
                    return null;
                Map srcm = (Map) value;
                size = srcm.size();
                if (size < 0)
                    size = 16;
                Map destm = new HashMap(size * 4 / 3 + 1);
                for (Object element : srcm.entrySet()) {
                    Map.Entry entry = (Map.Entry) element;
                    destm.put(toCacheValue(null, entry.getKey(), keyType),
                            toCacheValue(null, entry.getValue(), elementType));
                }
                return destm;
        }
        // Reached only for a type other than the three handled above.
        throw new InternalError("invalid type: " + type);
    }

    private static boolean isCollectionType(byte type) {
        return type == 21 || type == 25 || type == 27;
    }

    /**
     * Converts one value to its cached form. fm is null for elements and keys, which makes type 22
     * values always become ids and leaves type 28 values uncopied.
     */
    private Object toCacheValue(FieldMetaData fm, Object value, byte type) {
        if (value == null)
            return null;
        Object valueId;
        switch (type) {
            case 19:
            case 20:
                value = ObjectCopy.copy(value);
                break;
            case 21:
            case 25:
            case 27:
                value = MARKER;
                break;
            case 22:
                // A reference is cached as its object id, and loadField looks it up again. An
                // embedded object is kept as a copy of the object itself.
                if (fm == null || !fm.isEmbedded())
                    value = JDOHelper.getObjectId(value);
                else
                    value = ObjectCopy.copy(value, true, true);
                break;
            case 28:
                if (fm != null && !fm.isSafeLob())
                    value = ObjectCopy.copy(value, true, true);
                break;
            // A type 29 value becomes its object id only when the object is persistent and has
            // one; otherwise the object itself is cached.
            case 29:
                valueId = null;
                if (JDOHelper.isPersistent(value))
                    valueId = JDOHelper.getObjectId(value);
                if (valueId != null)
                    value = valueId;
                break;
            default:
                break;
            case 33:
                value = fm.getFieldExternalizer().toExternalizable(value);
                break;
        }
        return value;
    }

    /**
     * Returns a copy of this snapshot where each field this one lacks takes value and state from
     * firstOd. Example: field 3 at LOAD_NO here and LOAD_ID in firstOd ends as LOAD_ID with
     * firstOd's value. firstOd is indexed by this snapshot's length, so both need the same field
     * count.
     */
    public OriginData merge(OriginData firstOd) {
        OriginData retval = (OriginData) this.clone();
        for (int i = 0; i < values.length; i++) {
            if (loadStates[i] == OriginData.LOAD_NO && firstOd.loadStates[i] != OriginData.LOAD_NO) {
                retval.loadStates[i] = firstOd.loadStates[i];
                retval.values[i] = firstOd.values[i];
            }
        }
        return retval;
    }

    /**
     * The policy comes from the invalid-reference-policy extension in the class hierarchy, mapped
     * through STRING_TO_CONST, or else from the configured default. Policy 0 logs the exception as
     * a warning and 1 rethrows it. Any other value ignores it.
     */
    private void handleInvalidReference(StateManagerImpl stateManager, Object value, JDOException e) {
        Map cs = ClassMetaData.InvalidReferenceConsts.STRING_TO_CONST;
        Integer defPolicy = IntegerProvider.get(stateManager.persistenceManager.getConfiguration().getJCredoCore()
                .getDefaultInvalidReferencePolicy());
        Integer etmp = (Integer) stateManager.classMetaData.getExtensionInHierarchy("invalid-reference-policy", cs, defPolicy);
        switch (etmp) {
            case 0:
                Level level = Level.WARNING;
                PersistenceManagerFactoryImpl.logger.log(level, "Can not find referenced object", e);
                break;
            case 1:
                throw e;
            default:
                break;
        }
    }

    /**
     * Looks the id up through the persistence manager without validation. Returns null when the
     * lookup fails and the policy does not rethrow.
     */
    private Object resolveReference(StateManagerImpl stateManager, Object value) {
        try {
            return stateManager.persistenceManager.getObjectById(value, false);
        } catch (JDOException e) {
            handleInvalidReference(stateManager, value, e);
        }
        return null;
    }

    /**
     * Types 19 and 20 are copied and type 22 ids are looked up. Every other type passes through
     * unchanged.
     */
    private Object resolveValue(StateManagerImpl stateManager, Object value, byte type) {
        if (value == null)
            return null;
        switch (type) {
            case 19:
            case 20:
                value = ObjectCopy.copy(value);
                break;
            case 22:
                value = resolveReference(stateManager, value);
                break;
        }
        return value;
    }

}
