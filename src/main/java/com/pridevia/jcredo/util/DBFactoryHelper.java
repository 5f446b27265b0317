/*
 * Obtains a DocumentBuilderFactory through the JAXP default lookup. If that lookup fails, it tries
 * again with the thread's context class loader temporarily set to this class's own loader. That
 * loader comes from this class, which is loaded by name once and cached in a static field.
 */
package com.pridevia.jcredo.util;

import com.pridevia.jcredo.core.ClassResolver;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;

public class DBFactoryHelper
{
	private DBFactoryHelper()
	{
	}
	
	static Class helperClass;
	
	public final static DocumentBuilderFactory
	newDocumentBuilderFactory()
	throws FactoryConfigurationError
	{
		final ClassLoader loader =
		((helperClass == null) ?
		(helperClass = classForName("com.pridevia.jcredo.util.DBFactoryHelper")) :
		 helperClass
		).getClassLoader();
		
		try
		{
			// instantiate the Xerces implementation if present; the instance is not used
			final DocumentBuilderFactory factory = (DocumentBuilderFactory)
			new ClassResolver(loader).createObject(
				"org.apache.xerces.jaxp.DocumentBuilderFactoryImpl"
			);
		}
		catch (Exception ignored)
		{
		}
		
		try
		{
			return DocumentBuilderFactory.newInstance();
		}
		catch (FactoryConfigurationError e)
		{
			final Thread thread = Thread.currentThread();
			final ClassLoader contextClassLoader = thread.getContextClassLoader();
			// When the context loader already is this loader, a retry would change nothing, so the
			// first error is rethrown.
			if(contextClassLoader == loader) throw e;
			thread.setContextClassLoader(loader);
			try
			{
				return DocumentBuilderFactory.newInstance();
			}
			finally
			{
				// Runs even if the second lookup throws, so the thread's context class loader is
				// always restored before leaving.
				thread.setContextClassLoader(contextClassLoader);
			}
		}
	}
	
	final static Class classForName(final String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
