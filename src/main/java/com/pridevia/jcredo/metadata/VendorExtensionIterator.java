/*
 * Filters a base iterator of extensions down to those whose vendor equals the given name, with
 * null matching only null.
 */
package com.pridevia.jcredo.metadata;

import com.pridevia.util.Equals;
import com.pridevia.util.ForwardCondIterator;

import java.util.Iterator;

class VendorExtensionIterator extends ForwardCondIterator{

	private final String vendor;
	
	VendorExtensionIterator(String vendor, Iterator baseIt)
	{
		super(baseIt);
		this.vendor = vendor;
	}
	
	protected final boolean accept() 
	{
		return Equals.equals(((MetaExtension)lookedForward).getVendorName(), vendor);  
	}
}
