/*
 * Tracks one persistable instance for a persistence manager. A flag byte per field records whether
 * it is loaded, dirty or flushed, and a State object moves the instance through its lifecycle via
 * changeState. The instance's provided/replacing callbacks go to the active field manager: the
 * snapshot while STORING_FLAG is set, otherwise the current fieldManager, which methods swap in
 * and restore around provide/replace loops. Reads load fields lazily from the data store. Writes
 * pass through prepareFieldWrite, and a key change rebuilds the object id and rebinds it.
 * initialize must run before most methods, since they use persistable; store and rollback keep and
 * reapply a before-image.
 */
package com.pridevia.jcredo.core;

import com.pridevia.jcredo.core.DetachInfo.VisitInfo;
import com.pridevia.jcredo.core.lifecycle.State;
import com.pridevia.jcredo.excp.ClosedException;
import com.pridevia.jcredo.excp.FieldNotFoundException;
import com.pridevia.jcredo.excp.OptimisticTransactionViolationException;
import com.pridevia.jcredo.excp.TransactionRequiredException;
import com.pridevia.jcredo.util.ObjectExtraInfo;
import com.pridevia.jcredo.util.TemporaryFM;
import com.pridevia.jcredo.wrappers.Wrapper;
import com.pridevia.jcredo.wrappers.WrapperHelper;
import com.pridevia.util.Equals;
import com.pridevia.util.IntegerProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import javax.jdo.InstanceCallbacks;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.PersistenceCapable.ObjectIdFieldConsumer;
import javax.jdo.spi.PersistenceCapable.ObjectIdFieldManager;
import javax.jdo.spi.PersistenceCapable.ObjectIdFieldSupplier;
import javax.jdo.spi.StateManager;

/**
 * Business object state manager.
 * Monitors field access and marks them as dirty or loaded.
 * Associates business object OID with IDKey.
 * Tracks state changes.
 */
public class StateManagerImpl implements StateManager, ObjectIdFieldManager {
	/**
	 * Bit values inside each fieldFlags byte. LOADED_FLAG, 0 and the all-ones byte are also used
	 * as whole stateFlags values; these match JDO's LOAD_REQUIRED, READ_WRITE_OK and READ_OK.
	 */
	static final byte LOADED_FLAG = 1; 
	static final byte DIRTY_FLAG  = 2;
	static final byte FLUSHED_FLAG= 4;

	/**
	 * A single instance is shared by every manager; clear installs it as fieldManager while it
	 * replaces the non-key fields.
	 */
	private static final ObjectIdFieldManager DEFAULT_FIELD_MANAGER= new DefaultFieldManager();
	final PersistenceManagerImpl persistenceManager;
	/**
	 * Once set, every enterManager call throws its user exception, so every guarded operation
	 * fails.
	 */
	private ClosedException closedException;
	ClassMetaData classMetaData;
	/**
	 * One flag byte per persistent field, indexed like classMetaData.getPersistentFields();
	 * replaceMeta reallocates it when the metadata changes.
	 */
	byte[] fieldFlags;
	State state = State.TRANSIENT;
	/**
	 * Value handed to the instance by replacingFlags; updateStateFlags pushes each change with
	 * jdoReplaceFlags.
	 */
	byte stateFlags;
	PersistenceCapable persistable;
	private InstanceCallbacks callbacks;
	/**
	 * Reset by initialize, commitState and rollbackState.
	 */
	boolean pendingFlush;
	Object objectId;
	private Comparable version;
	/**
	 * Receives the provide/replace callbacks. clear, detachObject and provideFieldsWith swap it
	 * and restore it in finally blocks, so a failure never leaves a temporary manager installed.
	 */
	private ObjectIdFieldManager fieldManager;
	/**
	 * During preFlush, both of these managers are fed only the dirty fields.
	 */
	private final ObjectIdFieldManager preFlushManager;
	private final ObjectIdFieldManager traverseManager;
	/**
	 * Before-image built by store and consumed by rollback; while STORING_FLAG is set it is also
	 * the active field manager.
	 */
	private ExtraInfoFieldManager savedState;
	/**
	 * Per-field extra values keyed by FieldMetaData; setProperty drops the map when its last entry
	 * is removed.
	 */
	private Map properties;
	/**
	 * Bit set over the *_FLAG constants below, changed only through setManagerFlag.
	 */
	private int managerFlags;
	private static final int STORING_FLAG = 0x01;
	private static final int LOADING_FLAG = 0x02;
	private static final int WRAP_SCO_FLAG = 0x04;
	private static final int RESERVED_FLAG = 0x08;
	private static final int OBJECT_ID_INVALID_FLAG = 0x10;
	private static final int TRAVERSE_DISABLED_FLAG = 0x20;
	
	/**
	 * persistable stays null until initialize, so isInited is false and the field callbacks are
	 * not usable yet.
	 */
	public StateManagerImpl(PersistenceManagerImpl persistenceManager, ClassMetaData classMetaData) {
		this.classMetaData = classMetaData;
		this.persistenceManager = persistenceManager;
		this.preFlushManager = new NullCheckingFieldManager(this);
		this.traverseManager = new PersistOnStoreFieldManager(this);
		this.fieldManager = new TemporaryFM();
		this.fieldFlags = new byte[classMetaData.getPersistentFields().length];
	}

	/**
	 * Sets the loaded bit of each field whose metadata is persistent; the dirty and flushed bits
	 * are left as they are.
	 */
	private void markLoadedPersistentFields() {
		FieldMetaData[] fields= classMetaData.getPersistentFields();
		for (int i = 0; i < fieldFlags.length; i++) {
			if (fields[i].isPersistent())
				setLoadedFlag(i, true);
		}
	}
	
	/**
	 * Allowed only before initialize. The same metadata keeps the existing flags; other metadata
	 * gets a fresh all-zero flag array sized to its fields.
	 */
	public void replaceMeta(ClassMetaData classMetaData) {
		if (isInited())
			throw new JDOFatalInternalException("replaceMeta is not possible after init");
		if (classMetaData != this.classMetaData) {
			this.classMetaData = classMetaData;
			this.fieldFlags = new byte[classMetaData.getPersistentFields().length];
		}
	}

	/**
	 * position is a bit mask; false clears those bits and true sets them.
	 */
	private void setManagerFlag(boolean flag, int position) {
		if (!flag)
			managerFlags &= (~position);
		else
			managerFlags |= position;
	}

	private boolean hasManagerFlag(int position) {
		return (managerFlags & position) != 0;
	}
	
	void initialize(PersistenceCapable instance, State state, Object id) {
		// Every per-instance value is reset first, so a reused manager carries nothing over from a
		// previous binding.
		pendingFlush = false;
		version = null;
		objectId = null;
		resetFieldFlags();
		stateFlags = 0;
		managerFlags = 0;
			
		// Key fields are marked loaded at once, so reading them never triggers a data store load.
		if (isApplicationIdentity()) {
			FieldMetaData[] f = classMetaData.getPKFields();
			for (int i = 0; i < f.length; ++i)
				setLoadedFlag(f[i].getIndex(), true);
		}
		
		objectId = id;
		
		this.persistable = instance;
		// The instance must point at this manager before setStateFlags, because updateStateFlags
		// calls persistable.jdoReplaceFlags, which calls back into replacingFlags here.
		instance.jdoReplaceStateManager(this);
		// The interface class is looked up once and cached in a static; callbacks stays null
		// unless the instance implements it.
		callbacks = (instanceCallbacksClass == null ? (instanceCallbacksClass = loadClass("javax.jdo.InstanceCallbacks")) : instanceCallbacksClass).isInstance(instance) ? (InstanceCallbacks)instance : null;
		
		setStateFlags(LOADED_FLAG);
		// A null state argument reuses the manager's current state. this.state is reset to
		// TRANSIENT so that changeState sees a change and runs initManager, unless the reused
		// state is itself TRANSIENT.
		if (this.state != null && state == null) {
			state = this.state;
			this.state = State.TRANSIENT;
		}
		if (state == null)
			throw new JDOFatalInternalException("No init state");
		
		changeState(state);
		
		if (isNew(instance) && classMetaData.getAutoGeneratePK() != null)
			setManagerFlag(true, OBJECT_ID_INVALID_FLAG);

		// A null old id registers a first binding rather than a move.
		persistenceManager.bind(this, null);
	}

