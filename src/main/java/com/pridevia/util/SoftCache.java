/*
 * A soft-reference RefMapX that keeps recent values in a LinkedList-backed IdentityCollection when
 * keepRecent is at most 13, and otherwise uses the parent's collection.
 */
package com.pridevia.util;

import java.util.Collection;
import java.util.LinkedList;

public class SoftCache extends RefMapX {
	public SoftCache() {
		this(15);
	}

	public SoftCache(int keepRecent) {
		super(keepRecent, true);
	}

	protected final Collection createRecent() {
		return getKeepRecent() <= 13 ? (Collection)new IdentityCollection(
				new LinkedList())
				: super.createRecent();
	}
}
