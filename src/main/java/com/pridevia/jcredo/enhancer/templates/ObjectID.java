/*
 * Holds an application identity made of a string key and int, double and float keys, and converts
 * it to and from one text form: the encoded string key, then the three numbers, joined by '|'.
 * toString builds that text once and caches it. The string constructor reads it back, ending the
 * first slice at an unescaped delimiter and the others at plain ones. hashCode and equals use only
 * that text.
 */
package com.pridevia.jcredo.enhancer.templates;

import java.io.Serializable;

/**
 * identity for application.
 */

public class ObjectID implements Serializable, Cloneable {
	int intKey;
	double doubleKey;
	float floatKey;
	String keyName;

	/**
	 * Cached result of toString; being transient, it is null again after deserialization.
	 */
	private transient String asString;

	public ObjectID() {
    }

    /**
     * Bad numbers throw NumberFormatException, and text with fewer than four slices makes
     * substring throw.
     */
    public ObjectID(String str) {
		int startOffset = 0;
		int endOffset = 0;

		// get key:string
		endOffset = getNextEncodedSlice(str, startOffset);
		// The key slice may hold escaped delimiters, so it is cut by the escape-aware scan and
		// then unescaped.
		this.keyName = decode(str.substring(startOffset, endOffset));

		// get key:int
		startOffset = endOffset + 1; // skip DELIMITER
		// Numeric slices never hold '|', so a plain search is enough.
		endOffset = getNextSimpleSlice(str, startOffset);
		this.intKey = Integer.parseInt(str.substring(startOffset, endOffset));

		// get key:double
		startOffset = endOffset + 1; // skip DELIMITER
		endOffset = getNextSimpleSlice(str, startOffset);
		this.doubleKey = Double.parseDouble(str.substring(startOffset, endOffset));

		// get key:float
		startOffset = endOffset + 1; // skip DELIMITER
		endOffset = getNextSimpleSlice(str, startOffset);
		this.floatKey = Float.parseFloat(str.substring(startOffset, endOffset));
	}

	public ObjectID(int intKey, double doubleKey, float floatKey, String keyName) {
		this.intKey = intKey;
		this.doubleKey = doubleKey;
		this.floatKey = floatKey;
		this.keyName = keyName;
	}

	protected static final int getNextSimpleSlice(String str, int offset) {
		int pos = str.indexOf('|', offset);
		return pos < 0 ? str.length() : pos;
	}
	/**
	 * Returns the first '|' after an even run of backslashes, or the string length; e.g. in a\|b|1
	 * the '|' at 2 is skipped and 4 is returned.
	 */
	protected static final int getNextEncodedSlice(String str, int offset) {
		int pos = 0;

		for (;;) {
			pos = str.indexOf("|", offset);

			if (pos < 0) {
				break;
			}

			// count the escapers immediately preceding the delimiter
			int count = 0;
			// Backslashes are counted back toward the start of the string, not only to offset.
			for (int i = pos - 1; i > -1; i--) {
				if (str.charAt(i) != '\\') {
					break;
				}
				count++;
			}
			if (count % 2 == 0) {
				break;
			}
			offset = pos + 1;
		}
		return pos < 0 ? str.length() : pos;
	}

	/**
	 * Escapes escaper and delimiter characters when the value contains a delimiter or ends with an
	 * escaper, which would otherwise escape the delimiter that follows it.
	 */
	protected static final String encode(Object val) {
		String str = String.valueOf(val);
		// Values without '|' that do not end in a backslash come back as they are.
		if (str.indexOf('|') < 0 && !str.endsWith("\\")) {
			return str;
		}
		char[] chars = str.toCharArray();
		StringBuffer sb = new StringBuffer(chars.length);
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\\' || chars[i] == '|') {
				sb.append('\\');
			}
			sb.append(chars[i]);
		}
		return sb.toString();
	}

	/**
	 * Drops each backslash and keeps the character after it, so two backslashes become one.
	 */
	private static String decode(String str) {
		if (str.indexOf('|') < 0 && !str.endsWith("\\")) {
			return str;
		}
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '\\' && i + 1 < str.length()) {
				c = str.charAt(++i);
			}
			sb.append(c);
		}
		return sb.toString();
	}

	public final int hashCode() {
		return this.toString().hashCode();
	}

	/**
	 * E.g. keyName a|b with 1, 2.0 and 3.0f gives a\|b|1|2.0|3.0.
	 */
	public final String toString() {
		if (this.asString == null) {
			this.asString = encode(keyName) + '|' + intKey + '|' + doubleKey + '|' + floatKey;
		}
		return this.asString;
	}

	/**
	 * Any object whose toString gives the same text counts as equal.
	 */
	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		return this.toString().equals(obj.toString());
	}

	public static final void main(String[] args) {
		ObjectID id;
		for (int i = 0; i < 1000; i++) {
			// The literal is two backslashes and then |1|2|3, so the key slice decodes to one
			// backslash.
			id = new ObjectID("\\\\|1|2|3");
			id = new ObjectID(id.toString());
		}

		// Times one million constructions with hashCode and prints the elapsed milliseconds.
		long t = System.currentTimeMillis();
		for (int i = 0; i < 100; i++) {
			for (int j = 0; j < 100; j++) {
				for (int k = 0; k < 100; k++) {
					new ObjectID(i, j, k, "\\\\").hashCode();
				}
			}
		}
		System.out.println(System.currentTimeMillis() - t);
		id = new ObjectID(1, 2.0d, 3.0f, "\\\\");
		System.out.println(id);
		ObjectID id1 = new ObjectID(id.toString());
		System.out.println(id.equals(id1));
		System.out.println();
	}

}
