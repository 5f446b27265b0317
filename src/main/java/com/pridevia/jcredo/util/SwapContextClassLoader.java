package com.pridevia.jcredo.util;

/**
 * Swapping context classloader support.<br>
 *
 * Runs a task with the given context class loader and restores the previous one afterwards.
 */
public class SwapContextClassLoader {
	private SwapContextClassLoader() {} // Nem példányosítható

	// The previous loader is restored even if the Runnable throws
	public final static void swap(ClassLoader cl,Runnable runnable) {
		Thread thread=Thread.currentThread();
		ClassLoader current=thread.getContextClassLoader();
		// This is an identity comparison. When the loader is already current, the task runs
		// without touching the thread's loader.
		if (cl!=current) {
			thread.setContextClassLoader(cl);
			try {
				runnable.run();
			}
			finally {
				thread.setContextClassLoader(current);
			}
		}
		else runnable.run();
	}
}
