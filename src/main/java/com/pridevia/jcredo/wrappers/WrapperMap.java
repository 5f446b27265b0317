/*
 * A Wrapper that is also a Map and exposes its MapInfo.
 */
package com.pridevia.jcredo.wrappers;

import java.util.Map;

interface WrapperMap extends Wrapper,Map {
	public MapInfo getInfo();
}