	/**
	 * Returns true once an instance has been bound to this manager.
	 */
	public boolean isInited() {
		return persistable != null;
	}

	public Object getField(String name) {
		FieldMetaData field = classMetaData.getField(name);
		if (field == null)
			throw new FieldNotFoundException(name, classMetaData);
		return getFieldValue(field);
	}

	public final Object getField(int index) {
		return getFieldValue(classMetaData.getPersistentFields()[index]);
	}

	public final ClassMetaData getMetaData() {
		return classMetaData;
	}

	private Object getFieldValue(FieldMetaData field) {
		// Key fields pass without loading. Otherwise isLoaded may load the field, so this throws
		// only when loading leaves the field unloaded; outside a transaction, isLoaded may throw
		// TransactionRequiredException first.
		if (!isFieldAvailable(field))
			throw new JDOFatalInternalException("getField isLoadedOrPK() returns false");
		int index = field.getIndex();
		// Codes 0 to 7 are boxed as byte, boolean, char, short, int, long, float and double; every
		// other code, 18 included, is returned by fetchObjectField as stored.
		switch (field.getType()) {
		case 0:
			return new Byte(fetchByteField(index));
		case 1:
			return fetchBooleanField(index) ? Boolean.TRUE : Boolean.FALSE;
		case 2:
			return new Character(fetchCharField(index));
		case 3:
			return new Short(fetchShortField(index));
		case 4:
			return IntegerProvider.get(fetchIntField(index));
		case 5:
			return new Long(fetchLongField(index));
		case 6:
			return new Float(fetchFloatField(index));
		case 7:
			return new Double(fetchDoubleField(index));
		default:
			return fetchObjectField(index);
		}
	}

	/**
	 * Unlike getField, this never loads: an unloaded field gives null, the same result as a loaded
	 * field holding null.
	 */
	public Object getLoadedField(FieldMetaData field) {
		int index = field.getIndex();
		if (!isFieldLoaded(index))
			return null;
		return getFieldValue(field);
	}

	/**
	 * A negative type means the code is looked up in the metadata. Numeric codes accept any Number
	 * and narrow it, so an Integer 300 stored as type 0 becomes the byte 44.
	 */
	final void storeTypedField(int index, byte type, Object value) {
		if (type < 0)
			type = classMetaData.getPersistentFields()[index].getType();
		switch (type) {
		case 0:
			storeByteField(index, ((Number)value).byteValue());
			break;
		case 1:
			storeBooleanField(index, ((Boolean)value).booleanValue());
			break;
		case 2:
			storeCharField(index, ((Character)value).charValue());
			break;
		case 3:
			storeShortField(index, ((Number)value).shortValue());
			break;
		case 4:
			storeIntField(index, ((Number)value).intValue());
			break;
		case 5:
			storeLongField(index, ((Number)value).longValue());
			break;
		case 6:
			storeFloatField(index, ((Number)value).floatValue());
			break;
		case 7:
			storeDoubleField(index, ((Number)value).doubleValue());
			break;
		case 18:
			storeStringField(index, (String)value);
			break;
		default:
			storeObjectField(index, value);
			break;
		}
	}

	/**
	 * Goes through this manager's own set*Field methods, so the write takes the full path: state
	 * change, load, dirty mark and key-driven id rebuild. For primitive codes, a null old or new
	 * value throws NullPointerException on unboxing.
	 */
	final void setTypedField(int index, byte type, Object oldValue, Object newValue) {
		if (type < 0)
			type = classMetaData.getPersistentFields()[index].getType();
		switch (type) {
		case 0:
			// Both the old and the new value may be any Number, and both are narrowed to byte.
			setByteField(persistable, index, ((Number)oldValue).byteValue(), ((Number)newValue).byteValue());
			break;
		case 1:
			setBooleanField(persistable, index, ((Boolean)oldValue).booleanValue(), ((Boolean)newValue).booleanValue());
			break;
		case 2:
			setCharField(persistable, index, ((Character)oldValue).charValue(), ((Character)newValue).charValue());
			break;
		case 3:
			setShortField(persistable, index, ((Number)oldValue).shortValue(), ((Number)newValue).shortValue());
			break;
		case 4:
			setIntField(persistable, index, ((Number)oldValue).intValue(), ((Number)newValue).intValue());
			break;
		case 5:
			setLongField(persistable, index, ((Number)oldValue).longValue(), ((Number)newValue).longValue());
			break;
		case 6:
			setFloatField(persistable, index, ((Number)oldValue).floatValue(), ((Number)newValue).floatValue());
			break;
		case 7:
			setDoubleField(persistable, index, ((Number)oldValue).doubleValue(), ((Number)newValue).doubleValue());
			break;
		case 18:
			setStringField(persistable, index, (String)oldValue, (String)newValue);
			break;
		default:
			setObjectField(persistable, index, oldValue, newValue);
			break;
		}
	}

	/**
	 * Key value was changed, for new instances only,
	 * copies this value to objectID.
	 */
	public final void setAutoGeneratePKField(FieldMetaData f, Number value) {
		// Only key fields are accepted. The value is put into fieldManager, the instance copies it
		// in through replacing*Field, and then the id is rebuilt from the key fields.
		if (!f.isPK())
			throw new JDOFatalInternalException("no-primary field " + String.valueOf(f.getFullName()));
		int index = f.getIndex();
		switch (f.getType()) {
		case 0:
			fieldManager.storeByteField(index, value.byteValue());
			break;
		case 3:
			fieldManager.storeShortField(index, value.shortValue());
			break;
		case 4:
			fieldManager.storeIntField(index, value.intValue());
			break;
		case 5:
			fieldManager.storeLongField(index, value.longValue());
			break;
		// These codes store the Number object unchanged instead of narrowing it to a primitive.
		case 8:
		case 11:
		case 12:
		case 13:
		case 16:
			fieldManager.storeObjectField(index, value);
			break;
		default:
			throw new JDOUserException("Unsupported auto-generate type for field " + String.valueOf(f.getFullName()));
		}
		persistable.jdoReplaceField(index);
		// setObjectId throws unless the state is new, and does nothing if the rebuilt id equals
		// the current one.
		assignObjectId();
		setManagerFlag(false, OBJECT_ID_INVALID_FLAG);
	}

	public final void setDatastoreObjectId(Object oid) {
		// Allowed only for identity type 0; that is the type whose id computeObjectId treats as an
		// IDKey.
		if (classMetaData.getIdentityType() != 0)
			throw new JDOFatalInternalException();
		setObjectId(oid);
		setManagerFlag(false, OBJECT_ID_INVALID_FLAG);
	}

	final DetachedVersionInfo getDetachedVersionInfo() {
		// The instance provides this fixed field index into the active manager, which is then read
		// back. An Object[] is rebuilt into a DetachedVersionInfo, an existing one is taken as is,
		// and anything else, null included, gives null.
		persistable.jdoProvideField(-1073741824);
		Object o = ((ObjectIdFieldSupplier)getActiveFieldManager()).fetchObjectField(-1073741824);
		DetachedVersionInfo info = null;
		if (o instanceof Object[])
			info = new DetachedVersionInfo((Object[])o);
		else if (o instanceof DetachedVersionInfo)
			info = (DetachedVersionInfo)o;
		return info;
	}
	
	private void storeDetachedVersionInfo(PersistenceCapable dest, DetachedVersionInfo info) {
		((ObjectIdFieldConsumer)getActiveFieldManager()).storeObjectField(-1073741824, info.writeReplace());
		dest.jdoReplaceField(-1073741824);
	}
	
