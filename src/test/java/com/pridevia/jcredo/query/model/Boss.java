/*
 * Emp subclass with no state of its own; its full constructor registers it in the department's set
 * through Emp.
 */
package com.pridevia.jcredo.query.model;

public class Boss extends Emp {
	public Boss() {
	}

	public Boss(String name, int age, Dept dept) {
		super(name, age, dept);
	}
}
