/*
 * Static helpers that load a class by name or take an object's runtime class, look up a public
 * no-argument method or public field by name, and return its value. When no loader is given, class
 * loading falls back to the thread context class loader.
 */
package com.pridevia.jcredo.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflective no-argument getter, field and factory calls.
 */
public class ReflectGetter {
	private ReflectGetter() {}

	final static Class[] NO_PARAM_TYPES	= new Class[0];
	final static Object[] NO_ARGS				= new Object[0];

	private final static Method getNoArgMethod(Class clazz,String methodName) throws NoSuchMethodException {
		// getMethod sees only public methods, including inherited ones.
		Method m=clazz.getMethod(methodName,NO_PARAM_TYPES);
		return m;
	}

	private final static Class loadClassWith(String className,ClassLoader cl) throws ClassNotFoundException {
		if (cl==null) cl=Thread.currentThread().getContextClassLoader();
		return cl.loadClass(className);
	}

	public final static Object staticGet(String className,
  			String getterName,ClassLoader cl) throws Exception {
		Class clazz=loadClassWith(className,cl);
		Method m=getNoArgMethod(clazz,getterName);
		// The null target works only when the named method is static.
		return m.invoke(null,NO_ARGS);
	}

	public final static Object objectGet(Object token,
					String methodName) throws Exception {
		Class clazz=token.getClass();
		Method m=getNoArgMethod(clazz,methodName);
		return m.invoke(token,NO_ARGS);
	}

	public final static Object fieldGet(Object token,
					String name) throws Exception {
		Class clazz=token.getClass();
		Field f=clazz.getField(name);
		return f.get(token);
	}

	public final static Object newInstanceGet(
					String className,
			String methodName, ClassLoader cl) throws Exception {
		// Needs an accessible no-argument constructor; the new instance is then handed to
		// objectGet.
		Object o=loadClassWith(className,cl).newInstance();
		return objectGet(o,methodName);
	}
}
