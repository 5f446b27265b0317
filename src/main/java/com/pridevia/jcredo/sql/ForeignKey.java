/*
 * Describes a foreign key as parallel arrays: the i-th foreign column of the owning table
 * references the i-th primary column. On top of the base class's column-set identity, it carries
 * update and delete rules and a deferrable flag. It also holds field metadata, which can be bound
 * only once and is used to read the referencing value from a state manager.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.StateManagerImpl;
import com.pridevia.jcredo.util.ObjectCopy;

import java.util.Arrays;

public class ForeignKey extends ConstraintBase {
	public static final int NO_ACTION = -1;
	public static final int CASCADE = 0;
	public static final int SET_NULL = 1;
	public static final int SET_DEFAULT = 2;
	public static final int RESTRICT = 3;
	private final Column[] primaryColumns;
	int updateRule;
	int deleteRule;
	boolean deferrable;
	FieldMetaData fieldMetaData;

	public ForeignKey(Column[] foreignColumns, Column[] primaryColumns) {
		super(foreignColumns);
		this.primaryColumns = primaryColumns;
		// Both rules start at NO_ACTION.
		this.updateRule = -1;
		this.deleteRule = -1;
	}

	/**
	 * Returns a new key with each array enlarged by one column. The rules and the deferrable flag
	 * are copied; the name, the logical-only flag and the field metadata are not.
	 */
	public final ForeignKey extendWith(Column foreignColumn, Column primaryColumn) {
		Column[] foreignColumns = (Column[])ObjectCopy.enlargeArray(this.getForeignColumns(), foreignColumn);
		Column[] primaryColumns = (Column[])ObjectCopy.enlargeArray(this.getPrimaryColumns(), primaryColumn);
		ForeignKey extended = new ForeignKey(foreignColumns, primaryColumns);
		extended.updateRule = this.updateRule;
		extended.deleteRule = this.deleteRule;
		extended.deferrable = this.deferrable;
		return extended;
	}

	/**
	 * Foreign columns are compared as a set, in any order, but primary columns must match in
	 * order.
	 */
	public final boolean equals(Object other) {
		if (!(other instanceof ForeignKey)) {
			return false;
		} else if (!super.equals(other)) {
			return false;
		} else {
			ForeignKey otherKey = (ForeignKey)other;
			return Arrays.equals(this.primaryColumns, otherKey.primaryColumns);
		}
	}

	public final void setFieldMetaData(FieldMetaData fieldMetaData) {
		// A second binding throws, so the key stays tied to one field.
		if (this.fieldMetaData != null) {
			throw new IllegalStateException();
		} else {
			this.fieldMetaData = fieldMetaData;
		}
	}

	public final FieldMetaData getFieldMetaData() {
		return this.fieldMetaData;
	}

	/**
	 * Maps by position: with foreign columns (a, b) and primary columns (x, y), b gives y, and a
	 * column not in the key gives null.
	 */
	public final Column findMatchingColumn(Column column) {
		int position = indexOfColumn(this.getColumns(), column);
		return position >= 0 ? this.primaryColumns[position] : null;
	}

	public final Table getPrimaryTable() {
		return this.primaryColumns[0].getOwner();
	}

	public final Column[] getForeignColumns() {
		return this.getColumns();
	}

	public final Column[] getPrimaryColumns() {
		return this.primaryColumns;
	}

	public final int getDeleteRule() {
		return this.deleteRule;
	}

	public final int getUpdateRule() {
		return this.updateRule;
	}

	public final boolean isDeferrable() {
		return this.deferrable;
	}

	public final void setDeferrable(boolean deferrable) {
		this.deferrable = deferrable;
	}

	public final void setDeleteRule(int deleteRule) {
		this.deleteRule = deleteRule;
	}

	public final void setUpdateRule(int updateRule) {
		this.updateRule = updateRule;
	}

	public final Object loadValue(StateManagerImpl stateManager) {
		return stateManager.getLoadedField(this.fieldMetaData);
	}
}
