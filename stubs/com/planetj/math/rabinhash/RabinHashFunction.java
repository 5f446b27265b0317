/*
 * Stand-in for the Rabin fingerprint library that this project calls (not served by any
 * registry): only getDefaultHashFunction() and hash(String). It computes a real Rabin
 * fingerprint, the remainder of the input bits taken as a polynomial over GF(2) modulo an
 * irreducible polynomial of degree 32. The values become class ids stored in databases, so the
 * polynomial and the bit order must never change.
 */
package com.planetj.math.rabinhash;

public final class RabinHashFunction {
	/** x^32 + x^7 + x^3 + x^2 + 1, irreducible over GF(2); bit 32 is implied. */
	private static final long DEFAULT_POLYNOMIAL = 0x10000008DL;

	private static final RabinHashFunction DEFAULT = new RabinHashFunction(DEFAULT_POLYNOMIAL);

	/** The remainder of b * x^32 for each byte value b, so that a byte is shifted in at a time. */
	private final int[] table = new int[256];

	private RabinHashFunction(long polynomial) {
		for (int b = 0; b < 256; b++) {
			long r = ((long) b) << 32;
			for (int bit = 39; bit >= 32; bit--) {
				if ((r & (1L << bit)) != 0) {
					r ^= polynomial << (bit - 32);
				}
			}
			table[b] = (int) r;
		}
	}

	public static RabinHashFunction getDefaultHashFunction() {
		return DEFAULT;
	}

	/**
	 * The fingerprint of the string's chars, each taken as 16 bits, high byte first.
	 */
	public int hash(String s) {
		int f = 0;
		for (int i = 0, n = s.length(); i < n; i++) {
			char c = s.charAt(i);
			f = shiftIn(shiftIn(f, c >>> 8), c & 0xFF);
		}
		return f;
	}

	/** (f * x^8 + b) mod polynomial. */
	private int shiftIn(int f, int b) {
		return (f << 8) ^ b ^ table[f >>> 24];
	}
}
