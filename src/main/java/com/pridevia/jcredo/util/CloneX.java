/*
 * Narrows Cloneable so that clone() is public and callable through this type.
 */
package com.pridevia.jcredo.util;

public interface CloneX extends Cloneable {

    public Object clone();

}
