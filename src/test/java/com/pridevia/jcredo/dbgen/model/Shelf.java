/*
 * A named shelf whose set of volumes starts empty; getVolumes hands out that same set and
 * setVolumes replaces it by reference.
 */
package com.pridevia.jcredo.dbgen.model;

import java.util.HashSet;
import java.util.Set;

public class Shelf {
	private String name;
	private Set volumes = new HashSet();

	public Shelf() {
	}

	public Shelf(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Set getVolumes() {
		return volumes;
	}

	public void setVolumes(Set volumes) {
		this.volumes = volumes;
	}
}
