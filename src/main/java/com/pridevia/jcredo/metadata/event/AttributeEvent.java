/*
 * Carries a change to one attribute of a metadata owner, which becomes the event source, together
 * with a code telling whether the attribute was added or removed.
 */
package com.pridevia.jcredo.metadata.event;

import com.pridevia.jcredo.metadata.MetaAttribute;
import com.pridevia.jcredo.metadata.MetaBase;

import java.util.EventObject;

public class AttributeEvent extends EventObject {
	public static final int ATTRIBUTE_ADDED_ID = 0;

	public static final int ATTRIBUTE_REMOVED_ID = 1;

	private int id;

	MetaAttribute attribute;

	/**
	 * The id is stored as given; nothing checks it against the two constants.
	 */
	public AttributeEvent(MetaBase owner, int id, MetaAttribute model) {
		super(owner);
		this.id = id;
		this.attribute = model;
	}

	public final MetaAttribute getAttribute() {
		return attribute;
	}

	public final int getId() {
		return id;
	}
}
