/*
 * Person is a plain bean with name, age, birth date and a link to another Person. The two-argument
 * constructor leaves born and friend null.
 */
package com.pridevia.jcredo.runtime.model;

import java.util.Date;

public class Person {
	private String name;
	private int age;
	private Date born;
	private Person friend;

	public Person() {
	}

	public Person(String name, int age) {
		this.name = name;
		this.age = age;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public Date getBorn() {
		return born;
	}

	public void setBorn(Date born) {
		this.born = born;
	}

	public Person getFriend() {
		return friend;
	}

	public void setFriend(Person friend) {
		this.friend = friend;
	}
}
