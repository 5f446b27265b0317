/*
 * Minimal persistent class: one text field plus the no-argument constructor JDO needs.
 */
package com.pridevia.jcredo.lyra.model;

/** Used by LyraCacheTest alone: its class is first loaded there, after a peer's factory started. */
public class Memo {
	private String text;

	public Memo() {
	}

	public Memo(String text) {
		this.text = text;
	}
}
