/*
 * Converts between byte arrays and lowercase hexadecimal text, two digits per byte with the high
 * nibble first; parsing also accepts uppercase digits.
 */
package com.pridevia.util;

import java.io.ByteArrayOutputStream;

public class HexUtils {
	private static char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private HexUtils() {
	}

	/**
	 * Maps one hex digit of either case to 0 to 15, so 'C' gives 12; any other character throws
	 * IllegalArgumentException.
	 */
	private static final int hexDigitValue(final char c) {
		final char s = Character.toLowerCase(c);
		if (s >= '0' && s <= '9')
			return s - '0';
		else if (s >= 'a' && s <= 'f')
			return s - 'a' + 10;
		else
			throw new IllegalArgumentException("not a hex");
	}

	public static final byte[] fromHex(final String s) {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(s.length()
				/ 2 + 1);
		final int length = s.length();
		// Reads digits in pairs, so the input needs an even length; "3f" yields 3 << 4 | 15 = 63.
		for (int i = 0; i < length; i += 2) {
			final int hi = hexDigitValue(s.charAt(i));
			final int lo = hexDigitValue(s.charAt(i + 1));
			bos.write((byte) ((hi << 4) | lo & 0xff));
		}
		return bos.toByteArray();
	}

	public static final String getHex(final byte[] buf) {
		StringBuffer sb = new StringBuffer(buf.length * 2);
		for (int i = 0; i < buf.length; i++) {
			int b1 = (buf[i] & 0xff) >>> 4;
			int b2 = buf[i] & 0x0f;
			sb.append(hexDigits[b1]).append(hexDigits[b2]);
		}
		return sb.toString();
	}
}
