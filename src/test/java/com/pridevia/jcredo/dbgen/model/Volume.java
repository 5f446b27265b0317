/*
 * A titled volume that refers to one Shelf; neither the constructor nor setShelf adds the volume
 * to that shelf's set, so callers keep both sides in step.
 */
package com.pridevia.jcredo.dbgen.model;

public class Volume {
	private String title;
	private Shelf shelf;

	public Volume() {
	}

	public Volume(String title, Shelf shelf) {
		this.title = title;
		this.shelf = shelf;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Shelf getShelf() {
		return shelf;
	}

	public void setShelf(Shelf shelf) {
		this.shelf = shelf;
	}
}
