package com.pridevia.util;

/**
 * Allows to use an external class-resolver to create a class-loader
 */
public class ClassResolverLoader extends ClassLoader{

	private final ClassResolverInterface r;
	
	public ClassResolverLoader(ClassResolverInterface r){
		this.r=r;
	}
	
	/**
	 * Called by loadClass after parent delegation fails; a null from the resolver becomes
	 * ClassNotFoundException.
	 */
	protected final Class findClass(final String name) throws ClassNotFoundException {
		Class c=r.forName(name);
		if (c==null)
			throw new ClassNotFoundException("Can't find class: "+name);
		return c;
	}
}
