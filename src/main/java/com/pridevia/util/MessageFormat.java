/*
 * Adds only a pattern constructor to java.text.MessageFormat, which passes the pattern straight
 * on.
 */
package com.pridevia.util;

/**
 * The project's MessageFormat: the static format(String, Object[]) with java.text.MessageFormat quoting.
 */
public class MessageFormat extends java.text.MessageFormat {
	public MessageFormat(String pattern) {
		super(pattern);
	}
}
