/*
 * Colour wraps one int RGB value and compares and hashes by it. Its two nested classes turn it
 * into a stored form and back. Hex uses a hexadecimal string. Rgb uses an Integer and declares
 * TYPE_INT.
 */
package com.pridevia.jcredo.runtime.model;

import com.pridevia.jcredo.pub.FieldExternalizer;
import com.pridevia.jcredo.pub.StringExternalizable;

/** A value that is not persistence-capable: Gadget stores it through each kind of externalizer. */
public class Colour {
	private final int rgb;

	public Colour(int rgb) {
		this.rgb = rgb;
	}

	public int getRgb() {
		return rgb;
	}

	public String toHex() {
		// Integer.toHexString drops leading zeros, so rgb 0x00FF00 gives "ff00", and fromHex reads
		// that back as 65280.
		return Integer.toHexString(rgb);
	}

	public static Colour fromHex(String hex) {
		return new Colour(Integer.parseInt(hex, 16));
	}

	public boolean equals(Object o) {
		return o instanceof Colour && ((Colour) o).rgb == rgb;
	}

	public int hashCode() {
		return rgb;
	}

	/** Stores a Colour as its hex string. */
	public static class Hex implements StringExternalizable {
		public Class getClazz() {
			return Colour.class;
		}

		public String toString(Object value) {
			return ((Colour) value).toHex();
		}

		public Object fromString(String value) {
			return fromHex(value);
		}
	}

	/** Stores a Colour as its int value. */
	public static class Rgb implements FieldExternalizer {
		public Class getClazz() {
			return Colour.class;
		}

		public byte getType() {
			// Declares that toExternalizable yields an Integer, the type that fromExternalizable
			// casts its argument back to.
			return TYPE_INT;
		}

		public Object toExternalizable(Object value) {
			// Null maps to null in both directions, so an unset Colour field stays unset when
			// stored and when read back.
			return value == null ? null : new Integer(((Colour) value).getRgb());
		}

		public Object fromExternalizable(Object value) {
			return value == null ? null : new Colour(((Integer) value).intValue());
		}
	}
}
