package com.pridevia.jcredo.enhancer.sample;

/** Persistence aware, not persistent: reads and writes Item's fields directly. */
public class Reader {
	public static String describe(Item i) {
		return i.name + ":" + i.count;
	}

	public static void rename(Item i, String name) {
		i.name = name;
	}
}
