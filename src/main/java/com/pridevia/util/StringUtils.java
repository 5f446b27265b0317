/*
 * String helpers: literal substring replacement and conversion of chars to single bytes.
 */
package com.pridevia.util;

public class StringUtils {
	/**
	 * Replaces non-overlapping matches from left to right, so replace("aaa", "aa", "b") gives
	 * "ba". An empty what, or no match at all, returns s itself.
	 */
	public static final String replace(final String s, final String what,
			final String with) {
		if (s == null) {
			return null;
		}

		final int length = s.length();
		StringBuffer b = null;

		final int whatLength = what.length();
		if (whatLength == 0) {
			return s;
		}
		int i = 0;
		int pos;

		for (i = 0; i < length && (pos = s.indexOf(what, i)) >= 0;) {
			if (b == null) {
				b = new StringBuffer(length * 3 / 2);
			}

			b.append(s.substring(i, pos)).append(with);

			i = pos + whatLength;
		}

		if (b != null) {
			if (i < length) {
				b.append(s.substring(i));
			}

			return b.toString();
		} else {
			return s;
		}
	}

	/**
	 * Keeps the low 8 bits of each char: 'é' (0xE9) stays 0xE9, while '€' (0x20AC) becomes 0xAC.
	 */
	public static final byte[] getBytes(final String s) {
		final int length = s.length();
		final byte[] bytes = new byte[length];
		for (int i = length; --i >= 0;) {
			bytes[i] = (byte)(s.charAt(i));
		}
		return bytes;
	}
}
