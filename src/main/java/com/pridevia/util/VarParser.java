package com.pridevia.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VarParser {
	private final static Pattern PATTERN = Pattern
			.compile("\\$\\{([a-zA-Z_0-9\\.]+)\\}");

	/**
	 * Replaces each ${name}, where name uses letters, digits, underscore and dots, with the system
	 * property of that name. Text without placeholders is returned as the same instance, and a
	 * null source throws IllegalStateException.
	 */
	public final String parse(final String s) {
		if (s == null) {
			throw new java.lang.IllegalStateException(
					"Source string is not initialized");
		}
		Matcher m = PATTERN.matcher(s);
		if (m.find()) {
			StringBuffer b = new StringBuffer();
			do {
				// The value is quoted so appendReplacement copies backslashes and '$' literally.
				m.appendReplacement(b,
						Matcher.quoteReplacement(resolveString(m.group(1))));
			} while (m.find());
			m.appendTail(b);
			return b.toString();
		} else {
			return s;
		}
	}

	protected final String resolveString(final String s) {
		// An unset property resolves to its own name, so "${no.such}" becomes "no.such".
		return System.getProperty(s, s);
	}

	public static final void main(final java.lang.String[] args) {
		String src = "blablabal${file.separator}12343453 ${line.separator}blalbalblasd1{5}";
		VarParser p = new VarParser();
		String r = p.parse(src);
		System.out.println(src + " <=> " + r);
	}
}
