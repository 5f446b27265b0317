package com.pridevia.jcredo.enhancer.util;

import com.pridevia.jcredo.core.ClassResolver;

import org.apache.bcel.util.ClassPath;
import org.apache.bcel.util.Repository;

/**
 * Class allow using only one repository instance for each thread. Used
 * {@link ThreadLocal} and {@link ClassPath }.
 */
class MultithreadedRepository extends RepositoryImpl {
	/**
	 * Storage for thread attached repository and class path
	 */
	private final ThreadLocal reg = new ThreadLocal();
	
	/**
	 * Number of threads which currently have a repository
	 */
	private int count;
	
	/**
	 * Public constructor
	 */
	public MultithreadedRepository() {
		
	}
	
	/**
	 * Add new repository for current thread
	 *  
	 * @param cp the class path for the current thread
	 */
	final void addReposity(final ClassPath cp) {
		// Only the first call on a thread creates and counts a repository; later calls ignore cp
		// until removeReposity runs.
		if(reg.get() == null) {
			reg.set(new SyntheticRepositoryX(cp));
			synchronized(this) { count++; }
		}
	}
	
	/**
	 * Remove repository from current thread
	 */
	final void removeReposity() {
		// The count only drops when this thread actually holds a repository, so repeated calls do
		// not drive it negative.
		if(reg.get() != null) {
			reg.set(null);
			synchronized(this) { count--; }
		}
	}
	
	/**
	 * Check if no thread possesses a repository
	 * 
	 * @return true if no repository is attached to any thread
	 */
	final synchronized boolean isEmpty() {
		return count == 0;
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected final Repository getUnderlying() {
		// Callable only on a thread that holds a repository; otherwise reg.get() is null and the
		// field access throws NullPointerException.
		return ((SyntheticRepositoryX)reg.get()).underlying;
	}
	
	/**
	 * {@inheritDoc}
	 */
	protected final ClassResolver getClassResolver() {
		// Has the same precondition as getUnderlying: the current thread must hold a repository.
		return ((SyntheticRepositoryX)reg.get()).cr;
	}
}
