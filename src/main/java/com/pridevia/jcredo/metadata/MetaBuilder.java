/*
 * Fills the MetaData interface only as a placeholder. Every call about extensions or packages ends
 * in UnsupportedOperationException naming the method, so no caller can rely on an instance to hold
 * or return metadata.
 */
package com.pridevia.jcredo.metadata;

import java.util.Iterator;

/** 
 * MetaData whose methods are not yet implemented; each throws UnsupportedOperationException.
 */
public class MetaBuilder implements MetaData
{
	public final boolean hasExtensions() {
		throw new UnsupportedOperationException("Method hasExtensions() not yet implemented."); 
	}

	public final Iterator getExtensionsIterator() {
		throw new UnsupportedOperationException("Method getExtensionsIterator() not yet implemented."); 
	}

	public final boolean hasMetaPackages() {
		throw new UnsupportedOperationException("Method hasMetaPackages() not yet implemented."); 
	}

	public final Iterator getPackagesIterator() {
		throw new UnsupportedOperationException("Method getPackagesIterator() not yet implemented."); 
	}

	/**
	 * No name is looked up or checked before the exception; even an unknown name gets the
	 * exception rather than null.
	 */
	public final MetaPackage getMetaPackage(String name) {
		throw new UnsupportedOperationException("Method getMetaPackage() not yet implemented."); 
	}
}
