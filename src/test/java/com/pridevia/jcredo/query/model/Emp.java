/*
 * Employee with a name, an age and a department; the full constructor links itself back into the
 * department's employee set, and toString returns the name.
 */
package com.pridevia.jcredo.query.model;

public class Emp {
	private String name;
	private int age;
	private Dept dept;

	public Emp() {
	}

	public Emp(String name, int age, Dept dept) {
		this.name = name;
		this.age = age;
		this.dept = dept;
		// Needs a non-null dept, or this throws NullPointerException; it runs after the fields are
		// set, so the set never holds an Emp without its department.
		dept.getEmps().add(this);
	}

	public String getName() {
		return name;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public Dept getDept() {
		return dept;
	}

	public String toString() {
		return name;
	}
}