	Object detachObject(DetachInfo detachInfo) {
		// A null visit entry means this instance is not part of the detach, so nothing is
		// returned.
		VisitInfo detachedInfo = detachInfo.getVisitInfo(this);
		if (detachedInfo == null)
			return null;
		PersistenceCapable detachedInstance = (PersistenceCapable)detachedInfo.object;
		// Visit state 0 is untouched, 1 means fields are being copied and 2 means done. A non-zero
		// state returns the same copy, so cyclic references end at the copy already being built.
		if (detachedInfo.state != 0)
			return detachedInstance;
		detachedInfo.state = 1;
		
		DetachFieldManager detachFieldManager = new DetachFieldManager(this, detachInfo);
		FieldMetaData[] fields = classMetaData.getPersistentFields();
		// Unloaded included fields are loaded first. The detach manager is installed only for each
		// provide/replace pair: the value flows out of the managed instance and into the detached
		// copy, and the usual manager is restored after every field.
		ObjectIdFieldManager savedFM = fieldManager;
		boolean[] fieldsLoaded = new boolean[fields.length];
		for (int i = 0; i < fields.length; i++) {
			FieldMetaData f = fields[i];
			if (f.isPersistent() && detachInfo.isFieldIncluded(f)) {
				if (!isFieldLoaded(i))
					loadField(i);
				fieldManager = detachFieldManager;
				try {
					persistable.jdoProvideField(i);
					detachedInstance.jdoReplaceField(i);
				} finally {
					fieldManager = savedFM;
				}
				// Records, per field, whether the detach manager reported a first visit for it;
				// the result is written into the copy as version info.
				fieldsLoaded[i] = detachFieldManager.isFirstVisit();
			}
		}
		storeDetachedVersionInfo(detachedInstance, new DetachedVersionInfo(this, fieldsLoaded));
		// The copy is cut off from this manager only after every field and the version info are
		// written.
		detachedInstance.jdoReplaceStateManager(null);
		detachedInfo.state = 2;

		return detachedInstance;
	}
	
	void detachFieldsInto(DetachInfo detachInfo) {
		// A dirty instance may be detached only when detachInfo allows it.
		if (isDirty(persistable) && !detachInfo.isDetachDirty())
			throw new JDOUserException("Detaching dirty PC is disabled", persistable);
		VisitInfo detachedInfo = detachInfo.getVisitInfo(this);
		// Reuses the copy already registered for this manager, or creates one bound to this
		// manager.
		Object detachedInstance = detachedInfo == null ? persistable.jdoNewInstance(this) : detachedInfo.object;
		// markVisited returns false for an instance already handled, which stops recursion through
		// cyclic references.
		if (!detachInfo.markVisited(this, detachedInstance))
			return;
		FieldDetacher fieldDetacher = new FieldDetacher(this, detachInfo);
		FieldMetaData[] fields = classMetaData.getPersistentFields();
		for (int i = 0; i < fields.length; i++) {
			FieldMetaData f = fields[i];
			if (f.isPersistent() && detachInfo.isFieldIncluded(f)) {
				if (!isFieldLoaded(i))
					loadField(i);
				// Only fields the detacher accepts are fetched and handed to it; every included
				// field is still loaded first.
				if (fieldDetacher.isDetachableField(f))
					fieldDetacher.detachField(fetchObjectField(i));
			}
		}
	}

	private boolean isFieldAvailable(FieldMetaData field) {
		return field.isPK() || isLoaded(persistable, field.getIndex());
	}

	/**
	 * Two passes, one to count and one to fill, so the array is exactly sized. Flags {1, 0, 3}
	 * give indexes [0, 2], since 3 also has the loaded bit.
	 */
	private int[] getLoadedFieldIndexes() {
		int count = 0;
		for (int i = 0; i < fieldFlags.length; i++) {
			if (isFieldLoaded(i))
				count++;
		}
		int[] loaded = new int[count];
		count = 0;
		for (int i = 0; i < fieldFlags.length; i++) {
			if (isFieldLoaded(i))
				loaded[count++] = i;
		}
		return loaded;
	}

	public void rollback() {
		// With restore-values off, rollback leaves values and flags untouched; the lifecycle state
		// is not changed here either way.
		if (persistenceManager.currentTransaction().getRestoreValues()) {
			if (savedState != null) {
				PersistenceCapable target = savedState.instance;
				// The field flags come back from the snapshot first, so the fields loaded in the
				// snapshot are copied back, also after a flushed delete cleared them. The state
				// flags come from the snapshot too. Without a snapshot, all values are cleared, so
				// they load again on next access.
				System.arraycopy(savedState.fieldFlags, 0, fieldFlags, 0, fieldFlags.length);
				// Copies the snapshot instance's values for the restored loaded fields back into
				// the managed instance.
				persistable.jdoCopyFields(target, getLoadedFieldIndexes());
				setStateFlags(savedState.state);
				savedState = null;
			} else {
				clear();
			}
		}
	}

	void commitState() {
		// The state's commit may replace objectId; the reference comparison then rebinds the
		// manager under the new id, passing the old one.
		Object oid = objectId;
		changeState(state.commit(this));
		pendingFlush = false;
		if (oid != objectId)
			persistenceManager.bind(this, oid);
	}

	void rollbackState() {
		changeState(state.rollback(this));
		pendingFlush = false;
	}

	void makeTransactional() {
		changeState(state.transactional(this));
	}

	void makeTransient() {
		changeState(state.transient_(this));
	}

	void makeDeleted() {
		changeState(state.delete(this));
	}

	void makeNonTransactional() {
		changeState(state.nonTransactional(this));
	}

	void evictState() {
		changeState(state.evict(this));
	}

	void refreshState() {
		// New and non-persistent instances have nothing in the data store to refresh from.
		if (state.isNew())
			return;
		if (!state.isPersistent())
			return;
		Comparable ver = persistenceManager.getDataStore().getVersion(classMetaData, objectId);
		// A clean instance whose version matches, or that has nothing loaded yet, only reloads the
		// default fetch set. A dirty or outdated one is fully cleared and then reloaded, lazily
		// fetched fields included.
		if (!state.isDirty() && (getLoadedFieldIndexes().length <= 0 || sameVersion(ver)))
			loadFromDataStore();
		else {
			clear();
			loadUnfetchedFields();
		}
		// The version is compared before it is overwritten; after that the state's refresh
		// transition runs.
		setVersion(ver);
		changeState(state.refresh(this));
	}

	public final void clear() {
		clear(true);
	}

	/**
	 * jdoPreClear runs before any value is touched. Key fields are skipped, so the id stays
	 * derivable. saved false keeps the before-image for a later rollback.
	 */
	public void clear(boolean saved) {
		if (callbacks != null)
			callbacks.jdoPreClear();
		FieldMetaData[] fields = classMetaData.getPersistentFields();
		ObjectIdFieldManager saveFM = fieldManager;
		try {
			fieldManager = DEFAULT_FIELD_MANAGER;

			for (int i = 0; i < fields.length; ++i)
				if (!fields[i].isPK())
					persistable.jdoReplaceField(i);
			
			setLoaded(false);
			setDirty(false);
			
			if (properties != null)
				properties.clear();
		
			if (saved)
				clearStored();
		} finally {
			fieldManager = saveFM;
		}
	}

	private void resetFieldFlags() {
		Arrays.fill(fieldFlags, (byte)0);
	}

	/**
	 * Key and non-persistent fields keep their loaded bit. Without an id, flags are not pushed.
	 * Loading true turns stateFlags 1 into -1 and keeps any other value, while false always sets
	 * 1.
	 */
	public void setLoaded(boolean isLoaded) {
		FieldMetaData[] fields = classMetaData.getPersistentFields();
		for (int i = 0, n = fieldFlags.length; i < n; ++i) {
			FieldMetaData f = fields[i];
			if (!f.isPK() && f.isPersistent())
				setLoadedFlag(i, isLoaded);
		}
		
		if (objectId == null)
			return;
		
		updateStateFlags(isLoaded ? (stateFlags == LOADED_FLAG ? (byte)~0x0 : stateFlags) : LOADED_FLAG, true);
	}

	/**
	 * Clearing dirty clears the flushed bit too, while setting dirty leaves it as it is. Flags:
	 * dirty true sets 0; false turns 0 into -1 and keeps any other value, so 1 stays 1.
	 */
	public void setDirty(boolean isDirty) {
		for (int i = 0, n = fieldFlags.length; i < n; ++i) {
			if (!isPrimaryKeyField(i)) {
				setDirtyFlag(i, isDirty);
				if (!isDirty)
					setFlushedFlag(i, false);
			}
		}

		if (objectId == null)
			return;
		
		updateStateFlags(isDirty ? 0 : stateFlags == 0 ? (byte)~0x0 : stateFlags, true);
	}

