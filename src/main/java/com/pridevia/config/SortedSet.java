/*
 * TreeSet whose addItem and setItem both add, keeping sorted order without duplicates.
 */
package com.pridevia.config;

import java.util.TreeSet;

public class SortedSet extends TreeSet {
	public void addItem(String item) {  add(item); }
	public void setItem(String item) {  add(item); }
    }
