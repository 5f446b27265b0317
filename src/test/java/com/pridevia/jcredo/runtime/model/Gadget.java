/*
 * Gadget holds four Colour fields that the four-argument constructor sets together and plain
 * getters read. The no-argument constructor leaves all four null.
 */
package com.pridevia.jcredo.runtime.model;

/** Each Colour field uses another externalizer declaration (see package.jdo). */
public class Gadget {
	private Colour colour;
	private Colour tint;
	private Colour shade;
	private Colour glow;

	public Gadget() {
	}

	public Gadget(Colour colour, Colour tint, Colour shade, Colour glow) {
		this.colour = colour;
		this.tint = tint;
		this.shade = shade;
		this.glow = glow;
	}

	public Colour getColour() {
		return colour;
	}

	public Colour getTint() {
		return tint;
	}

	public Colour getShade() {
		return shade;
	}

	public Colour getGlow() {
		return glow;
	}
}
