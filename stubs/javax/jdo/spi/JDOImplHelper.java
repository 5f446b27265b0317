/*
 * Stand-in for the JDO 1.0.1 API (no registry serves a JDO 1.x jar): only the members that
 * this project calls or implements, written from those callers.
 */
package javax.jdo.spi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOFatalUserException;

/**
 * The registry of enhanced classes: each registers its field names, types, persistence
 * capable superclass and a prototype instance from its static initialiser.
 */
public class JDOImplHelper {
	/** Class to Meta of every registered class. */
	private static final Map registeredClasses = Collections.synchronizedMap(new HashMap());

	/** RegisterClassListeners; guarded by itself. */
	private static final Collection listeners = new ArrayList();

	private static final JDOImplHelper instance = new JDOImplHelper();

	private JDOImplHelper() {
	}

	/**
	 * Returns the shared helper with no permission check, whereas JDO checks JDOPermission
	 * "getMetadata" through the security manager and throws SecurityException when it is denied.
	 */
	public static JDOImplHelper getInstance() {
		return instance;
	}

	private static final class Meta {
		final String[] fieldNames;
		final Class[] fieldTypes;
		final Class persistenceCapableSuperclass;
		final PersistenceCapable pc;

		Meta(String[] fieldNames, Class[] fieldTypes, Class persistenceCapableSuperclass, PersistenceCapable pc) {
			this.fieldNames = fieldNames;
			this.fieldTypes = fieldTypes;
			this.persistenceCapableSuperclass = persistenceCapableSuperclass;
			this.pc = pc;
		}
	}

	/**
	 * This stub ignores fieldFlags and stores a null pcClass as a key without error, whereas JDO
	 * keeps the flags and throws NullPointerException for a null class.
	 */
	public static void registerClass(Class pcClass, String[] fieldNames, Class[] fieldTypes, byte[] fieldFlags,
			Class persistenceCapableSuperclass, PersistenceCapable pc) {
		registeredClasses.put(pcClass, new Meta(fieldNames, fieldTypes, persistenceCapableSuperclass, pc));
		Object[] current;
		synchronized (listeners) {
			current = listeners.toArray();
		}
		RegisterClassEvent event = new RegisterClassEvent(instance, pcClass);
		for (int i = 0; i < current.length; i++) {
			((RegisterClassListener) current[i]).registerClass(event);
		}
	}

	private static Meta getMeta(Class pcClass) {
		Meta meta = (Meta) registeredClasses.get(pcClass);
		if (meta == null) {
			throw new JDOFatalUserException("Class " + (pcClass == null ? null : pcClass.getName())
					+ " is not registered as a persistence capable class", pcClass);
		}
		return meta;
	}

	public String[] getFieldNames(Class pcClass) {
		return getMeta(pcClass).fieldNames;
	}

	public Class[] getFieldTypes(Class pcClass) {
		return getMeta(pcClass).fieldTypes;
	}

	public Class getPersistenceCapableSuperclass(Class pcClass) {
		return getMeta(pcClass).persistenceCapableSuperclass;
	}

	public PersistenceCapable newInstance(Class pcClass, StateManager sm) {
		return getMeta(pcClass).pc.jdoNewInstance(sm);
	}

	public PersistenceCapable newInstance(Class pcClass, StateManager sm, Object oid) {
		return getMeta(pcClass).pc.jdoNewInstance(sm, oid);
	}

	public Object newObjectIdInstance(Class pcClass) {
		return getMeta(pcClass).pc.jdoNewObjectIdInstance();
	}

	public Object newObjectIdInstance(Class pcClass, String str) {
		return getMeta(pcClass).pc.jdoNewObjectIdInstance(str);
	}

	public void copyKeyFieldsToObjectId(Class pcClass, PersistenceCapable.ObjectIdFieldSupplier fm, Object oid) {
		getMeta(pcClass).pc.jdoCopyKeyFieldsToObjectId(fm, oid);
	}

	public void copyKeyFieldsFromObjectId(Class pcClass, PersistenceCapable.ObjectIdFieldConsumer fm, Object oid) {
		getMeta(pcClass).pc.jdoCopyKeyFieldsFromObjectId(fm, oid);
	}

	/**
	 * Adds the listener and tells it of every class registered so far.
	 */
	public void addRegisterClassListener(RegisterClassListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
		Object[] classes;
		synchronized (registeredClasses) {
			classes = registeredClasses.keySet().toArray();
		}
		for (int i = 0; i < classes.length; i++) {
			listener.registerClass(new RegisterClassEvent(this, (Class) classes[i]));
		}
	}

	public void removeRegisterClassListener(RegisterClassListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
}
