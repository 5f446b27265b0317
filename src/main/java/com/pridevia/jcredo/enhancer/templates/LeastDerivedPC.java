package com.pridevia.jcredo.enhancer.templates;

import com.pridevia.jcredo.wrappers.Wrapper;

import java.util.ResourceBundle;

import javax.jdo.JDOException;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.JDOPermission;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

/**
 * Template of the least derived persistence capable class; state queries are delegated to the StateManager.
 */
public abstract class LeastDerivedPC implements PersistenceCapable {
	/**
	 * Transient, so not serialized. Null means unmanaged, and the state queries below then answer
	 * false or null.
	 */
	protected transient StateManager jdoStateManager;
	protected transient byte         jdoFlags;
	
	/**
	 * cache for Class
	 */
	protected static final Class rflx_class$com$pridevia$jcredo$wrappers$Wrapper = null;
	
	/**
	 * Load a class by name; a missing class throws NoClassDefFoundError if forceResolve is set, else returns null
	 */
	protected static final Class rflx_class$(String shortName, boolean forceResolve) {
		// Resolves through Class.forName(String), i.e. with the loader of this class, and
		// initializes the class.
		try {
			return Class.forName(shortName);
		} catch (ClassNotFoundException e) {
			if (forceResolve) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			return null;
		}
	}
	/**
	 * Get a string from the jcredo resource bundle, or the key itself if the bundle is missing.
	 */
	protected final String rflxjdoGetString(String string) {
		ResourceBundle bundle = null;

		try {
			// Any failure to load the bundle is swallowed and the key itself is returned; a key
			// absent from a found bundle still throws MissingResourceException.
			bundle = ResourceBundle.getBundle("jcredo");
		} catch (Exception e) {
			// eat it
		}

		return (bundle != null) ? bundle.getString(string) : string;
	}
	
	/**
	 * This method return this PC instance is persistent or not
	 */
	public final boolean jdoIsPersistent() {
		return jdoStateManager == null ?
				     false : jdoStateManager.isPersistent(this);
	}
	public final boolean jdoIsTransactional() {
		return jdoStateManager == null ?
			     false : jdoStateManager.isTransactional(this);
	}
	public final boolean jdoIsNew() {
		return jdoStateManager == null ?
			     false : jdoStateManager.isNew(this);
	}
	public final boolean jdoIsDirty() {
		return jdoStateManager == null ?
			     false : jdoStateManager.isDirty(this);
	}
	public final boolean jdoIsDeleted() {
		return jdoStateManager == null ?
			     false : jdoStateManager.isDeleted(this);
	}

	public abstract void jdoReplaceField(int index);
	public abstract void jdoProvideField(int index);

	/**
	 * Make some field as dirty
	 */
	public final void jdoMakeDirty(String fieldName) {
		if (jdoStateManager == null) {
			return;
		} else {
			jdoStateManager.makeDirty(this, fieldName);
		}
	}

	public final PersistenceManager jdoGetPersistenceManager() {
		return (jdoStateManager == null)
			? null : jdoStateManager.getPersistenceManager(this);
	}

	public final Object jdoGetObjectId() {
		return (jdoStateManager == null)
		         ? null : jdoStateManager.getObjectId(this);
	}

	public final Object jdoGetTransactionalObjectId() {
		return (jdoStateManager == null)
			 ? null : jdoStateManager.getTransactionalObjectId(this);
	}
	
	/**
	 * Accomplish it according to StateManager's suggestion
	 */
	public final synchronized void jdoReplaceStateManager(StateManager sm) {
		// An existing manager decides its own replacement. Only a first assignment checks
		// JDOPermission.SET_STATE_MANAGER, and only when a security manager is installed.
		if (jdoStateManager != null) {
			jdoStateManager = jdoStateManager.replacingStateManager(this, sm);
		} else {
			SecurityManager manager = System.getSecurityManager();
			
			if (manager != null) {
				manager.checkPermission(JDOPermission.SET_STATE_MANAGER);
			}
			
			jdoStateManager = sm;
		}
		
		// An unmanaged instance keeps flags at 0, so a later manager starts from a cleared state.
		if (jdoStateManager == null) {
			jdoFlags = 0;
		}
	}
	
	/**
	 * Accomplish it according to StateManager's suggestion
	 */
	public final void jdoReplaceFlags() {
		if (jdoStateManager != null) {
			byte flags = jdoFlags;
			jdoFlags = jdoStateManager.replacingFlags(this);
		}
	}