	public void store() {
		// Only the first store in a transaction takes a snapshot; later calls return until
		// rollback or clearStored drops it.
		if (!persistenceManager.currentTransaction().getRestoreValues())
			return; 
		
		if (savedState != null)
			return;

		try {
			// While this flag is set, the provided/replacing callbacks of this manager go to
			// savedState instead of fieldManager.
			setManagerFlag(true, STORING_FLAG);
			savedState = new ExtraInfoFieldManager(this);

			PersistenceCapable target = savedState.instance;
			
			int[] indexes = getLoadedFieldIndexes();			
			// Copies only the loaded fields from the managed instance into the snapshot instance.
			target.jdoCopyFields(persistable, indexes);

			FieldMetaData[] fields = classMetaData.getPersistentFields();
			for (int i = 0; i < indexes.length; ++i) {
				int index = indexes[i];
				// Fields of wrapped types are also passed out of and back into the snapshot
				// instance, with savedState as the active manager.
				if (savedState.isWrappedType(fields[index].getType())) {
					target.jdoProvideField(index);
					target.jdoReplaceField(index);
				}
			}
		} finally {
			setManagerFlag(false, STORING_FLAG);
		}
	}

	public void clearStored() {
		savedState = null;
	}

	void preCommitState() {
		changeState(state.preCommit(this));
	}

	public void checkOptimisticClean() {
		// An unchanged data store version is the only case that passes; any difference throws.
		Comparable cv = persistenceManager.getDataStore().getVersion(classMetaData, objectId);
		if (!sameVersion(cv))
			throw new OptimisticTransactionViolationException(this);
	}

	/**
	 * Only dirty fields are provided; the manager that was installed comes back even if a callback
	 * throws.
	 */
	private void provideFieldsWith(ObjectIdFieldManager manager) {
		ObjectIdFieldManager saveFM = fieldManager;
		try {
			fieldManager = manager;
			for (int i = 0, n = fieldFlags.length; i < n; ++i) {
				if (isFieldDirty(i))
					persistable.jdoProvideField(i);
			}
		} finally {
			fieldManager = saveFM;
		}
	}

	/**
	 * Provides the dirty fields to the pre-flush field manager.
	 */
	private void provideDirtyFieldsForFlush() {
		provideFieldsWith(preFlushManager);
	}

	/**
	 * Provides the dirty fields to the traverse field manager.
	 */
	private void provideTraverseFields() {
		provideFieldsWith(traverseManager);
	}

	public void preFlush() {
		// Order matters: the null-checking pass runs before traversal, and the new key id is
		// assigned last, once related objects have been handled.
		provideDirtyFieldsForFlush();
		if (!isTraverseDisabled())
			provideTraverseFields();
		assignNewObjectId();
	}

	public void preStore() {
		if (callbacks != null)
			callbacks.jdoPreStore();
		preFlush();
	}

	void preFlushState() {
		state.preFlush(this);
	}

	void flushState() {
		// With traversal disabled, a field counts as flushed only if its property is Boolean.TRUE;
		// that property is removed as the field is marked.
		if (isTraverseDisabled()) {
			if (properties != null) {
			    FieldMetaData[] fields = classMetaData.getPersistentFields();
				for (int i = 0; i < fields.length; i++) {
					if (Boolean.TRUE.equals(properties.get(fields[i]))) {
						setProperty(fields[i], null);
						setFlushedFlag(i, true);
						// Removing the last property sets the map to null, so the loop must stop
						// before the next get.
						if (properties == null)
							break;
					}
				}
			}
		} else {
		    // Otherwise every field, dirty or not, is marked flushed.
		    for (int i = 0; i < fieldFlags.length; i++)
		    	setFlushedFlag(i, true);
		}
		
		// An instance with fields still to load keeps 1 (must-load), so those fields load on read.
		setStateFlags(stateFlags == LOADED_FLAG ? LOADED_FLAG : (byte)~0x00);
		// As in commitState, an id replaced during the flush transition is rebound under the new
		// id.
		Object oid = objectId;
		changeState(state.flush(this));
		if (oid != objectId)
			persistenceManager.bind(this, oid);
	}


	void setTraverseDisabled(boolean disabled) {
		setManagerFlag(disabled, TRAVERSE_DISABLED_FLAG);
	}
	
	/**
	 * Returns true when traversal of related fields is disabled on flush.
	 */
	public final boolean isTraverseDisabled() {
		return hasManagerFlag(TRAVERSE_DISABLED_FLAG);
	}

	private boolean isApplicationIdentity() {
		return classMetaData.getIdentityType() == 1;
	}

	private void assignNewObjectId() {
		// A new, not deleted instance with identity type 1 has its id rebuilt from the current key
		// values.
		if (state.isNew() && !state.isDeleted() && isApplicationIdentity())
			assignObjectId();
	}

	public void preDelete() {
		// jdoPreDelete runs even for a new instance, which then returns without cascading.
		if (callbacks != null)
			callbacks.jdoPreDelete();

		if (state == State.PERSISTENT_NEW)
			return;
				
		FieldMetaData[] fields = classMetaData.getPersistentFields();
		for (int i = 0; i < fields.length; ++i) {
			FieldMetaData n = fields[i];
			// Only persistent, non-embedded dependent fields cascade. Fetching them loads them if
			// needed, so a delete may read from the data store.
			if (n.isPersistent() && !n.isEmbedded() && n.isDependent()) {
				switch (n.getType()) {
				// Code 21 is read as an Object[] and code 25 as a Collection. Both cascade only
				// when the element type is 22, the code the next case deletes as a single
				// persistent object.
				case 21:
					if (n.getCollectionElementType() == 22) {
						Object[] values = (Object[])fetchObjectField(n.getIndex());
						if (values != null)
							persistenceManager.deletePersistentAll(values);
					}
					break;
				case 25:
					if (n.getCollectionElementType() == 22) {
						Collection collection = (Collection)fetchObjectField(n.getIndex());
						if (collection != null)
							persistenceManager.deletePersistentAll(collection);
					}
					break;
				case 22:
				case 29:
					{
						Object f = fetchObjectField(n.getIndex());
						// Only an object that is already persistent is deleted; null and transient
						// values are skipped.
						if (JDOHelper.isPersistent(f))
							persistenceManager.deletePersistent(f);
					}
					break;
				case 27:
					// For a map, values are deleted when the element type is 22, keys when the key
					// type is 22, or both.
					if (n.getCollectionElementType() == 22 || n.getMapKeyType() == 22) {
						Map map = (Map)fetchObjectField(n.getIndex());
						if (map != null) {
							if (n.getCollectionElementType() == 22)
								persistenceManager.deletePersistentAll(map.values());
							if (n.getMapKeyType() == 22)
								persistenceManager.deletePersistentAll(map.keySet());
						}
					}
					break;
				}
			}
		}
		
	}

	/**
	 * Sets an object property, existing object is removed when value is null.
	 */
	public Object setProperty(FieldMetaData f, Object value) {
		// Returns the previous value. A null value removes the entry and drops the whole map when
		// it becomes empty, e.g. removing the only entry leaves properties null.
		if (properties == null)
			properties = new HashMap(4);
		if (value == null) {
			Object o = properties.remove(f);
			if (properties.isEmpty())
				properties = null; 
			return o;
		} else
			return properties.put(f, value);
	}

	public void unbind() {
		// Flags are zeroed and pushed while the instance still points here, because
		// jdoReplaceFlags calls back into replacingFlags.
		stateFlags = 0;
		persistable.jdoReplaceFlags();

		persistable.jdoReplaceStateManager(null);
		persistable = null;
		// objectId is cleared only after unbound runs, so the persistence manager can still read
		// the id during unbinding.
		persistenceManager.unbound(this);

		objectId = null;
	}

	void setClosedException(ClosedException closedException) {
		this.closedException = closedException;
	}

	/**
	 * fields holds FieldMetaData; true as soon as one of them is dirty, not flushed and not
	 * transactional.
	 */
	boolean hasUpdatableFieldIn(Set fields) {
		boolean[] u = getUpdatableFields();
		FieldMetaData[] s = classMetaData.getPersistentFields();
		
		for (int i = 0; i < u.length; ++i)
			if (u[i] && fields.contains(s[i]))
				return true;
		return false;
	}

