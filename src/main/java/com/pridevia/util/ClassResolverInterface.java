/*
 * Maps a class name to a Class; ClassResolverLoader treats null as class not found.
 */
package com.pridevia.util;

public interface ClassResolverInterface{

	public Class forName(String name);
}
