/*
 * Serializable value with one label, held by Card; the no-argument constructor lets the
 * persistence layer create an instance when reading.
 */
package com.pridevia.jcredo.runtime.model;

import java.io.Serializable;

/** A badge held embedded by its card, stored in the card's own row. */
public class Badge implements Serializable {
	private String label;

	public Badge() {
	}

	public Badge(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
