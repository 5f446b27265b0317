/*
 * Supplies the tree structure and phase traversal shared by all enhancers. setMetadata builds
 * children through the factory, addChild wires each child's owner and factory, and each phase
 * method recurses into the children. Subclasses answer allowChildren and getMetadataClass and may
 * override the phases. Logging goes through the factory's configuration, and getJDOEnhancer
 * follows owner links up to the root.
 */
package com.pridevia.jcredo.enhancer.model;

import com.pridevia.jcredo.enhancer.wc.WeakComparable;
import com.pridevia.jcredo.metadata.MetaBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of every enhancer. Enhancers form a tree: the JDOEnhancer root holds a PackageEnhancer per
 * metadata package and the persistence-aware enhancers, each PackageEnhancer a ClassEnhancer per
 * metadata class, and each ClassEnhancer its template copiers and method enhancers. The phases
 * preload, traverseGraph, enhance, dump and verify run on the root and reach the children in
 * insertion order.
 */
public abstract class Enhancer implements WeakComparable {

	protected MetaBase metaData;
	/**
	 * Public because createInstance methods set it on freshly created enhancers of other packages.
	 */
	public EnhancerFactory enhancerFactory;
	/**
	 * The parent enhancer; null for the root.
	 */
	protected Enhancer owner;

	private final ArrayList children = new ArrayList();

	protected Enhancer() {
	}

	public EnhancerFactory getEnhancerFactory() {
		return this.enhancerFactory;
	}

	public void setEnhancerFactory(final EnhancerFactory enhancerFactory) {
		this.enhancerFactory = enhancerFactory;
	}

	/**
	 * An enhancer that allows children gets one child per member of the metadata, created through
	 * the factory. The tree of package and class enhancers is therefore complete, and every class
	 * enhancer registered by name, before anything is preloaded. The factory must be set first.
	 */
	public void setMetadata(final MetaBase metaData) {
		// metaData is stored even when no children are allowed; when children are made, a null
		// factory throws NullPointerException.
		this.metaData = metaData;
		if (allowChildren()) {
			for (Iterator it = metaData.getMembersIterator(); it.hasNext();) {
				// Each child goes through addChild, so this enhancer becomes its owner and it
				// inherits the factory unless it already has one.
				addChild(this.enhancerFactory.createEnhancer(it.next()));
			}
		}
	}

	/**
	 * The given classes are the persistence-aware candidates; the root adds enhancers for them.
	 */
	public void setPersistenceAwares(final String[] inputClasses) {
	}

	/**
	 * Appends a child and makes this its owner; a child without a factory gets this one's.
	 */
	protected final void addChild(final Enhancer child) {
		if (!allowChildren()) {
			throw new IllegalStateException(getClass().getName() + " takes no children");
		}
		child.owner = this;
		// A factory already set on the child is kept, so a child may use a different factory than
		// its parent.
		if (child.enhancerFactory == null) {
			child.enhancerFactory = this.enhancerFactory;
		}
		// Children keep insertion order, which is the order every phase visits them in; duplicates
		// are not checked.
		this.children.add(child);
	}

	public void preload() throws ClassNotFoundException {
		// Indexed, so that children added while a phase runs are visited as well.
		for (int i = 0; i < this.children.size(); i++) {
			((Enhancer) this.children.get(i)).preload();
		}
	}

	public void traverseGraph() {
		for (int i = 0; i < this.children.size(); i++) {
			((Enhancer) this.children.get(i)).traverseGraph();
		}
	}

	public void enhance() {
		for (int i = 0; i < this.children.size(); i++) {
			((Enhancer) this.children.get(i)).enhance();
		}
	}

	public void dump() {
		for (int i = 0; i < this.children.size(); i++) {
			((Enhancer) this.children.get(i)).dump();
		}
	}

	public void verify() {
		for (int i = 0; i < this.children.size(); i++) {
			((Enhancer) this.children.get(i)).verify();
		}
	}

	/**
	 * The root of the tree this enhancer belongs to.
	 */
	protected final JDOEnhancer getJDOEnhancer() {
		Enhancer root = this;
		while (root.owner != null) {
			root = root.owner;
		}
		// The topmost enhancer must be a JDOEnhancer; any other root throws ClassCastException.
		return (JDOEnhancer) root;
	}

	protected final Logger getLogger() {
		// Needs a factory with a configuration; without a factory this throws
		// NullPointerException.
		return getEnhancerFactory().getConfiguration().getLogger();
	}

	/**
	 * The level at which log writes.
	 */
	protected Level getLogLevel() {
		// isLoggable and log both use this level, so a subclass that overrides it changes the
		// level of all its messages.
		return Level.FINE;
	}

	protected final boolean isLoggable() {
		return getLogger().isLoggable(getLogLevel());
	}

	protected final void log(final String msg) {
		getLogger().log(getLogLevel(), msg);
	}

	/**
	 * The qualified name of the metadata, or toString() without metadata.
	 */
	protected String getDescription() {
		return this.metaData == null ? toString() : this.metaData.getQualifiedName();
	}

	protected abstract boolean allowChildren();

	/**
	 * The metadata type this enhancer is made for.
	 */
	protected abstract Class getMetadataClass();
}
