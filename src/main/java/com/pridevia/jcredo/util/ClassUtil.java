/*
 * Static helpers for working with Class objects: a comparator that orders subclasses ahead of
 * their superclasses, splitting of binary class names into package and simple parts, an
 * abstract-modifier test, and a mapping from primitive types to their wrapper classes. Wrapper
 * classes are looked up by name on first request and cached in static fields. An unsupported type
 * raises JDOFatalInternalException.
 */
package com.pridevia.jcredo.util;

import java.lang.reflect.Modifier;
import java.util.Comparator;

import javax.jdo.JDOFatalInternalException;

public class ClassUtil
{
	/**
	 * All members are static, so instances are never needed.
	 */
	private ClassUtil()
	{
	}
	
	/**
	 * A subclass compares before any of its superclasses: if c1 is assignable from c2, c1 is the
	 * more general type and goes after. The same class and unrelated classes compare as 0, so a
	 * stable sort keeps unrelated classes in the order given.
	 */
	public static Comparator CLASS_COMPARATOR =
	new Comparator()
	{
		public final int compare(final Object o1, final Object o2)
		{
			final Class c1 = (Class) o1;
			final Class c2 = (Class) o2;
			if(c1 == c2) return 0;
			// For example, with c1 = Number and c2 = Integer, Number is assignable from Integer,
			// so the result is 1 and Integer sorts first.
			return c1.isAssignableFrom(c2) ? 1 : c2.isAssignableFrom(c1) ? -1 : 0;
		}
	};
	
	public final static String pureClassName(
		final Class clazz
	)
	{
		// Delegates to the String overload, so a nested class named a.b.Outer$Inner yields Inner.
		return pureClassName(clazz.getName());
	}
	
	public final static String packageName(
		final Class clazz
	)
	{
		final String className = clazz.getName();
		final int pos = className.lastIndexOf('.');
		// For java.lang.String, pos is 9 and the result is java.lang. A class in the default
		// package has no dot and yields the empty string.
		return (pos < 0) ? "" : className.substring(0, pos);
	}
	
	public final static String pureClassName(
		final String className
	)
	{
		// Cuts after whichever of the last '.' or '$' comes later. For a.b.Outer$Inner the maximum
		// of 3 and 9 is 9, so pos is 10 and the result is Inner. With neither character present,
		// both indexes are -1, pos is 0 and the whole name is returned.
		final int pos =
		1 +
		Math.max(className.lastIndexOf('.'), className.lastIndexOf('$'));
		
		return ((pos == 0) ? className : className.substring(pos));
	}
	
	public final static String className(
		final String className
	)
	{
		// Unlike pureClassName, only '.' splits the name, so a.b.Outer$Inner yields Outer$Inner.
		final int pos = 1 + className.lastIndexOf('.');
		return ((pos == 0) ? className : className.substring(pos));
	}
	
	public final static boolean isAbstract(
		final Class clazz
	)
	{
		return Modifier.isAbstract(clazz.getModifiers());
	}
	
	/**
	 * Filled on first request by getWrapperClass and reused after that.
	 */
	static Class integerClass, doubleClass, longClass, shortClass,
	byteClass, floatClass, characterClass;
	
	public final static Class getWrapperClass(
		final Class clazz
	)
	{
		// Boolean.TYPE and Void.TYPE have no branch here. Like any non-primitive class, they reach
		// the exception at the end.
		if(clazz == Integer.TYPE)
			return
			(integerClass == null) ?
			(integerClass = (classForName("java.lang.Integer"))) :
			integerClass;
		else if(clazz == Double.TYPE)
			return
			(doubleClass == null) ?
			(doubleClass = (classForName("java.lang.Double"))) :
			doubleClass;
		else if(clazz == Long.TYPE)
			return
			(longClass == null) ?
			(longClass = (classForName("java.lang.Long"))) :
			longClass;
		else if(clazz == Short.TYPE)
			return
			(shortClass == null) ?
			(shortClass = (classForName("java.lang.Short"))) :
			shortClass;
		else if(clazz == Byte.TYPE)
			return
			(byteClass == null) ?
			(byteClass = (classForName("java.lang.Byte"))) :
			byteClass;
		else if(clazz == Float.TYPE)
			return
			(floatClass == null) ?
			(floatClass = (classForName("java.lang.Float"))) :
			floatClass;
		else if(clazz == Character.TYPE)
			return
			(characterClass == null) ?
			(characterClass = (classForName("java.lang.Character"))) :
			characterClass;
		throw new JDOFatalInternalException();
	}
	
	final static Class classForName(final String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			// Rethrows as an Error so that callers need no throws clause for
			// ClassNotFoundException.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
