/*
 * Splits item on one delimiter character, tab by default, with position as a cursor into it.
 * nextElement returns the text up to the next delimiter and moves past it, so "a\t\tb" yields "a",
 * "", "b". A trailing delimiter produces no trailing empty field: "a\t" yields only "a". getEnum
 * returns an independent Enum copy at the current position.
 */
package com.pridevia.util;

import java.util.NoSuchElementException;

public class StringParser {
	public static final char DEFAULT_DELIMITER = '\t';

	char delimiter;

	String item;

	int position;

	public StringParser(String item_, char delim) {
		setItem(item_);
		setDelim(delim);
	}

	public StringParser(String item) {
		this(item, DEFAULT_DELIMITER);
	}

	public StringParser() {
		this("");
	}

	public final void reset() {
		position = 0;
	}

	public final void setItem(String s) {
		item = s;
		// Replacing the text always restarts at the first field.
		reset();
	}

	public final void setDelim(char c) {
		delimiter = c;
	}

	public final boolean hasMoreElements() {
		// An empty or null item has no elements.
		return (item != null && position < item.length());
	}

	public final String nextElement() {
		int length = item.length();
		if (position >= length) {
			throw new NoSuchElementException();
		}
		int idx = item.indexOf(delimiter, position);
		if (idx < 0) {
			idx = length;
		}
		String next = item.substring(position, idx);
		// When the last field has no delimiter after it, idx is the length, so position ends one
		// past the end. This is why tillTheEnd clamps with Math.min.
		position = idx + 1;
		return next;
	}

	public final String tillTheEnd() {
		// Returns the rest of the text unsplit and leaves the cursor at the end.
		String end = item.substring(Math.min(position, item.length()));
		position = item.length();
		return end;
	}

	public final double parseDouble() {
		return java.lang.Double.parseDouble(nextElement());
	}

	public final long parseLong() {
		return java.lang.Long.parseLong(nextElement());
	}

	public final int parseInt() {
		return java.lang.Integer.parseInt(nextElement());
	}

	public final String toString() {
		return new String(item);
	}

	public final int hashCode() {
		return item.hashCode() ^ (delimiter * 29);
	}

	public final boolean equals(final Object o) {
		return (o instanceof StringParser)
				&& (((StringParser)o).item.equals(item))
				&& (((StringParser)o).delimiter == delimiter);
	}

	public final StringEnum getEnum() {
		// The copy keeps the same text, delimiter and position, so advancing it does not move this
		// parser.
		return new StringParser.Enum(item, delimiter, position);
	}

	class Enum extends StringParser implements StringEnum {
		Enum(String item_, char delimiter_, int position_) {
			super(item_, delimiter_);
			this.position = position_;
		}

		public final Object clone() {
			return new StringParser.Enum(item, delimiter, position);
		}
	}
}