	public void wrapSCOForceAll() {
		// The flag makes needsStore accept dirty fields too, so dirty values are rewrapped as
		// well; it is cleared even on failure.
		setManagerFlag(true, WRAP_SCO_FLAG);
		try {
			wrapSCO();
		} finally {
			setManagerFlag(false, WRAP_SCO_FLAG);
		}
	}
	
	public void wrapSCO() {
		FieldMetaData[] d = classMetaData.getPersistentFields();
		for (int i = 0; i < d.length; ++i) {
			// Loaded fields of codes 19, 25 and 27 are fetched and stored again, so
			// storeObjectField can put wrappers around them; unloaded fields are not loaded.
			if (isFieldLoaded(i)) {
				switch (d[i].getType()) {
				case 19:
				case 25:
				case 27:
					storeObjectField(i, fetchObjectField(i));
					break;
				default: // noop
				}
			}
		}
	}

	private void enterManager() {
		// The closed check comes before entering, so a closed manager is never entered. Each enter
		// is paired with leaveManager in a finally block.
		if (closedException != null)
			throw closedException.getUserException();
		persistenceManager.enter();
	}

	private void leaveManager() {
		persistenceManager.leave();
	}

	/**
	 * The flag byte is changed with |= and &=, which touch only the given bit.
	 */
	private void setFieldBit(int index, boolean b, byte bit) {
		if (b)
			fieldFlags[index] |= bit;
		else
			fieldFlags[index] &= ~bit;
	}

	private void setLoadedFlag(int index, boolean b) {
		setFieldBit(index, b, LOADED_FLAG);
	}

	private void setFlushedFlag(int index, boolean b) {
		setFieldBit(index, b, FLUSHED_FLAG);
	}

	public boolean[] getLoadedFields() {
		return matchFieldFlags(LOADED_FLAG, LOADED_FLAG);
	}

	public boolean[] getUpdatableFields() {
		boolean[] fields;
		// A field is updatable when it is dirty and not yet flushed: flags 3 give (3 & 6) = 2 and
		// match, while 7 gives 6 and does not. Transactional fields are then excluded.
		fields = matchFieldFlags((byte)(DIRTY_FLAG | FLUSHED_FLAG), DIRTY_FLAG);
		for (int i = 0; i < fields.length; ++i) {
			if (fields[i] && classMetaData.getPersistentFields()[i].isTransactional())
				fields[i] = false;
		}
		return fields;
	}

	private boolean[] matchFieldFlags(byte mask, byte expect) {
		// A field matches only when the masked bits equal expect exactly.
		boolean[] l = new boolean[fieldFlags.length];
		for (int i = 0; i < fieldFlags.length; i++)
			l[i] = (byte)(fieldFlags[i] & mask) == expect;
		return l;
	}

	final boolean isFieldTransactional(int index) {
		return classMetaData.getPersistentFields()[index].isTransactional();
	}

	final boolean isFieldLoaded(int index) {
		return (fieldFlags[index] & LOADED_FLAG) != 0;
	}

	private void setDirtyFlag(int index, boolean b) {
		setFieldBit(index, b, DIRTY_FLAG);
	}

	private boolean isFieldDirty(int index) {
		return (fieldFlags[index] & DIRTY_FLAG) != 0;
	}

	private void changeState(State newState) {
		// A repeated state does nothing, not even a transact call.
		if (state == newState)
			return;

		enterManager();
		try {
			// The transactional status is registered before the new state initializes this
			// manager.
			persistenceManager.transact(this, newState.isTransactional());
			newState.initManager(this);
			
			// flags are re-read only when moving into or out of the non-transactional state
			boolean notifyFlags = !((state != State.PERSISTENT_NON_TRANSACTIONAL && newState != State.PERSISTENT_NON_TRANSACTIONAL)
				|| newState == State.TRANSIENT);
			// The state is assigned before jdoReplaceFlags, so replacingFlags already answers for
			// the new state. Moving from non-transactional into TRANSIENT does not push flags.
			state = newState;
			if (notifyFlags)
				persistable.jdoReplaceFlags();
		} finally {
			leaveManager();
		}
	}

	private byte computeReplacingFlags() {
		// Outside the non-transactional state this always gives 1; inside it, the current
		// stateFlags.
		return state != State.PERSISTENT_NON_TRANSACTIONAL ? LOADED_FLAG : stateFlags;
	}

	private void prepareFieldWrite(int UID) {
		enterManager();
		try {
			State newState = null;
		    // Both branches call the state's preStore. Outside a transaction, writing a persistent
		    // instance also requires non-transactional write to be enabled.
		    if (persistenceManager.isInTransaction()) {
		    	newState = state.preStore(this);
			} else {
				if (!persistenceManager.currentTransaction().getNontransactionalWrite() && state.isPersistent()) {
					throw new JDOUserException("Attempt to use write without active transaction");
				}
				newState = state.preStore(this);
			}
		    if (newState != null)
		    	changeState(newState);
			
			// Only the first write of a field loads it, when it is unloaded, and sets its dirty
			// bit. Later writes skip straight to clearing flushed.
			boolean markDirty = !isFieldDirty(UID);
			if (markDirty) {
				if (!isFieldLoaded(UID)) {
					// LOADING_FLAG is set only for non-persistent instances, which makes
					// loadFromDataStore push flags 0 instead of -1.
					setManagerFlag(!isPersistent(persistable), LOADING_FLAG);
					try {
						loadField(UID);
					} finally {
						setManagerFlag(false, LOADING_FLAG);
					}
				}
				setDirtyFlag(UID, true);
			}
			// Every write clears flushed, so a field flushed earlier counts as updatable again.
			setFlushedFlag(UID, false);
			
			// Registration as transactional and dirty repeats on every write, not only the first.
			persistenceManager.transact(this, true);

			persistenceManager.dirty(this, UID);
		} finally {
			leaveManager();
		}
	}

	private void setStateFlags(byte value) {
		updateStateFlags(value, false);
	}

	private void updateStateFlags(byte value, boolean replace) {
		// With replace true, an unchanged value is not pushed; setStateFlags always pushes.
		if (replace && stateFlags == value)
			return;
		stateFlags = value;
		persistable.jdoReplaceFlags();
	}

	/**
	 * Invoked from enhanced PC. Returns internal flags.
	 */
	public byte replacingFlags(PersistenceCapable pc) {
		// A persistent, non-transactional instance always gets 1, whatever stateFlags holds.
		if (!state.isPersistent() || state.isTransactional())
			return stateFlags;
		
		return LOADED_FLAG;
	}

	public StateManager replacingStateManager(PersistenceCapable pc, StateManager sm) {
		// Any replacement manager, null included, is accepted.
		return sm;
	}

	public boolean isDirty(PersistenceCapable pc) {
		return state.isDirty();
	}

	public boolean isTransactional(PersistenceCapable pc) {
		return state.isTransactional();
	}

	public boolean isPersistent(PersistenceCapable pc) {
		return state.isPersistent();
	}

	/**
	 * Return true for new persistent instances, that have not yet being
	 * flushed.
	 */
	public boolean isNew(PersistenceCapable pc) {
		return state.isNew();
	}

	/**
	 * Checks if this instance has been deleted.
	 */
	public boolean isDeleted(PersistenceCapable pc) {
		return state.isDeleted();
	}

	/**
	 * Returns true for persistent instances that have been flushed.
	 */
	public boolean isFlushed() {
		return state.isFlushed();
	}

	/**
	 * Returns the most specific store operation for this transaction instance.
	 */
	public int getStoreOperation() {
		return state.getStoreOperation();
	}

	public PersistenceManager getPersistenceManager(PersistenceCapable pc) {
		return persistenceManager.getFacade();
	}

	public Transaction getTransaction() {
		return persistenceManager.currentTransaction();
	}

	public void makeDirty(PersistenceCapable pc, String name) {
		FieldMetaData f = classMetaData.getField(name);
		if (f == null) {
			throw new JDOFatalUserException("Field not found: " + String.valueOf(name));
		}
		// A wrapper marks its field dirty after the change, so it stays the value even where
		// the first dirty mark clears and reloads the field.
		Object value = getLoadedField(f);
		prepareFieldWrite(f.getIndex());
		// The wrapper is put back through fieldManager and jdoReplaceField directly, not
		// storeObjectField, so it is neither rewrapped nor blocked by needsStore's dirty check.
		if (value instanceof Wrapper) {
			fieldManager.storeObjectField(f.getIndex(), value);
			persistable.jdoReplaceField(f.getIndex());
		}
	}

