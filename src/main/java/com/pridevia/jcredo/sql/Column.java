/*
 * Describes one table column: owner, name and type code fixed at construction, plus mutable size,
 * nullability, key and identity flags and relation role info. Equality and hashing go through the
 * owning Table, which decides how names compare.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.orm.ColumnRoles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class Column implements Cloneable {

	public static final Column[] NO_COLUMNS = new Column[0];

	private final Table owner;

	private final String name;

	private final int type;

	private int length;

	private int scale;

	private boolean allowNull;

	private boolean primaryKey;

	private boolean identityCol;

	private boolean autoIncrement;

	/**
	 * ColumnRoles added by addRelationInfo; null until the first one and read as an empty list.
	 */
	private Collection relationInfo;

	/**
	 * Cached hash; 0 means not yet computed, so a hash that works out to 0 is recomputed on each
	 * call.
	 */
	private int hashCache;

	public Column(Table owner, String name, int type) {
		if (owner == null)
			throw new IllegalArgumentException("Column owner is null");
		if (name == null)
			throw new IllegalArgumentException("Column name is null");
		this.owner = owner;
		this.name = name;
		this.type = type;
	}

	public final void addRelationInfo(ColumnRoles roles) {
		if (this.relationInfo == null) {
			this.relationInfo = new ArrayList(2);
		}
		this.relationInfo.add(roles);
	}

	public final Collection getRelationInfo() {
		return this.relationInfo == null ? Collections.EMPTY_LIST : this.relationInfo;
	}

	/**
	 * Equal when owners are equal and the owner says the names match; hashCode uses
	 * owner.computeHash, which has to agree with namesMatch for hashed lookups to work.
	 */
	public final boolean equals(Object other) {
		if (other == this)
			return true;
		if (other instanceof Column) {
			Column column = (Column) other;
			return this.owner.equals(column.owner)
					&& this.owner.namesMatch(this.name, column.name);
		}
		return false;
	}

	public final int hashCode() {
		if (this.hashCache != 0)
			return this.hashCache;
		this.hashCache = 11 * this.owner.hashCode() + this.owner.computeHash(this.name);
		return this.hashCache;
	}

	public final String getName() {
		return this.name;
	}

	public final Table getOwner() {
		return this.owner;
	}

	public final int getType() {
		return this.type;
	}

	public final int getLength() {
		return this.length;
	}

	public final void setLength(int length) {
		this.length = length;
	}

	public final int getScale() {
		return this.scale;
	}

	public final void setScale(int scale) {
		this.scale = scale;
	}

	public final boolean isAllowNull() {
		return this.allowNull;
	}

	public final void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}

	public final boolean isPrimaryKey() {
		return this.primaryKey;
	}

	public final void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
		// A primary key column is made non-nullable; clearing the flag leaves allowNull as it is.
		if (primaryKey) {
			this.allowNull = false;
		}
	}

	/**
	 * Column implements Cloneable, so super.clone does not throw here; the copy is shallow and
	 * shares relationInfo and the cached hash.
	 */
	protected final Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public final Column createCopy() {
		return (Column) clone();
	}

	public final boolean isNumericType() {
		switch (this.type) {
		case 12:
		case 13:
		case 14:
		case 4:
		case 5:
		case 6:
		case 7:
		case 15:
		case 0:
		case 8:
		case 1:
		case 9:
			return true;
		default:
			return false;
		}
	}

	public final boolean isLobType() {
		switch (this.type) {
		case 30:
		case 31:
		case 34:
			return true;
		default:
			return false;
		}
	}

	public final void setIdentityCol(boolean identityCol) {
		this.identityCol = identityCol;
	}

	public final boolean isIdentityCol() {
		return this.identityCol;
	}

	public final void setAutoIncrement() {
		this.autoIncrement = true;
	}

	public final boolean isAutoIncrement() {
		return this.autoIncrement;
	}
}
