/*
 * Carries an extension change from any source object, with a code telling whether the extension
 * was added or removed.
 */
package com.pridevia.jcredo.metadata.event;

import com.pridevia.jcredo.metadata.MetaExtension;

import java.util.EventObject;

public class ExtensionEvent extends EventObject {
	public static final int EXTENSION_ADDED_ID = 0;

	public static final int EXTENSION_REMOVED_ID = 1;

	private int id;

	private MetaExtension extension;

	/**
	 * The id is stored as given and is not checked against the two constants.
	 */
	public ExtensionEvent(Object source, int id, MetaExtension extension) {
		super(source);
		this.id = id;
		this.extension = extension;
	}

	public final int getId() {
		return id;
	}

}