	private Object createObjectId() {
		Object oid = persistable.jdoNewObjectIdInstance();
		persistable.jdoCopyKeyFieldsToObjectId(oid);
		return oid;
	}

	public Object getObjectIdForExternal() {
		if (!isObjectIdValid())
			persistenceManager.flushForInsertNoRelations(this);
		return computeObjectId();
	}

	private Object computeObjectId() {
		// Identity type 0 returns the stored IDKey with the manager's encoder attached; any other
		// type builds a new id object from the key fields on each call.
		if (classMetaData.getIdentityType() == 0)
			return ((IDKey)objectId).withEncoder(persistenceManager.getObjectIDEncoderDecoder());
		else
			return createObjectId();
	}

	public final Object getObjectId(PersistenceCapable pc) {
		return getObjectIdForExternal();
	}

	public final Object getObjectIdNoCopy() {
		return objectId;
	}

	public final boolean isObjectIdValid() {
	    return !hasManagerFlag(OBJECT_ID_INVALID_FLAG);
	}

	public Object getTransactionalObjectId(PersistenceCapable pc) {
		return computeObjectId();
	}

	public boolean isLoaded(PersistenceCapable pc, int index) {
		boolean loaded;
		enterManager();
		try {
			Transaction tx = persistenceManager.currentTransaction();
			// Reading outside an active transaction requires non-transactional read to be enabled.
			if (!tx.isActive() && !tx.getNontransactionalRead()) {
				throw new TransactionRequiredException();
			}
			// Non-persistent fields always count as loaded.
			if (!classMetaData.getPersistentFields()[index].isPersistent())
				return true;
			if (!isFieldLoaded(index)) {
				// The state's preLoad may already load the field; loadField runs only if it did
				// not.
				changeState(state.preLoad(this));
				if (!isFieldLoaded(index))
					loadField(index);
			}
			loaded = isFieldLoaded(index);
		} finally {
			leaveManager();
		}
		return loaded;
	}

	private void loadField(int fieldNo) {
		FieldMetaData field = classMetaData.getPersistentFields()[fieldNo];
		// A default-fetch field loads the whole default set. Any other field loads with the
		// still-unloaded members of its fetch group, e.g. group {a, b, c} with b loaded loads a
		// and c.
		if (field.defaultFetch())
			loadFromDataStore();
		else {
			FetchGroup group = field.getFetchGroup();
			Collection ungrouped;
			if (group == null)
				ungrouped = Collections.singleton(field);
			else {
				FieldMetaData[] grouped = group.getFields();
				ungrouped = new ArrayList(grouped.length);
				for (int i = 0; i < grouped.length; ++i) {
					if(!isFieldLoaded(grouped[i].getIndex()))
						ungrouped.add(grouped[i]);
				}
			}
			persistenceManager.getDataStore().loadLazy(this, ungrouped);
			// Loaded bits are set only after loadLazy returns, so a failed load leaves them clear.
			for (Iterator i = ungrouped.iterator(); i.hasNext();) {
				int index = ((FieldMetaData)i.next()).getIndex();
				setLoadedFlag(index, true);
			}
		}
	}

	private void loadUnfetchedFields() {
		// The default set loads first; then each lazily fetched field still unloaded is loaded on
		// its own.
		loadFromDataStore();
		FieldMetaData[] fields = classMetaData.getPersistentFields();
		for (int i = 0; i < fields.length; ++i) {
			if (!fields[i].defaultFetch() && !isFieldLoaded(i))
				loadField(i);
		}
	}

	private void loadFromDataStore() {
		persistenceManager.getDataStore().load(this, classMetaData);
		// notify is read before the flags change, so the post-load callback runs only when flags
		// were 1 before this load.
		boolean notify = callbacks != null && stateFlags == LOADED_FLAG;
		updateStateFlags(hasManagerFlag(LOADING_FLAG) ? (byte)0x0 : (byte)0xFF, true);
		if (notify)
			callbacks.jdoPostLoad();
	}

	private void assignObjectId() {
		setObjectId(createObjectId());
	}

	private void setObjectId(Object newOID) {
		// An equal id does nothing. A different id on a non-new state throws, and otherwise the
		// manager is rebound with the old id.
		if (Equals.equals(objectId, newOID))
			return;
		if (!state.isNew())
			throw new JDOUnsupportedOptionException("Can change identity of non new states");
		Object oldOID = objectId;
		objectId = newOID;
		persistenceManager.bind(this, oldOID);
	}

	private ObjectIdFieldManager getActiveFieldManager() {
		// Decides where all provided/replacing callbacks go.
		return hasManagerFlag(STORING_FLAG) ? savedState : fieldManager;
	}

	public boolean sameVersion(Object otherVersion) {
		return Equals.equals(version, otherVersion);
	}

	/**
	 * Getter for property version.
	 * 
	 * @return Value of property version.
	 */
	public Comparable getVersion() {
		return this.version;
	}

	public Comparable getNextVersion() {
		// No current version gives no next version. Type 0 adds one, e.g. 5 gives 6; Math.max
		// turns the overflow of Integer.MAX_VALUE + 1 into 0. Type 1 takes the data store's
		// transaction time, and any other type throws.
		if (version == null)
			return null;
		switch (classMetaData.getVesionType()) {
		case 0:
			return IntegerProvider.get(Math.max(0, ((Number)version).intValue() + 1));
		case 1:
			return persistenceManager.getDataStore().getTransactionTime();
		default:
			throw new JDOFatalInternalException();
		}
	}

	public Comparable getFirstVersion() {
		// Type 0 starts at zero and type 1 at the transaction time; any other type throws.
		switch (classMetaData.getVesionType()) {
		case 0:
			return IntegerProvider.ZERO;
		case 1:
			return persistenceManager.getDataStore().getTransactionTime();
		default:
			throw new JDOFatalInternalException();
		}
	}

	public final void setVersion(Comparable version) {
		setVersionValue(version, false);
	}

	void setVersionValue(Comparable version, boolean postLoad) {
		this.version = version;
		// The post-load callback runs only when postLoad is requested and the state is persistent.
		if (postLoad && callbacks != null) {
			if (state.isPersistent())
				callbacks.jdoPostLoad();
		}
	}

	public void retrieve(boolean includeSCOFields) {
		changeState(state.preLoad(this));
		// true loads only the default fetch set; false also loads every lazily fetched field still
		// unloaded.
		if (includeSCOFields)
			loadFromDataStore();
		else
			loadUnfetchedFields();
	}
	
	public void preSerialize(PersistenceCapable pc) {
		// Every field is loaded before serialization, including lazily fetched ones.
		changeState(state.preLoad(this));
		loadUnfetchedFields();
	}

	private boolean isPrimaryKeyField(int index) {
		return classMetaData.getPersistentFields()[index].isPK();
	}

	/**
	 * Each typed get*Field callback in this group throws JDOFatalInternalException on every call.
	 */
	public boolean getBooleanField(PersistenceCapable pc, int index, boolean currentValue) {
		throw new JDOFatalInternalException("Method getBooleanField() not needed by jcredo.");
	}

	public char getCharField(PersistenceCapable pc, int index, char currentValue) {
		throw new JDOFatalInternalException("Method getCharField() not needed by jcredo.");
	}

	public byte getByteField(PersistenceCapable pc, int index, byte currentValue) {
		throw new JDOFatalInternalException("Method getByteField() not needed by jcredo.");
	}

	public short getShortField(PersistenceCapable pc, int index, short currentValue) {
		throw new JDOFatalInternalException("Method getShortField() not needed by jcredo.");
	}

	public int getIntField(PersistenceCapable pc, int index, int currentValue) {
		throw new JDOFatalInternalException("Method getIntField() not needed by jcredo.");
	}

	public long getLongField(PersistenceCapable pc, int index, long currentValue) {
		throw new JDOFatalInternalException("Method getLongField() not needed by jcredo.");
	}

	public float getFloatField(PersistenceCapable pc, int index, float currentValue) {
		throw new JDOFatalInternalException("Method getFloatField() not needed by jcredo.");
	}

