/*
 * Hands out Integer objects, reusing one shared instance for each value from 0 to 4095 and
 * creating a new one for any other value.
 */
package com.pridevia.util;

public class IntegerProvider {
	private static final int cacheSize = 4096;
	private static final int cacheLow = 0;

	/**
	 * Must stay declared before the public constants, because static initialisers run in textual
	 * order and those constants call get.
	 */
	private static final Integer[] cache = createRange(0, cacheSize);

	private static final int cacheLength = cache.length;

	public static final Integer MINUS_1 = get(-1);
	public static final Integer ZERO = get(0);
	public static final Integer MAX_VALUE = get(Integer.MAX_VALUE);

	private static final Integer[] createRange(final int start, final int end) {
		int curr = start;
		Integer values[] = new Integer[end - start];
		for (int i = 0; i < values.length; i++) {
			values[i] = new Integer(curr++);
		}
		return values;
	}

	public static final Integer get(int i) {
		i += cacheLow;
		return i >= 0 && i < cacheLength ? cache[i] : new Integer(i + cacheLow);
	}

	public static final Integer get(final String s) {
		return get(Integer.parseInt(s));
	}

	private IntegerProvider() {
	}
}
