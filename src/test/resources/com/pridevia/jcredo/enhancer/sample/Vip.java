/*
 * promote raises level by one and appends "!" to name, e.g. level 0 and "Ann" become 1 and "Ann!".
 */
package com.pridevia.jcredo.enhancer.sample;

/** Persistent subclass of Item (see sample.jdo.txt); its own method reaches Item's fields. */
public class Vip extends Item {
	int level;

	void promote() {
		level++;
		name = name + "!";
	}
}
