package com.pridevia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VarParserTest {
	@Test
	public void variablesAreReplacedBySystemProperties() {
		System.setProperty("varparser.test", "C:\\dir");
		assertEquals("C:\\dir/x and no.such.prop",
				new VarParser().parse("${varparser.test}/x and ${no.such.prop}"));
	}
}
