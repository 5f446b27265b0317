package com.pridevia.jcredo.enhancer.templates;

import java.io.Serializable;
import java.util.Date;

/**
 * Template of application identity.
 */

public abstract class AppIDTemplate implements Serializable, Cloneable {
	public AppIDTemplate() {
    }

    public AppIDTemplate(String str) {
	}

	public static char DELIMITER = '|';
	public static char ESCAPER = '\\';

	/**
	 * Returns the next delimiter index at or after offset, or the string length when none remains,
	 * so substring(offset, result) is one slice.
	 */
	protected static final int getNextSimpleSlice(String str, int offset) {
		int pos = str.indexOf(DELIMITER, offset);
		return pos < 0 ? str.length() : pos;
	}
	/**
	 * Like getNextSimpleSlice, but skips delimiters escaped by encode: a delimiter preceded by an
	 * odd number of escapers.
	 */
	protected static final int getNextEncodedSlice(String str, int offset) {
		int count;
		int pos = 0;

		for (;;) {
			pos = str.indexOf(DELIMITER, offset);
			
			if (pos < 0) {
				break;
			}
			
			// count the escapers right before the delimiter
			count = 0;
			for (int i = pos-1; i >= offset && str.charAt(i) == ESCAPER; i--) {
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
		// Other values come back unchanged, so their escapers are not doubled; e.g. a|b becomes
		// a\|b.
		String str = String.valueOf(val);

		if (str.indexOf(DELIMITER) < 0 && !str.endsWith(String.valueOf(ESCAPER))) {
			return str;
		}

		char[] chars = str.toCharArray();
		StringBuffer sb = new StringBuffer(chars.length);
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == ESCAPER || chars[i] == DELIMITER) {
				sb.append(ESCAPER);
			}
			sb.append(chars[i]);
		}

		return sb.toString();
	}

	/**
	 * Reverses encode: a value holding a delimiter or ending with an escaper was escaped, any other
	 * was left as it was.
	 */
	protected static final String decode(String str) {
		if (str.indexOf(DELIMITER) < 0 && !str.endsWith(String.valueOf(ESCAPER))) {
			return str;
		}
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == ESCAPER && i + 1 < str.length()) {
				i++;
			}
			sb.append(str.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Appends the value as encode gives it.
	 */
	protected static final StringBuffer appendObject(StringBuffer sb, Object val) {
		return sb.append(encode(val));
	}

	/**
	 * Appends the date as its milliseconds, which parseDate reads back.
	 */
	protected static final StringBuffer appendDate(StringBuffer sb, Date date) {
		return sb.append(date.getTime());
	}

	protected static final Date parseDate(String str) {
		return new Date(Long.parseLong(str));
	}

	/**
	 * Only exact lowercase true and false are accepted; anything else throws
	 * NumberFormatException.
	 */
	protected static final boolean parseBoolean(String str) {
		if (str.equals("true")) {return true;}
		if (str.equals("false")) {return false;}
		throw new NumberFormatException("Wrong boolean value: '" + str + "'");
	}

	/**
	 * Hash and equality both go through toString, so ids are equal exactly when their string forms
	 * match, even across classes.
	 */
	public final int hashCode() {
		return this.toString().hashCode();
	}
	public abstract String toString();

	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}

		return this.toString().equals(obj.toString());
	}
}