	public double getDoubleField(PersistenceCapable pc, int index, double currentValue) {
		throw new JDOFatalInternalException("Method getDoubleField() not needed by jcredo.");
	}

	public String getStringField(PersistenceCapable pc, int index, String currentValue) {
		throw new JDOFatalInternalException("Method getStringField() not needed by jcredo.");
	}

	public Object getObjectField(PersistenceCapable pc, int index, Object currentValue) {
		throw new JDOFatalInternalException("Method getObjectField() not needed by jcredo.");
	}

	/**
	 * setXXXField methods are called from the business-object. After an instance is enhanced,
	 * they set the values of the input-parameter newValue to the state-manager.  At this
	 * moment this method marks the jdoInstance modified and dirty.
	 */
	public void setBooleanField(PersistenceCapable pc, int index, boolean currentValue, boolean newValue) {
		enterManager();
		try {
			// The key check compares the old and new values before the write. The value goes into
			// fieldManager and the instance copies it back, and only then is the id rebuilt from
			// the updated key fields.
			boolean changeOID = currentValue != newValue && isPrimaryKeyField(index);
			prepareFieldWrite(index);
			fieldManager.storeBooleanField(index, newValue);
			pc.jdoReplaceField(index);
			if (changeOID)
				assignObjectId();
		} finally {
			leaveManager();
		}
	}

	public void setCharField(PersistenceCapable pc, int index, char currentValue, char newValue) {
		enterManager();
		try {
			boolean changeOID = currentValue != newValue && isPrimaryKeyField(index);
			prepareFieldWrite(index);
			fieldManager.storeCharField(index, newValue);
			pc.jdoReplaceField(index);
			if (changeOID)
				assignObjectId();
		} finally {
			leaveManager();
		}
	}

	public void setByteField(PersistenceCapable pc, int index, byte currentValue, byte newValue) {
		enterManager();
		try {
			boolean changeOID = currentValue != newValue && isPrimaryKeyField(index);
			prepareFieldWrite(index);
			fieldManager.storeByteField(index, newValue);
			pc.jdoReplaceField(index);
			if (changeOID)
				assignObjectId();
		} finally {
			leaveManager();
		}
	}

	public void setShortField(PersistenceCapable pc, int index, short currentValue, short newValue) {
		enterManager();
		try {
			boolean changeOID = currentValue != newValue && isPrimaryKeyField(index);
			prepareFieldWrite(index);
			fieldManager.storeShortField(index, newValue);
			pc.jdoReplaceField(index);
			if (changeOID)
				assignObjectId();
		} finally {
			leaveManager();
		}
	}

	public void setIntField(PersistenceCapable pc, int index, int currentValue, int newValue) {
		enterManager();
		try {
			boolean changeOID = currentValue != newValue && isPrimaryKeyField(index);
			prepareFieldWrite(index);
			fieldManager.storeIntField(index, newValue);
			pc.jdoReplaceField(index);
			if (changeOID)
				assignObjectId();
		} finally {
			leaveManager();
		}
	}

	public void setLongField(PersistenceCapable pc, int index, long currentValue, long newValue) {
		enterManager();
		try {
			boolean changeOID = currentValue != newValue && isPrimaryKeyField(index);
			prepareFieldWrite(index);
			fieldManager.storeLongField(index, newValue);
			pc.jdoReplaceField(index);
			if (changeOID)
				assignObjectId();
		} finally {
			leaveManager();
		}
	}

	public void setFloatField(PersistenceCapable pc, int index, float currentValue, float newValue) {
		enterManager();
		try {
			// With NaN, != is always true, so rewriting a NaN key counts as a change; setObjectId
			// then does nothing because the rebuilt id is equal.
			boolean changeOID = currentValue != newValue && isPrimaryKeyField(index);
			prepareFieldWrite(index);
			fieldManager.storeFloatField(index, newValue);
			pc.jdoReplaceField(index);
			if (changeOID)
				assignObjectId();
		} finally {
			leaveManager();
		}
	}

	public void setDoubleField(PersistenceCapable pc, int index, double currentValue, double newValue) {
		enterManager();
		try {
			boolean changeOID = currentValue != newValue && isPrimaryKeyField(index);
			prepareFieldWrite(index);
			fieldManager.storeDoubleField(index, newValue);
			pc.jdoReplaceField(index);
			if (changeOID)
				assignObjectId();
		} finally {
			leaveManager();
		}
	}

	public void setStringField(PersistenceCapable pc, int index, String currentValue, String newValue) {
		enterManager();
		try {
			// Strings are compared with Equals.equals, so a write with an equal but distinct
			// String is no key change.
			boolean changeOID = !Equals.equals(currentValue, newValue) && isPrimaryKeyField(index);
			prepareFieldWrite(index);
			fieldManager.storeStringField(index, newValue);
			pc.jdoReplaceField(index);
			if (changeOID)
				assignObjectId();
		} finally {
			leaveManager();
		}
	}

	public void setObjectField(PersistenceCapable pc, int index, Object currentValue, Object newValue) {
		enterManager();
		try {
		    // prepareFieldWrite runs before the old wrapper is killed, so a first write can still
		    // load the field.
		    boolean changeOID = !Equals.safeEquals(currentValue, newValue) && isPrimaryKeyField(index);
			prepareFieldWrite(index);
			
            if (currentValue instanceof Wrapper)
            	((Wrapper)currentValue).kill();

			fieldManager.storeObjectField(index, newValue);
			pc.jdoReplaceField(index);
			if (changeOID)
				assignObjectId();
		} finally {
			leaveManager();
		}
	}

	/**
	 * Every provided*Field callback in this group hands the value to the active manager, which is
	 * savedState while a snapshot is being built.
	 */
	public void providedBooleanField(PersistenceCapable pc, int index, boolean value) {
		((ObjectIdFieldConsumer)getActiveFieldManager()).storeBooleanField(index, value);
	}

	public void providedCharField(PersistenceCapable pc, int index, char value) {
		((ObjectIdFieldConsumer)getActiveFieldManager()).storeCharField(index, value);
	}

	public void providedByteField(PersistenceCapable pc, int index, byte value) {
		((ObjectIdFieldConsumer)getActiveFieldManager()).storeByteField(index, value);
	}

	public void providedShortField(PersistenceCapable pc, int index, short value) {
		((ObjectIdFieldConsumer)getActiveFieldManager()).storeShortField(index, value);
	}

	public void providedIntField(PersistenceCapable pc, int index, int value) {
		((ObjectIdFieldConsumer)getActiveFieldManager()).storeIntField(index, value);
	}

	public void providedLongField(PersistenceCapable pc, int index, long value) {
		((ObjectIdFieldConsumer)getActiveFieldManager()).storeLongField(index, value);
	}

	public void providedFloatField(PersistenceCapable pc, int index, float value) {
		((ObjectIdFieldConsumer)getActiveFieldManager()).storeFloatField(index, value);
	}

	public void providedDoubleField(PersistenceCapable pc, int index, double value) {
		((ObjectIdFieldConsumer)getActiveFieldManager()).storeDoubleField(index, value);
	}

	public void providedStringField(PersistenceCapable pc, int index, String value) {
		((ObjectIdFieldConsumer)getActiveFieldManager()).storeStringField(index, value);
	}

	public void providedObjectField(PersistenceCapable pc, int index, Object value) {
		((ObjectIdFieldConsumer)getActiveFieldManager()).storeObjectField(index, value);
	}

	/**
	 * Every replacing*Field callback in this group reads the value from the active manager, with
	 * the same routing as the provided callbacks.
	 */
	public boolean replacingBooleanField(PersistenceCapable pc, int index) {
		return ((ObjectIdFieldSupplier)getActiveFieldManager()).fetchBooleanField(index);
	}

	public char replacingCharField(PersistenceCapable pc, int index) {
		return ((ObjectIdFieldSupplier)getActiveFieldManager()).fetchCharField(index);
	}

	public byte replacingByteField(PersistenceCapable pc, int index) {
		return ((ObjectIdFieldSupplier)getActiveFieldManager()).fetchByteField(index);
	}

	public short replacingShortField(PersistenceCapable pc, int index) {
		return ((ObjectIdFieldSupplier)getActiveFieldManager()).fetchShortField(index);
	}

