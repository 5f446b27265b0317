/*
 * Gives subclasses fresh insertion-ordered sets and maps, so iterating them returns entries in the
 * order they were added.
 */
package com.pridevia.jcredo.metadata;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class CollectionFactory implements Cloneable
{
	protected final Set newSet()
	{
		return new LinkedHashSet();
	}

	protected final Map newMap()
	{
		return new LinkedHashMap();
	}
}
