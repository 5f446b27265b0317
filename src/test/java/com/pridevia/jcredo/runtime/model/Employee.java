/*
 * Employee is a Person with a company name, which only the three-argument constructor sets.
 */
package com.pridevia.jcredo.runtime.model;

public class Employee extends Person {
	private String company;

	public Employee() {
	}

	public Employee(String name, int age, String company) {
		super(name, age);
		this.company = company;
	}

	public String getCompany() {
		return company;
	}
}
