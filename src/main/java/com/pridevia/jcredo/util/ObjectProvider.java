package com.pridevia.jcredo.util;

/**
 * Implemented by helpers that work on behalf of an owning object.
 */
public interface ObjectProvider {
	/**
	 * Return owned object to whom this Provider is providing services.
	 */
	Object provideObject();
}
