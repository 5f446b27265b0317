/*
 * Bean with one text property, stored through a factory in the cache tests.
 */
package com.pridevia.jcredo.cache.model;

public class Note {
	private String text;

	public Note() {
	}

	public Note(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
