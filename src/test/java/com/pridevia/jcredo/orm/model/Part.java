/*
 * A serializable part with a name, an owning Assembly and the set of assemblies that tag it.
 * toString returns the name, so collections of parts print as lists of names.
 */
package com.pridevia.jcredo.orm.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class Part implements Serializable {
	private String name;
	private Assembly owner;
	private Set groups = new HashSet();

	public Part() {
	}

	public Part(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Assembly getOwner() {
		return owner;
	}

	public void setOwner(Assembly owner) {
		this.owner = owner;
	}

	public Set getGroups() {
		return groups;
	}

	public String toString() {
		return name;
	}
}
