/*
 * A serializable source of unique identifiers, returned as a Number.
 */
package com.pridevia.util;

public interface UIDGenerator extends java.io.Serializable {
	Number nextUID();
}
