/*
 * Maps metadata element names to enhancer classes listed in properties, and creates enhancers by
 * calling each class's static createInstance reflectively. getInstance keeps one factory per
 * Properties object. createEnhancer registers every enhancer built for a MetaBase under its
 * qualified name, so getEnhancerByName and isPersistenceCapable can find it later. The factory
 * also holds the configuration, the type mapper and a lazily created field comparator, which
 * enhancers reach through it.
 */
package com.pridevia.jcredo.enhancer.model;

import com.pridevia.jcredo.enhancer.ClassEnhancer;
import com.pridevia.jcredo.enhancer.FieldComparator;
import com.pridevia.jcredo.enhancer.util.TypeMapper;
import com.pridevia.jcredo.excp.FatalEnhancerException;
import com.pridevia.jcredo.metadata.MetaBase;
import com.pridevia.jcredo.metadata.MetaJDO;
import com.pridevia.util.RefMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.JDOException;

public class EnhancerFactory {

	/**
	 * Keys take the form prefix + "." + element name. For example,
	 * "com.pridevia.jcredo.model.EnhancerFactory.jdo" maps element "jdo"; the +1 skips the dot.
	 */
	private static final String ENHANCER_FACTORY_PREFIX = "com.pridevia.jcredo.model.EnhancerFactory";

	/**
	 * Factories keyed by the Properties object passed to getInstance.
	 */
	private static final RefMap instances = new RefMap(0, false);

	/**
	 * Used by createEnhancer(...) method to invoke target's createInstance(...)
	 * method with appropriate parameters
	 */
	private static Class[] CREATE_INSTANCE_PARAMETERS = new Class[] { classForName("com.pridevia.jcredo.enhancer.model.EnhancerFactory"),
			classForName("java.lang.Object") };

	/**
	 * Element name to the enhancer Class loaded from the properties.
	 */
	private final HashMap repository = new HashMap();
	private EnhancerConfiguration configuration;
	/**
	 * Qualified metadata name to the Enhancer created or set for it.
	 */
	private final HashMap enhancers = new HashMap();
	private FieldComparator fldComp;
	private TypeMapper typeMapper;

	private EnhancerFactory() {
	}

	public final EnhancerConfiguration getConfiguration() {
		return configuration;
	}

	final void clear() {
	}

	public final void setConfiguration(EnhancerConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * typeMapper must not be null, because it is linked back to this factory at once.
	 */
	public final void setTypeMapper(TypeMapper typeMapper) {
		this.typeMapper = typeMapper;
		typeMapper.setEnhancerFactory(this);
	}

	public final TypeMapper getTypeMapper() {
		return this.typeMapper;
	}
	
	/**
	 * Keys without the prefix are ignored, and each matching value is loaded with Class.forName;
	 * an unknown class name stops construction with an IllegalArgumentException that carries the
	 * cause.
	 */
	private EnhancerFactory(Properties props) {
		for (Iterator keys = props.keySet().iterator(); keys.hasNext();) {
			String key = (String) keys.next();
			if (key.startsWith(ENHANCER_FACTORY_PREFIX)) {
				String mapped_class = key.substring(ENHANCER_FACTORY_PREFIX.length() + 1);
				String value = props.getProperty(key);
				try {
					Class clazz = Class.forName(value);
					repository.put(mapped_class, clazz);
				} catch (ClassNotFoundException e) {
					throw (IllegalArgumentException) new IllegalArgumentException("Invalid class name (Property: " + key + ", " + value + ")")
							.initCause(e);
				}
			}
		}
	}

	/**
	 * Synchronized on the class, so two threads with the same props get one factory; a null props
	 * returns null without creating anything.
	 */
	public static final synchronized EnhancerFactory getInstance(final Properties props) {
		EnhancerFactory ef = (EnhancerFactory) instances.get(props);

		if (props == null)
			return null;

		if (ef == null) {
			ef = new EnhancerFactory(props);
			instances.put(props, ef);
		}
		return ef;
	}

	/**
	 * Factory method to create appropriate enhancer instance for a given metadata
	 */
	public final Enhancer createEnhancer(final Object metaData) {

		Class enhancerClass = null;
		// MetaBase metadata is looked up by element name, and any other object is used directly as
		// the key.
		if (metaData instanceof MetaBase) {
			MetaBase mb = (MetaBase) metaData;
			enhancerClass = (Class) repository.get(mb.getElementName());
		} else {
			enhancerClass = (Class) repository.get(metaData);
		}

		if (enhancerClass == null)
			throw new FatalEnhancerException("No registered enhancer found to be applied on: " + getString(metaData));

		Enhancer enhancer = null;

		try {
			// The registered class must declare a public static createInstance(EnhancerFactory,
			// Object); invoking it with a null target relies on it being static.
			Method cr = enhancerClass.getMethod("createInstance", CREATE_INSTANCE_PARAMETERS);
			Object obj = cr.invoke(null, new Object[] { this, metaData });
			enhancer = (Enhancer) obj;
			// Only MetaBase results are registered, and one with the same qualified name replaces
			// the earlier entry.
			if (metaData instanceof MetaBase) {
				MetaBase mb = (MetaBase) metaData;
				enhancers.put(mb.getQualifiedName(), enhancer);
			}
		} catch (Exception e) {
			// The reflective wrapper is removed; a JDOException from createInstance is rethrown
			// unchanged, and anything else becomes a FatalEnhancerException.
			Throwable thr = e;
			if (e instanceof InvocationTargetException) {
				thr = ((InvocationTargetException) e).getTargetException();
			}
			if (thr instanceof JDOException)
				throw (JDOException) thr;
			else
				throw new FatalEnhancerException("Enhancer for element [" + getString(metaData) + "] encounted error ["
						+ thr.getMessage() + "] of class [" + thr.getClass() + "]; enhancerClass: " + enhancerClass, thr);
		}

		return enhancer;
	}

	private final String getString(final Object obj) {
		// MetaJDO is tested before MetaBase, so it is reported as "jdo".
		if (obj instanceof MetaJDO)
			return "jdo";
		if (obj instanceof MetaBase)
			return ((MetaBase) obj).getQualifiedName();
		return String.valueOf(obj);
	}

	public final Enhancer getEnhancerByName(final String fqClassName) {
		return (Enhancer) this.enhancers.get(fqClassName);
	}

	public final Enhancer setEnhancerByName(final String fqClassName, final Enhancer enhancer) {
		// Returns the enhancer previously stored under that name, or null.
		return (Enhancer) this.enhancers.put(fqClassName, enhancer);
	}

	public final boolean isPersistenceCapable(final String name) {
		final Enhancer enh = getEnhancerByName(name);
		// False for names with no registered enhancer, since null is not an instance of
		// ClassEnhancer.
		return (enh instanceof ClassEnhancer);
	}

	public final FieldComparator getFieldComparator() {
		if (this.fldComp == null) {
			this.fldComp = FieldComparator.getComparator();
		}
		return this.fldComp;
	}

	protected final void finalize() {
		// Relies on setConfiguration having been called before this object is collected.
		this.configuration.getLogger().fine("Enhancer factory garbaged--" + this);
	}

	/**
	 * Loads a class by name, reporting a missing class as NoClassDefFoundError
	 */
	final static private Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e1) {
			// Turned into an Error, so a missing class used by the static parameter array fails
			// initialization of this class.
			throw new NoClassDefFoundError(e1.getMessage());
		}
	}

}
