/*
 * Stand-in for the JDO 1.0.1 API (no registry serves a JDO 1.x jar): only the members that
 * this project calls or implements, written from those callers.
 */
package javax.jdo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.jdo.spi.PersistenceCapable;

/**
 * Static helpers for applications: state queries on instances and the bootstrap of a
 * PersistenceManagerFactory from Properties.
 */
public class JDOHelper {
	public static Object getObjectId(Object pc) {
		return pc instanceof PersistenceCapable ? ((PersistenceCapable) pc).jdoGetObjectId() : null;
	}

	public static PersistenceManager getPersistenceManager(Object pc) {
		return pc instanceof PersistenceCapable ? ((PersistenceCapable) pc).jdoGetPersistenceManager() : null;
	}

	public static boolean isPersistent(Object pc) {
		return pc instanceof PersistenceCapable && ((PersistenceCapable) pc).jdoIsPersistent();
	}

	public static boolean isDeleted(Object pc) {
		return pc instanceof PersistenceCapable && ((PersistenceCapable) pc).jdoIsDeleted();
	}

	public static void makeDirty(Object pc, String fieldName) {
		if (pc instanceof PersistenceCapable) {
			((PersistenceCapable) pc).jdoMakeDirty(fieldName);
		}
	}

	public static PersistenceManagerFactory getPersistenceManagerFactory(Properties props) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return getPersistenceManagerFactory(props, loader == null ? JDOHelper.class.getClassLoader() : loader);
	}

	/**
	 * Loads the class named by javax.jdo.PersistenceManagerFactoryClass with the loader and calls
	 * its static getPersistenceManagerFactory(Properties).
	 */
	public static PersistenceManagerFactory getPersistenceManagerFactory(Properties props, ClassLoader loader) {
		String name = props.getProperty("javax.jdo.PersistenceManagerFactoryClass");
		if (name == null) {
			throw new JDOFatalUserException("javax.jdo.PersistenceManagerFactoryClass is not set");
		}
		try {
			Class pmfClass = Class.forName(name, true, loader);
			Method method = pmfClass.getMethod("getPersistenceManagerFactory", new Class[] { Properties.class });
			return (PersistenceManagerFactory) method.invoke(null, new Object[] { props });
		} catch (ClassNotFoundException e) {
			throw new JDOFatalUserException("Cannot load class " + name, new Throwable[] { e });
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof JDOException) {
				throw (JDOException) cause;
			}
			throw new JDOFatalInternalException("Cannot create the factory " + name, new Throwable[] { cause });
		} catch (Exception e) {
			throw new JDOFatalUserException("Cannot create the factory " + name, new Throwable[] { e });
		}
	}
}
