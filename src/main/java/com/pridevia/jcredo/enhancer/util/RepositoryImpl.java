/*
 * Manages the BCEL global repository and wraps an underlying repository so that each JavaClass it
 * stores or loads refers back to the wrapper. createInstance installs a MultithreadedRepository or
 * a SyntheticRepositoryX, or adds a class path to an installed MultithreadedRepository;
 * killInstance undoes one such step and clears the global when nothing remains.
 */
package com.pridevia.jcredo.enhancer.util;

import com.pridevia.jcredo.core.ClassResolver;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.util.ClassPath;
import org.apache.bcel.util.Repository;
import org.apache.bcel.util.SyntheticRepository;

public abstract class RepositoryImpl implements Repository {

	protected RepositoryImpl() {
	}

	public static final synchronized void killInstance() {
		Repository repository = org.apache.bcel.Repository.getRepository();
		if (repository instanceof MultithreadedRepository) {
			MultithreadedRepository m = (MultithreadedRepository) repository;
			m.removeReposity();
			if (m.isEmpty()) {
				org.apache.bcel.Repository.setRepository(null);
			}
		} else {
			if (repository instanceof RepositoryImpl) {
				org.apache.bcel.Repository.setRepository(null);
			}
		}
	}

	public static final synchronized void createInstance(ClassPath classPath, boolean multiThreaded){
		Repository repository = org.apache.bcel.Repository.getRepository();
		if (repository instanceof MultithreadedRepository) {
			MultithreadedRepository m = (MultithreadedRepository) repository;
			m.addReposity(classPath);
			return;
		}
		// BCEL's default SyntheticRepository counts as no repository, so it may be replaced; any
		// other installed repository makes this throw.
		if (SyntheticRepository.getInstance() == repository){
			repository = null;
		}
		if (repository == null){
			RepositoryImpl r;
			if (multiThreaded) {
				MultithreadedRepository m = new MultithreadedRepository();
				m.addReposity(classPath);
				r = m;
			} else {
				r = new SyntheticRepositoryX(classPath);
			}
			org.apache.bcel.Repository.setRepository(r);
		} else {
			throw new IllegalStateException("Can not set new repository");
		}
	}
	
	protected abstract Repository getUnderlying();

	protected abstract ClassResolver getClassResolver();

	protected final JavaClass assignRepository(JavaClass clazz) {
		if (clazz != null) {
			clazz.setRepository(this);
		}
		return clazz;
	}

	public final void storeClass(JavaClass clazz) {
	    getUnderlying().storeClass(clazz);
		assignRepository(clazz);
	}

	public final void removeClass(JavaClass clazz) {
		// The class is pointed back at the underlying repository before removal, undoing what
		// assignRepository set.
		clazz.setRepository(getUnderlying());
		getUnderlying().removeClass(clazz);
	}

	public final JavaClass findClass(String className) {
		try {
			return loadClass(className);
		} catch (ClassNotFoundException e) {
		}
		return null;
	}

	/**
	 * When the underlying repository cannot find the class, the ClassResolver is asked for a
	 * loaded Class and its bytecode is read from that; if the resolver returns null, the original
	 * exception is rethrown.
	 */
	public final JavaClass loadClass(String className) throws ClassNotFoundException {
		JavaClass result = null;
		try {
			result = getUnderlying().loadClass(className);
		} catch (ClassNotFoundException e) {
			Class c = getClassResolver().forName(className);
			if (c == null) {
				throw e;
			}
			result = loadClass(c);
		}
		result = assignRepository(result);
		return result;
	}

	public final JavaClass loadClass(Class clazz) throws ClassNotFoundException {
		return assignRepository(getUnderlying().loadClass(clazz));
	}

	public final void clear() {
		getUnderlying().clear();
	}

	public final ClassPath getClassPath() {
		return getUnderlying().getClassPath();
	}
}
