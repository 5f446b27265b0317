/*
 * Index over columns that can test whether every column is a primary key and whether it is a
 * subset of another index.
 */
package com.pridevia.jcredo.sql;

public class Index extends ConstraintBase {

	private final static int NOT_PRIMARY_KEY = 0;

	private final static int PRIMARY_KEY = 1;

	public Index(Column[] columns) {
		super(columns);
	}

	public final boolean isPrimaryKeyIndex() {
		return PRIMARY_KEY == checkAllPrimaryKey();
	}

	/**
	 * With no columns the loop finds none lacking the flag, so an empty index counts as a
	 * primary-key index.
	 */
	private final int checkAllPrimaryKey() {
		for (int i = 0; i < super.columns.length; i++) {
			if (!super.columns[i].isPrimaryKey()) {
				return NOT_PRIMARY_KEY;
			}
		}
		return PRIMARY_KEY;
	}

	public final boolean isSubIndex(Index index) {
		return isSubSet(index);
	}

	/**
	 * Equal only to other Index instances that the base class also finds equal.
	 */
	public final boolean equals(Object other) {
		return other instanceof Index && super.equals(other);
	}
}
