package com.pridevia.jcredo.enhancer.templates;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

/**************************************************
 * AllPC aggregated all templates defined in LeastDerivedPC.
 */

public abstract class AllPC extends LeastDerivedPC { 
	/**
	 * Offset added to local field indexes to form absolute field numbers, as rflxjdoMakeDirty$
	 * does.
	 */
	private static final int jdoInheritedFieldCount;               // fields count in superclasses
	private static final String[] jdoFieldNames = null;           // field names for this class, no inherited fields
	/**
	 * Parallel to jdoFieldNames and jdoFieldFlags: entry i describes local field i.
	 */
	private static final Class[] jdoFieldTypes = new Class[] {int.class};
	private static final byte[] jdoFieldFlags = null;             // one flag per field, the same as types
	private static final Class jdoPersistenceCapableSuperclass = null;
	private static final Class rflxjdoThisClass = null;                // this instance's class

	static {
		jdoInheritedFieldCount = 0;
	}
	
	private static final Class rflx_class_noResolve$(String shortName, boolean forceResolve) {
		try {
			return Class.forName(shortName, false, rflxjdoThisClass.getClassLoader());
		} catch (ClassNotFoundException e) {
			if (forceResolve) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			return null;
		}
	}
	
	private static final void rflxjdoDoResolveClasses() {
		try {
			for (int i = 0; i < jdoFieldTypes.length; i++) {
				Class c = jdoFieldTypes[i];
				// Primitive and array types are skipped. Other types are loaded and initialized
				// through this class's loader.
				if (!c.isPrimitive() && !c.isArray()) {
					Class.forName(c.getName(), true, rflxjdoThisClass.getClassLoader());
				}
			}
		} catch (ClassNotFoundException e) {
			throw (InternalError)(new InternalError("Loaded class can't be found").initCause(e));
		}
	}
	/**
	 * Get total managed fields count
	 */
	protected static final int jdoGetManagedFieldCount() {
		// Inherited plus local fields; e.g. 2 inherited and 3 local give 5.
		return jdoInheritedFieldCount + jdoFieldFlags.length;
	}
	/**
	 * make this field as dirty
	 * 
	 * Process may like this:
	 * 1.Process current class, if has then return, or go to step 2
	 * 2.call the private rflxjdoSuperMakeDirty, which SuperMakeDirtyEnhancer makes hand the name to
	 * the super class's rflxjdoMakeDirty$ to check super class's fields
	 * 
	 */
	private void rflxjdoSuperMakeDirty(String fieldName) {}
	/**
	 * Update dirty status
	 */
	public void rflxjdoMakeDirty$(String fieldName) {
		// Only local names are searched. A match marks absolute index inherited+i, e.g. local
		// field 1 after 2 inherited marks field 3. Unmatched names go to the superclass hook.
		for (int i = 0; i < jdoFieldNames.length; i++) {
			if (jdoFieldNames[i].equals(fieldName)) {
				rflxjdoFieldChanged(jdoInheritedFieldCount + i);
				return;
			}
		}
		rflxjdoSuperMakeDirty(fieldName);
	}

	/**
	 * Hands the parallel field arrays, the superclass and a prototype instance to JDOImplHelper.
	 */
	private static final void rflxjdoRegisterInHelper(PersistenceCapable pc) {
		JDOImplHelper.registerClass(
				rflxjdoThisClass, jdoFieldNames, jdoFieldTypes, jdoFieldFlags,
				jdoPersistenceCapableSuperclass, pc);
	}
}
