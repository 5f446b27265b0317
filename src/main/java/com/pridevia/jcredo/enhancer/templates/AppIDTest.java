/*
 * Empty class with two constructors that both do nothing.
 */
package com.pridevia.jcredo.enhancer.templates;

public class AppIDTest {
	public AppIDTest() {
    }

    public AppIDTest(String str) {
	}
}
