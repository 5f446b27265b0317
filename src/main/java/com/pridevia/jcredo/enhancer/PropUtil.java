package com.pridevia.jcredo.enhancer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Helper class to load properties
 */
public class PropUtil
{
	static Class propUtilClass;

	/**
	 * Get properties resource called enhancer.properties. Throws IOException if
	 * the resource enhancer.properties does not exist or cannot be read.
	 *
	 * @return A Properties object the contains
	 *         the entry/value pairs in enhancer.properties.
	 */
    public static final Properties getProperties() throws IOException
    {
        return getProperties("enhancer.properties");
    }

	/**
	 * Get properties resource. Throws IOException if the given resource does
	 * not exist or cannot be read.
	 *
	 * @param propFileName Name of the resource
	 * @return A Properties object the contains
	 *         the entry/value pairs in the given resource.
	 */
	public static final Properties getProperties(String propFileName) throws IOException
	{
		final InputStream inputStream = getInputStream(propFileName);
		final Properties properties = new Properties();
		properties.load(inputStream);
		inputStream.close();
		return properties;
	}

	/**
	 * Method to retrieve an InputStream to a resource given a String propname.<br>
	 * Looks the resource up relative to this class first, then through this
	 * class's ClassLoader.<br>
	 * If not found, then opens it as a file path.
	 *
	 * @param propName Name of the resource
	 * @return InputStream of this resource
	 */
	static final InputStream getInputStream(String propName) throws IOException
	{
		// Class-relative lookup: a plain name resolves inside this class's package directory, and
		// a leading slash means the classpath root.
		InputStream inputStream = (propUtilClass != null ? propUtilClass : (PropUtil.propUtilClass = PropUtil
			.loadClass("com.pridevia.jcredo.enhancer.PropUtil"))).getResourceAsStream(propName);
		if (inputStream == null)
		{
			// Class loader lookup: the name is always taken from the classpath root.
			inputStream = (propUtilClass != null ? propUtilClass : (PropUtil.propUtilClass = PropUtil
					.loadClass("com.pridevia.jcredo.enhancer.PropUtil"))).getClassLoader().getResourceAsStream(propName);
		}
		if (inputStream == null)
		{
			// Last resort is a file path relative to the working directory. If the resource is
			// found nowhere, FileNotFoundException (an IOException) is thrown.
			inputStream = new FileInputStream(propName);
		}
		return inputStream;
	}
	
	final static Class loadClass(String className) {
		  try
	        {
	            return Class.forName(className);
	        }
	        catch(ClassNotFoundException e)
	        {
	            throw new NoClassDefFoundError(e.getMessage());
	        }
	}
}
