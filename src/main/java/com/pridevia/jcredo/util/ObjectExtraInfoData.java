/*
 * Combines CloneX and Serializable into one type, adding no members.
 */
package com.pridevia.jcredo.util;

import java.io.Serializable;

public interface ObjectExtraInfoData extends CloneX, Serializable {

}
