/*
 * Acts as the root enhancer for a parsed MetaJDO, creating one child per class that only needs
 * awareness and summarizing the run. EnhancerFactory calls createInstance reflectively.
 * setPersistenceAwares adds an AwareNonPersistent child for each input class absent from the
 * metadata. enhance gathers the registered ClassEnhancer for every metadata class name before
 * delegating to the base class. dump then reports counts and the time since preload, so preload
 * and enhance must both run before dump.
 */
package com.pridevia.jcredo.enhancer.model;

import com.pridevia.jcredo.enhancer.ClassEnhancer;
import com.pridevia.jcredo.enhancer.wc.WeakOrderedSet;
import com.pridevia.jcredo.metadata.MetaJDO;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

/**
 * Root enhancer
 */
public final class JDOEnhancer extends Enhancer {

	/**
	 * Set in preload and read by dump.
	 */
	private long startTime;
	/**
	 * Grows by one per aware child and is never reset.
	 */
	private int pcAwareCount;
	/**
	 * Null until enhance runs; dump and getClassEnhancers read it.
	 */
	private ClassEnhancer[] persistenceCapableEnhancers;

	JDOEnhancer() {
	}

	protected final Class getMetadataClass() {
		return classForName("com.pridevia.jcredo.metadata.MetaJDO");
	}

	/**
	 * Factory method to create an instance of this class.
	 * 
	 * @param parentFactory Parent enhancer factory
	 * @param metaData Metadata for this enhancer instance
	 * @return Just-created instance of this class
	 * @throws IllegalArgumentException If the <code>metaData</code> instance is not appropriate for this enhancer.
	 * @see EnhancerFactory
	 **/
	public static final Enhancer createInstance(final EnhancerFactory parentFactory, final Object metaData) {

		// Used only to build the error message.
		Class clazz = classForName("com.pridevia.jcredo.metadata.MetaJDO");

		// Any other metadata type gets an IllegalArgumentException, which
		// EnhancerFactory.createEnhancer wraps in a FatalEnhancerException.
		if (metaData instanceof MetaJDO) {
			Enhancer jdoEnhancer = new JDOEnhancer();
			jdoEnhancer.setEnhancerFactory(parentFactory);
			jdoEnhancer.setMetadata((MetaJDO) metaData);
			return jdoEnhancer;
		}
		String msg = "Expected: " + clazz + ", passed" + metaData.getClass();
		throw new IllegalArgumentException(msg);
	}

	protected final String getDescription() {
		return "";
	}

	public final int weakCompareTo(final Object object) {
		// Returns 0 against another JDOEnhancer and Integer.MAX_VALUE against anything else.
		int result = Integer.MAX_VALUE;
		if (object instanceof JDOEnhancer)
			return 0;
		return result;
	}

	public final void preload() throws ClassNotFoundException {
		this.startTime = System.currentTimeMillis();
		super.preload();
	}

	public final void enhance() {

		//
		// Initialize enhancers

		Collection enhancers = new WeakOrderedSet();
		Set classNames = ((MetaJDO) this.metaData).getClassNames();
		for (Iterator iter = classNames.iterator(); iter.hasNext();) {
			String className = (String) iter.next();
			// Enhancers were registered by qualified name in EnhancerFactory.createEnhancer; a
			// class name with no entry yields null here.
			ClassEnhancer enhancer = (ClassEnhancer) this.enhancerFactory.getEnhancerByName(className);
			enhancers.add(enhancer);
		}
		this.persistenceCapableEnhancers = (ClassEnhancer[]) enhancers.toArray(new ClassEnhancer[enhancers.size()]);

		super.enhance();
	}

	public final ClassEnhancer[] getClassEnhancers() {
		return this.persistenceCapableEnhancers;
	}

	protected final Level getLogLevel() {
		return Level.INFO;
	}

	public final void dump() {
		super.dump();

		final long finished = System.currentTimeMillis();

		int persistenceCapableCount = 0;
		final ClassEnhancer[] crs = this.persistenceCapableEnhancers;
		// Only class enhancers with modified set are counted, while pcAwareCount counts every
		// aware child created. For example, 3 metadata classes with 2 modified, and 4 inputs of
		// which 1 is in the metadata, report 2 and 3.
		for (int g = 0; g < crs.length; ++g) {
			if (crs[g].modified) {
				++persistenceCapableCount;
			}
		}

		final int pcAware = this.pcAwareCount;
		final String msg = "Total PersistenceCapable classes enhanced: " + persistenceCapableCount
				+ "; Total Non-PersistenceCapable (PC Aware) classes enhanced: " + pcAware + "; Enhanced for " + (finished - startTime) + " ms";
		log(msg);
	}

	protected final boolean allowChildren() {
		return true;
	}

	public final EnhancerFactory getEnhancerFactory() {
		return this.enhancerFactory;
	}

	public final void setEnhancerFactory(final EnhancerFactory enhancerFactory) {
		this.enhancerFactory = enhancerFactory;
	}

	public final void setPersistenceAwares(final String[] inputClasses) {
		super.setPersistenceAwares(inputClasses);
	
		//
		// create PC-aware enhancers for the classes not listed in the metadata
	
		final Set classesInJdoFile = ((MetaJDO) this.metaData).getClassNames();
		for (int i = 0; i < inputClasses.length; ++i) {
			final String clazz = inputClasses[i];
			// Matching is by exact string, so an input class must be spelled as in the metadata to
			// be treated as persistence-capable.
			if (!classesInJdoFile.contains(clazz)) {
				Enhancer aware = new AwareNonPersistent(clazz);
				aware.setEnhancerFactory(this.enhancerFactory);
				addChild(aware);
				++this.pcAwareCount;
			}
		}
	}

	/**
	 * Loads a class by name, reporting a missing class as NoClassDefFoundError
	 */
	final static private Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e1) {
			throw new NoClassDefFoundError(e1.getMessage());
		}
	}

}//class
