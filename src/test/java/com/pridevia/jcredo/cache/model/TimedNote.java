/*
 * A Note subtype only, picked out by class for a timed cache policy.
 */
package com.pridevia.jcredo.cache.model;

public class TimedNote extends Note {
	public TimedNote() {
	}

	public TimedNote(String text) {
		super(text);
	}
}
