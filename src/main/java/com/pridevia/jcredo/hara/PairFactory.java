/*
 * Static helper that builds a Pair from a string and an int boxed through IntegerProvider.
 */
package com.pridevia.jcredo.hara;

import com.pridevia.util.IntegerProvider;
import com.pridevia.util.Pair;

class PairFactory {

	private PairFactory() {
	}

	public static final Object createPair(String first, int second) {
		return new Pair(first, IntegerProvider.get(second));
	}

}
