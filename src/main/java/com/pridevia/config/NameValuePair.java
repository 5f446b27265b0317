/*
 * Holds a string key and value; the two-argument constructor assigns both through the setters.
 */
package com.pridevia.config;

class NameValuePair {
	String key, value;
	public NameValuePair() {}
	NameValuePair (String k, String v) {
		setKey(k);
		setValue (v);
	}
	void setKey (String key) {
		this.key = key;
	}
	void setValue (String value) {
		this.value = value;
	}
}