	/**
	 * Entries are absolute field numbers, handled by the subclass in array order.
	 */
	public final void jdoReplaceFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			jdoReplaceField(fields[i]);
		}
	}
	
	public final void jdoProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			jdoProvideField(fields[i]);
		}
	}
	
	/**
	 * Merely invoke StateManager prepare serialize operation
	 */
	protected final void jdoPreSerialize() {
		if (jdoStateManager != null) {
			jdoStateManager.preSerialize(this);
		}
	}
	
	// Abstract methods
	public abstract PersistenceCapable jdoNewInstance(StateManager sm);
	public abstract PersistenceCapable jdoNewInstance(StateManager sm, Object objId);
	
	public abstract void jdoCopyFields(Object other, int[] fieldnums);
	public abstract void jdoCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer objidfieldconsumer, Object objectid);
	public abstract void jdoCopyKeyFieldsToObjectId(Object objectid);
	public abstract void jdoCopyKeyFieldsToObjectId(ObjectIdFieldSupplier objidfieldsupplier, Object objectid);
	public abstract Object jdoNewObjectIdInstance();
	public abstract Object jdoNewObjectIdInstance(String objectid);

	// cloneing object wrapper
	/**
	 * return clone wrapper object. If passed object is not a wrapper, return it
	 */
	protected static final Object rflxjdocloneWrapper(Object val) {
		Wrapper obj = null;

		// Null values, or a null cached Wrapper class, return the value unchanged; only Wrapper
		// instances are cloned.
		if (val == null || rflx_class$com$pridevia$jcredo$wrappers$Wrapper == null) {
			return val;
		}
		
		if (rflx_class$com$pridevia$jcredo$wrappers$Wrapper.isInstance(val)) {
			obj = (Wrapper)val;
			val = obj.clone();
		}
		
		return val;
	}

	/**
	 * Clone wrappers
	 */
	protected final void rflxjdocloneWrappers(Object pc) {}

	/**
	 * Reset the state of a clone of the same class and let the original fix its wrappers.
	 */
	protected static final Object rflxjdoFixClone(Object clone, Object original) {
		// Null clones and clones of a different class are returned untouched. Otherwise the clone
		// is made unmanaged before the original adjusts its wrappers.
		if (clone == null || !original.getClass().equals(clone.getClass())) {
			return clone;
		}

		LeastDerivedPC dummy = (LeastDerivedPC)clone;

		// clear flags
		dummy.jdoFlags = 0;
		dummy.jdoStateManager = null;

		// fix wrappers
		((LeastDerivedPC)original).rflxjdocloneWrappers(dummy);

		return clone;
	}

	/**
	 * Detached version info: an Object[] holding the object id and field flags, or a Runnable
	 */
	private Object rlfxDetachedVersionInfo$;
	
	private final Object rflxjdoGetDetachedVersionInfo() {
		return rlfxDetachedVersionInfo$;
	}
	
	/**
	 * Note this field has changed in the detached field flags when no StateManager is attached
	 */
	protected final void rflxjdoFieldChanged(int idx) {
		// With a manager attached, dirty tracking is left to it; only detached instances whose
		// info is the array form record changes here.
		if (jdoStateManager != null) {
			return;
		}
		Object detachedVersionInfo = rflxjdoGetDetachedVersionInfo();
		
		if (!(detachedVersionInfo instanceof Object[])) {
			return;
		}
		
		// Slot 3 holds the detached field flags indexed by absolute field number; bit 1 marks the
		// field as changed.
		byte[] detachedFieldFlags = (byte[])((Object[])detachedVersionInfo)[3];
		detachedFieldFlags[idx] |= 1;
	}
	
	/**
	 * return an object identity, from the StateManager or from the detached version info
	 */
	public final Object rflxjdoGetJDOObjectId$() {
		// An id from the state manager wins; otherwise it comes from slot 0 of the detached info
		// array.
		Object objectId = jdoGetObjectId();
		if (objectId != null) {
			return objectId;
		}
		
		Object detachedVersionInfo = rflxjdoGetDetachedVersionInfo();
		if (detachedVersionInfo == null) {
			return null;
		}
		
		if (detachedVersionInfo instanceof Object[]) {
			return rlfxjdoExtractId(detachedVersionInfo);
		}
		if (detachedVersionInfo instanceof Runnable) {
			// The Runnable form yields an id only by throwing a JDOException whose failed object
			// is the info array; a normal return gives null.
			try {
				((Runnable)detachedVersionInfo).run();
			} catch (JDOException e) {
				return rlfxjdoExtractId(e.getFailedObject());
			}
		}
		
		return null;
	}
	
	private static final Object rlfxjdoExtractId(Object obj) {
		if (obj instanceof Object[]) {
			return ((Object[])obj)[0];
		}
		return null;
	}

}
