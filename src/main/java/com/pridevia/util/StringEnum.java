/*
 * A cursor over delimited string fields, with field parsing, reset and cloning.
 */
package com.pridevia.util;

public interface StringEnum extends Cloneable {
	boolean hasMoreElements();

	String nextElement();

	int parseInt();

	long parseLong();

	double parseDouble();

	String tillTheEnd();

	Object clone();

	String toString();

	void reset();
}
