/*
 * Holds a non-empty column list of one table as the base of indexes and foreign keys, plus a name
 * that can be set once and a logical-only flag. Equality and hashing use only the set of columns,
 * so column order, name and flag are ignored.
 */
package com.pridevia.jcredo.sql;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

abstract class ConstraintBase {
	protected final Column[] columns;
	private final int hashValue;
	private final Set columnSet;
	private String name;
	private boolean logicalOnly;

	protected ConstraintBase(Column[] columns) {
		this.columns = columns;
		this.columnSet = new HashSet(Arrays.asList(columns));
		// The hash comes from the set, not the array, so it agrees with equals: columns (A, B) and
		// (B, A) give the same value.
		this.hashValue = this.columnSet.hashCode();
	}

	public final void setLogicalOnly(boolean logicalOnly) {
		this.logicalOnly = logicalOnly;
	}

	public final boolean isLogicalOnly() {
		return this.logicalOnly;
	}

	/**
	 * The owner is read from the first column, so the array must not be empty.
	 */
	public final Table getOwner() {
		return this.columns[0].getOwner();
	}

	public final Column[] getColumns() {
		return this.columns;
	}

	public final String getName() {
		return this.name;
	}

	final void setName(String name) {
		if (this.name == null) {
			this.name = name;
		} else {
			throw new IllegalStateException();
		}
	}

	protected static final int indexOfColumn(Column[] columns, Column column) {
		for(int i = 0; i < columns.length; ++i) {
			if (columns[i].equals(column)) {
				return i;
			}
		}

		return -1;
	}

	public final boolean containsColumn(Column column) {
		return indexOfColumn(this.columns, column) >= 0;
	}

	public final int hashCode() {
		return this.hashValue;
	}

	public final boolean isSubSet(ConstraintBase other) {
		return this.columnSet.containsAll(other.columnSet);
	}

	public boolean equals(Object other) {
		if (!(other instanceof ConstraintBase)) {
			return false;
		} else {
			ConstraintBase otherConstraint = (ConstraintBase)other;
			return this.columnSet.size() == otherConstraint.columnSet.size() && this.isSubSet(otherConstraint);
		}
	}
}
