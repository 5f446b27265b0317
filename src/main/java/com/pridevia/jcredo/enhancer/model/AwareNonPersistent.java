/*
 * Wraps one persistence-aware class by name. preload loads it through BCEL's Repository and keeps
 * a ClassGen of it. It never takes child enhancers and describes itself by its class name.
 */
package com.pridevia.jcredo.enhancer.model;

import org.apache.bcel.Repository;
import org.apache.bcel.generic.ClassGen;

/**
 * Enhancer of a persistence-aware class that is not persistent itself: its accesses to the
 * managed fields of the persistence capable classes go through their generated accessors. The
 * class is written only when such an access was replaced.
 */
public final class AwareNonPersistent extends PersistenceAwareEnhancer {

	public AwareNonPersistent(final String className) {
		this.className = className;
	}

	public final void preload() throws ClassNotFoundException {
		// Repository.lookupClass throws ClassNotFoundException when BCEL cannot find the class.
		this.clazz = Repository.lookupClass(this.className);
		this.classGen = new ClassGen(this.clazz);
	}

	protected final boolean allowChildren() {
		return false;
	}

	protected final Class getMetadataClass() {
		return Object.class;
	}

	protected final String getDescription() {
		return this.className;
	}

	/**
	 * Comparable only with another persistence-aware class, by name.
	 */
	public final int weakCompareTo(final Object other) {
		// Any other kind of enhancer yields INVALID, so these enhancers are ordered only among
		// themselves.
		return (other instanceof AwareNonPersistent) ? this.className.compareTo(((AwareNonPersistent) other).className) : INVALID;
	}
}