	public int replacingIntField(PersistenceCapable pc, int index) {
		return ((ObjectIdFieldSupplier)getActiveFieldManager()).fetchIntField(index);
	}

	public long replacingLongField(PersistenceCapable pc, int index) {
		return ((ObjectIdFieldSupplier)getActiveFieldManager()).fetchLongField(index);
	}

	public float replacingFloatField(PersistenceCapable pc, int index) {
		return ((ObjectIdFieldSupplier)getActiveFieldManager()).fetchFloatField(index);
	}

	public double replacingDoubleField(PersistenceCapable pc, int index) {
		return ((ObjectIdFieldSupplier)getActiveFieldManager()).fetchDoubleField(index);
	}

	public String replacingStringField(PersistenceCapable pc, int index) {
		return ((ObjectIdFieldSupplier)getActiveFieldManager()).fetchStringField(index);
	}

	public Object replacingObjectField(PersistenceCapable pc, int index) {
		return ((ObjectIdFieldSupplier)getActiveFieldManager()).fetchObjectField(index);
	}

	private boolean needsStore(int index) {
		// A dirty field keeps the user's value, so a later data store load cannot overwrite it;
		// forced rewrapping is the only exception.
		return !isFieldDirty(index) || hasManagerFlag(WRAP_SCO_FLAG);
	}

	private void markFieldStored(int index) {
		// The instance pulls the value in from fieldManager, and the field counts as loaded
		// afterwards.
		persistable.jdoReplaceField(index);
		setLoadedFlag(index, true);
	}

	public void storeBooleanField(int index, boolean value) {
		enterManager();
		try {
			if (needsStore(index)) {
				fieldManager.storeBooleanField(index, value);
				markFieldStored(index);
			}
		} finally {
			leaveManager();
		}
	}

	public void storeCharField(int index, char value) {
		enterManager();
		try {
			if (needsStore(index)) {
				fieldManager.storeCharField(index, value);
				markFieldStored(index);
			}
		} finally {
			leaveManager();
		}
	}

	public void storeByteField(int index, byte value) {
		enterManager();
		try {
			if (needsStore(index)) {
				fieldManager.storeByteField(index, value);
				markFieldStored(index);
			}
		} finally {
			leaveManager();
		}
	}

	public void storeShortField(int index, short value) {
		enterManager();
		try {
			if (needsStore(index)) {
				fieldManager.storeShortField(index, value);
				markFieldStored(index);
			}
		} finally {
			leaveManager();
		}
	}

	public void storeIntField(int index, int value) {
		enterManager();
		try {
			if (needsStore(index)) {
				fieldManager.storeIntField(index, value);
				markFieldStored(index);
			}
		} finally {
			leaveManager();
		}
	}

	public void storeLongField(int index, long value) {
		enterManager();
		try {
			if (needsStore(index)) {
				fieldManager.storeLongField(index, value);
				markFieldStored(index);
			}
		} finally {
			leaveManager();
		}
	}

	public void storeFloatField(int index, float value) {
		enterManager();
		try {
			if (needsStore(index)) {
				fieldManager.storeFloatField(index, value);
				markFieldStored(index);
			}
		} finally {
			leaveManager();
		}
	}

	public void storeDoubleField(int index, double value) {
		enterManager();
		try {
			if (needsStore(index)) {
				fieldManager.storeDoubleField(index, value);
				markFieldStored(index);
			}
		} finally {
			leaveManager();
		}
	}

	public void storeStringField(int index, String value) {
		enterManager();
		try {
			if (needsStore(index)) {
				fieldManager.storeStringField(index, value);
				markFieldStored(index);
			}
		} finally {
			leaveManager();
		}
	}

	/**
	 * Stores any replacement wrappers for Date, Collection and Map values.
	 */
	public void storeObjectField(int index, Object instance) {
		enterManager();
		try {
			if (needsStore(index)) {
				// A null value is stored as is, without wrapping or extra info.
				if (instance != null) {
					FieldMetaData f = classMetaData.getPersistentFields()[index];
					Comparator c = null;
					f.getClazz();
					Object extraInfo = null;
					switch (f.getType()) {
					case 25:
					case 27:
						// For codes 25 and 27, an ObjectExtraInfo holder is unwrapped; its data is
						// stored and its extra info is kept as this field's property.
						if (instance instanceof ObjectExtraInfo) {
							ObjectExtraInfo extra = (ObjectExtraInfo)instance;
							instance = extra.data;
							extraInfo = extra.extraInfo;
						}
						break;
					}
					switch (f.getType()) {
					// Code 19 is wrapped as a Date, 25 as a Collection and 27 as a Map. A sorted
					// set or map passes its comparator on, so the wrapper keeps the same order.
					case 19:
						instance = WrapperHelper.instance.createDate((Date)instance, persistable, f.getName());
						break;
					case 25:
						if (instance instanceof SortedSet)
							c = ((SortedSet)instance).comparator();
						instance = WrapperHelper.instance.createCollection((Collection)instance, persistable, f, c);
						break;
					case 27:
						if (instance instanceof SortedMap)
							c = ((SortedMap)instance).comparator();
						instance = WrapperHelper.instance.createMap((Map)instance, persistable, f, c);
						break;
					default: // noop
					}
					if (extraInfo != null)
						setProperty(f, extraInfo);
				}
				fieldManager.storeObjectField(index, instance);
				markFieldStored(index);
			}
		} finally {
			leaveManager();
		}
	}

	private void ensureFieldLoaded(int index) {
		// The field is loaded if needed, and then the instance provides its current value into
		// fieldManager, where the caller reads it.
		if (!isFieldLoaded(index))
			loadField(index);
		persistable.jdoProvideField(index);
	}

	public boolean fetchBooleanField(int index) {
		enterManager();
		try {
			ensureFieldLoaded(index);
			return ((ObjectIdFieldSupplier)fieldManager).fetchBooleanField(index);
		} finally {
			leaveManager();
		}
	}

	public char fetchCharField(int index) {
		enterManager();
		try {
			ensureFieldLoaded(index);
			return ((ObjectIdFieldSupplier)fieldManager).fetchCharField(index);
		} finally {
			leaveManager();
		}
	}

	public byte fetchByteField(int index) {
		enterManager();
		try {
			ensureFieldLoaded(index);
			return ((ObjectIdFieldSupplier)fieldManager).fetchByteField(index);
		} finally {
			leaveManager();
		}
	}

	public short fetchShortField(int index) {
		enterManager();
		try {
			ensureFieldLoaded(index);
			return ((ObjectIdFieldSupplier)fieldManager).fetchShortField(index);
		} finally {
			leaveManager();
		}
	}

	public int fetchIntField(int index) {
		enterManager();
		try {
			ensureFieldLoaded(index);
			return ((ObjectIdFieldSupplier)fieldManager).fetchIntField(index);
		} finally {
			leaveManager();
		}
	}

	public long fetchLongField(int index) {
		enterManager();
		try {
			ensureFieldLoaded(index);
			return ((ObjectIdFieldSupplier)fieldManager).fetchLongField(index);
		} finally {
			leaveManager();
		}
	}

	public float fetchFloatField(int index) {
		enterManager();
		try {
			ensureFieldLoaded(index);
			return ((ObjectIdFieldSupplier)fieldManager).fetchFloatField(index);
		} finally {
			leaveManager();
		}
	}

	public double fetchDoubleField(int index) {
		enterManager();
		try {
			ensureFieldLoaded(index);
			return ((ObjectIdFieldSupplier)fieldManager).fetchDoubleField(index);
		} finally {
			leaveManager();
		}
	}

	public String fetchStringField(int index) {
		enterManager();
		try {
			ensureFieldLoaded(index);
			return ((ObjectIdFieldSupplier)fieldManager).fetchStringField(index);
		} finally {
			leaveManager();
		}
	}

	public Object fetchObjectField(int index) {
		enterManager();
		try {
			ensureFieldLoaded(index);
			return ((ObjectIdFieldSupplier)fieldManager).fetchObjectField(index);
		} finally {
			leaveManager();
		}
	}

	/**
	 * Cache for the callbacks interface class, filled on first initialize. A
	 * ClassNotFoundException is rethrown as NoClassDefFoundError.
	 */
	static Class instanceCallbacksClass;
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
