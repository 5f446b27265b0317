/*
 * Wraps the metadata of one package as a node in the enhancer tree; the node may hold children.
 * createInstance accepts only MetaPackage metadata and attaches the parent factory. Package
 * enhancers compare by package name.
 */
package com.pridevia.jcredo.enhancer;

import com.pridevia.jcredo.enhancer.model.Enhancer;
import com.pridevia.jcredo.enhancer.model.EnhancerFactory;
import com.pridevia.jcredo.metadata.MetaPackage;

public class PackageEnhancer extends Enhancer
{
	/**
	 * Caches the MetaPackage Class; it is filled on first use by getMetadataClass or by a rejected
	 * createInstance call.
	 */
	static Class metaPackageClass;

	PackageEnhancer()
	{
	}

	protected final Class getMetadataClass()
	{
	    return metaPackageClass != null ? metaPackageClass : (PackageEnhancer.metaPackageClass = PackageEnhancer.loadClass("com.pridevia.jcredo.metadata.MetaPackage"));
	}

	public static final Enhancer createInstance(EnhancerFactory parent, Object metadata)
	{
		Enhancer enhancer;
		if(metadata instanceof MetaPackage)
		{
			enhancer = new PackageEnhancer();
			enhancer.enhancerFactory = parent;
			enhancer.setMetadata((MetaPackage)metadata);
		} else
		{
			// Any other metadata type is rejected; a null argument reaches metadata.getClass()
			// here and throws NullPointerException instead.
			throw new IllegalArgumentException(new StringBuffer().append("Expected: ")
				.append(metaPackageClass != null ? metaPackageClass : (metaPackageClass = PackageEnhancer
				.loadClass("com.pridevia.jcredo.metadata.MetaPackage"))).append(", passed: ").append(metadata.getClass()).toString());
		}

		return enhancer;
	}

	public final int weakCompareTo(Object otherObj)
	{
		// Integer.MAX_VALUE is returned for anything that is not a package enhancer.
		int result = 2147483647;
		if(otherObj instanceof PackageEnhancer)
		{
			PackageEnhancer other = (PackageEnhancer)otherObj;
			result = metaData.getName().compareTo(other.metaData.getName());
		}
		return result;
	}

	protected final boolean allowChildren()
	{
		return true;
	}

	static final Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			// A missing class is turned into an error, so callers need not handle a checked
			// exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
