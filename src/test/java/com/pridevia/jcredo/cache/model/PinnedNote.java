/*
 * A Note subtype only, so cache policies can single out its class.
 */
package com.pridevia.jcredo.cache.model;

public class PinnedNote extends Note {
	public PinnedNote() {
	}

	public PinnedNote(String text) {
		super(text);
	}
}
