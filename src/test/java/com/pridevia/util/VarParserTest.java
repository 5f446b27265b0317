/*
 * VarParserTest sets two system properties and checks how VarParser parses text. Each ${name} is
 * replaced by the property, and an unknown name is left as its bare name. Backslashes and dollar
 * signs inside the values come through literally.
 */
package com.pridevia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VarParserTest {
	@Test
	public void variablesAreReplacedBySystemProperties() {
		System.setProperty("varparser.test", "C:\\dir");
		System.setProperty("varparser.price", "$5.00 a$b");
		assertEquals("C:\\dir/x and no.such.prop, $5.00 a$b",
				new VarParser().parse("${varparser.test}/x and ${no.such.prop}, ${varparser.price}"));
	}
}
