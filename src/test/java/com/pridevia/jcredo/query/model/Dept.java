/*
 * Department with a name and a raw set of employees; Dept never fills the set itself, Emp's full
 * constructor adds each new employee to it.
 */
package com.pridevia.jcredo.query.model;

import java.util.HashSet;
import java.util.Set;

public class Dept {
	private String name;
	/**
	 * Raw HashSet; Emp and Boss do not override equals or hashCode, so membership is by instance
	 * identity.
	 */
	private Set emps = new HashSet();

	public Dept() {
	}

	public Dept(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Set getEmps() {
		return emps;
	}
}
