package com.pridevia.util;

import java.util.Collection;
import java.util.Map;

/**
 * A map whose keys can be pinned, unpinned and marked as hit. The meaning of each operation is
 * left to implementations.
 */
public interface PinnableMap extends Map {
	/**
	 * Pin the Key
	 * 
	 * @param key
	 *            The key to pin
	 * @return true if successfully pinned, false otherwise
	 */
	boolean pin(Object key);

	/**
	 * Unpin the Key
	 * 
	 * @param key
	 *            The key to unpin
	 * @return true if successfully unpinned, false otherwise
	 */
	boolean unpin(Object key);

	/**
	 * Pins the given collection of keys
	 * 
	 * @param keys
	 */
	void pinAll(Collection keys);

	/**
	 * Unpins the given collection of keys
	 * 
	 * @param keys
	 */
	void unpinAll(Collection keys);

	/**
	 * Indicate a "hit" on the key
	 * 
	 * @param key
	 */
	void hit(Object key);
}
