/*
 * Produces a negative byte, short, int or long from any long by negating its absolute value,
 * narrowing it, and setting the sign bit if that left it non-negative.
 */
package com.pridevia.util;

public class Neg {
	private Neg() {
	}

	public static final byte negByte(final long value) {
		// For example, 200 narrows to byte 56, and 56 | 0x80 gives -72; 0 gives -128.
		byte temp = (byte) -Math.abs(value);
		if (temp >= 0) {
			temp |= 0x0080;
		}
		return temp;
	}

	public static final short negShort(final long value) {
		short temp = (short) -Math.abs(value);
		if (temp >= 0) {
			temp |= 0x8000;
		}
		return temp;
	}

	public static final int negInt(final long value) {
		int temp = (int) -Math.abs(value);
		if (temp >= 0) {
			temp |= 0x80000000;
		}
		return temp;
	}

	public static final long negLong(final long value) {
		long temp = -Math.abs(value);
		if (temp >= 0) {
			temp |= 0x8000000000000000L;
		}
		return temp;
	}
}
