/*
 * HashSet whose addItem and setItem both add; duplicates collapse, order unspecified.
 */
package com.pridevia.config;

import java.util.HashSet;

public class SimpleSet extends HashSet {
        public void addItem(String item) {  add(item); }
	public void setItem(String item) {  add(item); }
    }
