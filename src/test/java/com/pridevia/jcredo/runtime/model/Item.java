/*
 * Item is a priced item whose code is set only by the constructor, while title and price have
 * setters. The no-argument constructor leaves code and title null and price 0.
 */
package com.pridevia.jcredo.runtime.model;

/** Application identity: the code is the key (see ItemKey and Item.jdo). */
public class Item {
	private String code;
	private String title;
	private int price;

	public Item() {
	}

	public Item(String code, String title, int price) {
		this.code = code;
		this.title = title;
		this.price = price;
	}

	public String getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}
}
