/*
 * Models one database table: its name, a growable column array, indexes and foreign keys, and
 * whether it is a main table or a link table. Columns live in an array with spare capacity and a
 * live count, and only the first columnCount slots are valid. Name comparison and hashing follow
 * the owning schema's case sensitivity, and are case-sensitive when there is no schema. Index and
 * foreign key lists start as the shared empty list and get their own ArrayList on the first add;
 * names are reserved per table so that no two match.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.util.CaseInsensitiveSet;
import com.pridevia.util.Equals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Table implements Cloneable {
	/**
	 * Always ignores case, whatever the schema's setting.
	 */
	public static final Comparator TABLE_NAME_COMPARATOR = new Comparator() {
		public int compare(Object first, Object second) {
			return nameOf((Table)first).compareToIgnoreCase(nameOf((Table)second));
		}
	};
	private String name;
	private int columnCount;
	private Column[] columns;
	private List indices;
	private List foreignKeys;
	private Schema schema;
	private int cachedHash;
	public static final byte TYPE_MAIN = 0;
	public static final byte TYPE_LINK = 1;
	private byte tableType;
	private static final Index[] NO_INDICES;
	private static final ForeignKey[] NO_FOREIGN_KEYS;

	public final void setLinkTable() {
		this.tableType = 1;
	}

	public final boolean isMainTable() {
		return this.tableType == 0;
	}

	public final boolean isLinkTable() {
		return 1 == this.tableType;
	}

	public Table(String name) {
		if (name == null) {
			throw new NullPointerException("Table name not specified");
		} else {
			this.name = name;
			this.tableType = 0;
			// Starts with room for four columns; addColumnIfAbsent doubles the array when it is
			// full.
			this.columns = new Column[4];
			this.indices = Collections.EMPTY_LIST;
			this.foreignKeys = Collections.EMPTY_LIST;
		}
	}

	public final String getName() {
		return this.name;
	}

	public final String getFullName() {
		return this.schema != null ? this.schema.composeFullName(this) : this.getName();
	}

	final void setSchema(Schema schema) {
		this.schema = schema;
	}

	public final Schema getSchema() {
		return this.schema;
	}

	public final int getColumnCount() {
		return this.columnCount;
	}

	public final boolean hasColumns() {
		return this.columnCount > 0;
	}

	/**
	 * Trims spare capacity, so the array is then exactly columnCount long; a later add grows it
	 * again.
	 */
	public final void finish() {
		if (this.columns.length != this.columnCount) {
			Column[] trimmed = new Column[this.columnCount];
			System.arraycopy(this.columns, 0, trimmed, 0, this.columnCount);
			this.columns = trimmed;
		}
	}

	public final Column getColumn(String columnName) {
		for(int i = 0; i < this.columnCount; ++i) {
			// A linear scan over the live slots, using the schema's case rule.
			if (this.namesMatch(this.columns[i].getName(), columnName)) {
				return this.columns[i];
			}
		}

		return null;
	}

	public final Column[] getPrimaryKeyColumns() {
		ArrayList keyColumns = new ArrayList(4);

		for(int i = 0; i < this.columnCount; ++i) {
			if (this.columns[i].isPrimaryKey()) {
				keyColumns.add(this.columns[i]);
			}
		}

		Column[] result = new Column[keyColumns.size()];
		keyColumns.toArray(result);
		return result;
	}

	public final Iterator getColumns() {
		// A view of the live prefix only, leaving out the spare null slots; the list is backed by
		// the current array.
		return Arrays.asList(this.columns).subList(0, this.columnCount).iterator();
	}

	private final Column addColumnIfAbsent(Column column) {
		// An equal column that is already present is returned instead of the new one, so this path
		// never adds a duplicate.
		for(int i = 0; i < this.columnCount; ++i) {
			if (this.columns[i].equals(column)) {
				return this.columns[i];
			}
		}

		if (this.columnCount == this.columns.length) {
			// Doubles the capacity, with a floor of four: 4 full slots grow to 8, and an array
			// trimmed to empty grows to 4.
			Column[] grown = new Column[Math.max(this.columnCount * 2, 4)];
			System.arraycopy(this.columns, 0, grown, 0, this.columnCount);
			this.columns = grown;
		}

		this.columns[this.columnCount++] = column;
		return column;
	}

	public final Column addColumn(String columnName, int type) {
		return this.addColumnIfAbsent(new Column(this, columnName, type));
	}

	public final Column[] addColumns(Column[] source, boolean copyAttributes) {
		Column[] result = new Column[source.length];

		for(int i = 0; i < source.length; ++i) {
			// A null entry stays null at the same position in the result, so result[i] always
			// corresponds to source[i].
			if (source[i] != null) {
				result[i] = this.addColumn(source[i], copyAttributes);
			}
		}

		return result;
	}

	public final Column addColumn(Column column) {
		return this.addColumn(column, false);
	}

	public final Column addColumn(Column column, boolean copyAttributes) {
		// Looks up by name, so an existing column with the same name is returned unchanged,
		// whatever its type or attributes.
		Column existing = this.getColumn(column.getName());
		if (existing == null) {
			existing = this.addColumn(column.getName(), column.getType());
			// Primary key, nullability and identity are copied when asked for, or when the source
			// table has exactly the same name.
			if (copyAttributes || this.getName().equals(column.getOwner().getName())) {
				existing.setPrimaryKey(column.isPrimaryKey());
				existing.setAllowNull(column.isAllowNull());
				existing.setIdentityCol(column.isIdentityCol());
			}
		}

		return existing;
	}

	public final boolean removeColumn(Column column) {
		for(int i = 0; i < this.columnCount; ++i) {
			if (this.columns[i].equals(column)) {
				this.columns[i] = null;
				// Builds an array of exact size, dropping spare capacity. With columns (a, b, c),
				// removing b copies a, then copies c into slot 1.
				Column[] remaining = new Column[--this.columnCount];
				System.arraycopy(this.columns, 0, remaining, 0, i);
				System.arraycopy(this.columns, i + 1, remaining, i, this.columnCount - i);
				this.columns = remaining;
				return true;
			}
		}

		return false;
	}

	public int hashCode() {
		// Cached from the name; a hash of zero is simply recomputed on each call.
		return this.cachedHash != 0 ? this.cachedHash : (this.cachedHash = this.computeHash(this.name));
	}

	final int computeHash(String value) {
		// Ignoring case here keeps hashCode consistent with equals when names are matched without
		// regard to case.
		return this.isCaseSensitive() ? value.hashCode() : CaseInsensitiveSet.caseInsensitiveHashCode(value);
	}

	final boolean isCaseSensitive() {
		return this.schema == null || this.schema.isCaseSensitive();
	}

	final boolean namesMatch(String first, String second) {
		return this.schema != null ? this.schema.namesMatch(first, second) : Equals.equals(first, second);
	}

	/**
	 * Tables are equal when they are of the same class and their names match under the schema's
	 * case rule; columns and indexes are not compared.
	 */
	public boolean equals(Object other) {
		return this == other ? true : other.getClass() == this.getClass() && this.namesMatch(this.name, ((Table)other).name);
	}

	private final Index findIndex(String indexName) {
		return (Index)this.findByName(this.indices, indexName);
	}

	private final ConstraintBase findByName(Collection candidates, String searchName) {
		Iterator iterator = this.indices.iterator();

		ConstraintBase constraint;
		do {
			if (!iterator.hasNext()) {
				return null;
			}

			constraint = (ConstraintBase)iterator.next();
		} while(!this.namesMatch(searchName, constraint.getName()));

		return constraint;
	}

	/**
	 * The old index is removed first, so its name no longer blocks the reservation, and the new
	 * index holds the old columns followed by the new ones. For example, index ix on (a) plus (b)
	 * becomes a new index on (a, b) named ix.
	 */
	public final Index appendColumnsToIndex(String indexName, Column[] newColumns) {
		Index index = this.findIndex(indexName);
		if (index != null) {
			this.removeIndex(index);
			Column[] oldColumns = index.getColumns();
			Column[] merged = new Column[oldColumns.length + newColumns.length];
			System.arraycopy(oldColumns, 0, merged, 0, oldColumns.length);
			System.arraycopy(newColumns, 0, merged, oldColumns.length, newColumns.length);
			newColumns = merged;
		}

		index = this.addIndex(newColumns);
		this.reserveIndexName(indexName, index);
		return index;
	}

	public final Index addIndex(Column column) {
		return this.addIndex(new Column[]{column});
	}

	/**
	 * Ownership is checked by identity, so a column of an equal but different Table object is
	 * rejected.
	 */
	private final void checkOwnership(Column[] columnsToCheck) {
		for(int i = 0; i < columnsToCheck.length; ++i) {
			if (columnsToCheck[i].getOwner() != this) {
				throw new IllegalArgumentException(String.valueOf((new StringBuffer("Column ")).append(columnsToCheck[i].getName()).append(" is not owned by ").append(this.getName())));
			}
		}

	}

	public final Index addIndex(Column[] indexColumns) {
		this.checkOwnership(indexColumns);
		// Swaps the shared empty list for a list of its own; this also replaces a list that
		// removeIndex has emptied.
		if (this.indices.isEmpty()) {
			this.indices = new ArrayList(2);
		}

		Index index = this.createIndex(indexColumns);
		this.indices.add(index);
		return index;
	}

	private final Index createIndex(Column[] indexColumns) {
		return new Index(indexColumns);
	}

	public final Index[] getIndicesForColumn(Column column) {
		ArrayList matches = new ArrayList(2);
		Iterator iterator = this.indices.iterator();

		while(iterator.hasNext()) {
			Index index = (Index)iterator.next();
			if (index.containsColumn(column)) {
				matches.add(index);
			}
		}

		return (Index[])matches.toArray(NO_INDICES);
	}

	// true when every column of candidates also occurs in columns
	private final boolean overlapsColumns(Column[] columns, Column[] candidates) {
		boolean found = true;

		for(int i = 0; i < candidates.length && found; ++i) {
			int j = 0;

			while(j < columns.length && !(found = columns[j].equals(candidates[i]))) {
				++j;
			}
		}

		return found;
	}

	public final boolean removeIndex(Index index) {
		return this.indices.remove(index);
	}

	public final boolean removeIndex(Column[] indexColumns) {
		// Removal works because indexes are equal by column set, so any index over the same
		// columns, in any order, is removed.
		return this.removeIndex(this.createIndex(indexColumns));
	}

	public final boolean isIndex(Column[] indexColumns) {
		Index index = this.createIndex(indexColumns);
		return this.indices.contains(index);
	}

	public final Index[] getIndicies() {
		return this.indices != null && !this.indices.isEmpty() ? (Index[])this.indices.toArray(NO_INDICES) : NO_INDICES;
	}

	/**
	 * Returns a copy of this table to serve as another alias in a self join; the copy is not
	 * registered in the schema.
	 */
	public final Table getSelfJoin(final int joinNumber) {
		// each self join copy is a distinct table that only equals itself
		Table selfJoin = new Table(this.getName()) {
			private final int discriminator;

			{
				this.discriminator = joinNumber;
			}

			// Offset by joinNumber + 1, so copy 0 hashes one above the base table.
			public final int hashCode() {
				return super.hashCode() + this.discriminator + 1;
			}

			public final boolean equals(Object other) {
				return other == this;
			}
		};
		// Passing the whole array works because the null spare slots are skipped. Columns are
		// copied with their attributes and are owned by the copy. The schema is set only
		// afterwards, so these name checks are case-sensitive.
		selfJoin.addColumns(this.columns, true);
		selfJoin.setSchema(this.schema);
		return selfJoin;
	}

	/**
	 * The constraint's owner, taken from its first column, must be this table. Returns false
	 * without naming it when the name of any existing constraint matches; otherwise the name is
	 * set, which throws if the constraint was already named.
	 */
	private final boolean reserveName(String newName, Collection existing, ConstraintBase constraint) {
		if (constraint.getOwner() != this) {
			throw new IllegalArgumentException("Unowned object ".concat(String.valueOf(constraint)));
		} else {
			Iterator iterator = existing.iterator();

			ConstraintBase other;
			do {
				if (!iterator.hasNext()) {
					constraint.setName(newName);
					return true;
				}

				other = (ConstraintBase)iterator.next();
			} while(!this.namesMatch(newName, other.getName()));

			return false;
		}
	}

	public final boolean reserveIndexName(String indexName, Index index) {
		return this.reserveName(indexName, this.indices, index);
	}

	public final ForeignKey[] getForeignKeys() {
		ForeignKey[] keys = NO_FOREIGN_KEYS;
		if (this.hasForeignKeys()) {
			keys = (ForeignKey[])this.foreignKeys.toArray(keys);
		}

		return keys;
	}

	public final boolean hasForeignKeys() {
		return this.foreignKeys != null && !this.foreignKeys.isEmpty();
	}

	final ForeignKey registerForeignKey(ForeignKey foreignKey) {
		// Replaces the shared empty list before the first key is added.
		if (!this.hasForeignKeys()) {
			this.foreignKeys = new ArrayList(2);
		}

		this.foreignKeys.add(foreignKey);
		return foreignKey;
	}

	public final ForeignKey addForeignKey(Column[] foreignColumns, Column[] primaryColumns) {
		this.checkOwnership(foreignColumns);
		ForeignKey foreignKey = this.createForeignKey(foreignColumns, primaryColumns);
		return this.registerForeignKey(foreignKey);
	}

	private final ForeignKey createForeignKey(Column[] foreignColumns, Column[] primaryColumns) {
		return new ForeignKey(foreignColumns, primaryColumns);
	}

	public final boolean reserveForeignKeyName(String keyName, ForeignKey foreignKey) {
		return this.reserveName(keyName, this.foreignKeys, foreignKey);
	}

	public final Object clone() {
		try {
			// A shallow copy: the columns array and both lists are copied, so adds to the copy
			// leave this table's containers alone. The Column, Index and ForeignKey objects and
			// the schema are shared, and the cached hash is copied.
			Table copy = (Table)super.clone();
			copy.columns = (Column[])this.columns.clone();
			if (this.indices != Collections.EMPTY_LIST) {
				copy.indices = new ArrayList(this.indices);
			}

			if (this.foreignKeys != Collections.EMPTY_LIST) {
				copy.foreignKeys = new ArrayList(this.foreignKeys);
			}

			return copy;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	static final String nameOf(Table table) {
		return table.name;
	}

	static {
		NO_INDICES = new Index[0];
		NO_FOREIGN_KEYS = new ForeignKey[0];
	}
}
