package com.pridevia.jcredo.util;

/**
 * Sets a system property to a path derived from a class resource, when one is available.
 */
public class SysPropPath {
	final Class targetClass;

	/**
	 *
	 * @param targetClass class whose resource location is used.
	 */
	public SysPropPath(Class targetClass) {
		this.targetClass=targetClass;
	}

	private final String classResourcePath() {
		String clazzName=targetClass.getName();
		// For example, class "a.b.C" gives resource "a/b/C.class".
		String resourceName=String.valueOf(clazzName).replace('.','/')+".class";

		// the class file must be reachable as a resource
		if (targetClass.getResource(resourceName)==null) return null;

		// no path is derived from the resource
		return null;
	}

	/**
	 * Specifies the(platform) local path to the proposed property
	 *
	 * @param name is property name.
	 */
	public final void setPathProperty(String name) {
		String value=classResourcePath();
		// When no path is available, no property is set.
		if (value==null) return;

		// A failure such as a SecurityException from setProperty is swallowed, leaving the
		// property unchanged.
		try {
			System.setProperty(name,value	);
		}
		catch(Exception ex) {
			// ignored
		}
	}
}
