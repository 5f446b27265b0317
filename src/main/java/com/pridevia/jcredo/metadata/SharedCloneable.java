/*
 * Cloning yields this same instance, so every clone shares one object.
 */
package com.pridevia.jcredo.metadata;

import com.pridevia.jcredo.util.CloneX;

class SharedCloneable implements CloneX
{
	@Override
    public final Object clone()
	{
		return this;
	}
}
