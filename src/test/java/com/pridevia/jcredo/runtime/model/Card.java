/*
 * Holds one Badge; CacheTest stores a card and reads the badge's label back.
 */
package com.pridevia.jcredo.runtime.model;

/** A card with an embedded badge. */
public class Card {
	private Badge badge;

	public Card() {
	}

	public Card(Badge badge) {
		this.badge = badge;
	}

	public Badge getBadge() {
		return badge;
	}
}
