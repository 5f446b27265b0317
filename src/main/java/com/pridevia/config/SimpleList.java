/*
 * ArrayList whose addItem and setItem both append, keeping duplicates and order.
 */
package com.pridevia.config;

import java.util.ArrayList;

public class SimpleList extends ArrayList {
        public void addItem(String item) {  add(item); }
	public void setItem(String item) {  add(item); }
    }
