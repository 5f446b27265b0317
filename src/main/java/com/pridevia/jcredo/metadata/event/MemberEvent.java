/*
 * Carries a member change from any source object, with a code telling whether the member was added
 * or removed.
 */
package com.pridevia.jcredo.metadata.event;

import com.pridevia.jcredo.metadata.MetaBase;

import java.util.EventObject;

public class MemberEvent extends EventObject {
	public static final int MEMBER_ADDED_ID = 0;

	public static final int MEMBER_REMOVED_ID = 1;

	private int id;

	private MetaBase member;

	/**
	 * The id is stored as given and is not checked.
	 */
	public MemberEvent(Object source, int id, MetaBase member) {
		super(source);
		this.id = id;
		this.member = member;
	}

	public final int getId() {
		return id;
	}

}
