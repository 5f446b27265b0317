/*
 * Keeps a schema's registered tables by name, matching names with or without case as the database
 * dictionary reports. Tables created through the schema point back to it, and it supplies their
 * full names and name comparisons. The dictionary and factory come from the shared query template
 * cache.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.core.PersistenceManagerFactoryImpl;
import com.pridevia.jcredo.dbschema.DBDictionary;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Schema {
	protected final Map tables;
	protected String name;
	protected final QueryTemplateCache context;

	protected Schema(QueryTemplateCache context) {
		this.context = context;
		// The context must be set first, because choosing the kind of map reads the dictionary
		// through it.
		this.tables = this.createTableMap();
	}

	public final void setName(String name) {
		// A null name leaves the current name unchanged, so only the first non-null name is kept.
		if (name == null) {
			return;
		}

		if (this.name != null) {
			throw new IllegalStateException();
		}

		this.name = name;
	}

	public final String getName() {
		return this.name;
	}

	public final boolean isCaseSensitive() {
		return this.getDictionary().isMetaCaseSensitive();
	}

	protected final Map createTableMap() {
		// Case-insensitive lookups use a TreeMap ordered by String.CASE_INSENSITIVE_ORDER, so
		// "ORDERS" finds a table added as "Orders".
		return this.isCaseSensitive() ? new HashMap(64) : new TreeMap(String.CASE_INSENSITIVE_ORDER);
	}

	public final boolean namesMatch(String first, String second) {
		if (first == second) {
			return true;
		} else if (first == null) {
			return false;
		} else {
			return this.isCaseSensitive() ? first.equals(second) : first.equalsIgnoreCase(second);
		}
	}

	public final Table addTable(String tableName) {
		Table table = new Table(tableName);
		table.setSchema(this);
		// A table with an equal key replaces the earlier one in the map.
		this.tables.put(tableName, table);
		return table;
	}

	public final Table createTable(String tableName) {
		// Unlike addTable, this does not register the table, so findTable and hasTable won't see
		// it.
		Table table = new Table(tableName);
		table.setSchema(this);
		return table;
	}

	public final Table findTable(String tableName) {
		return (Table)this.tables.get(tableName);
	}

	public final PersistenceManagerFactoryImpl getFactory() {
		return this.context.factory;
	}

	public final DBDictionary getDictionary() {
		return this.context.dictionary;
	}

	public final boolean hasTable(Table table) {
		return this.findTable(table.getName()) != null;
	}

	public final Collection getTables() {
		return Collections.unmodifiableCollection(this.tables.values());
	}

	public final String composeFullName(Table table) {
		return this.name == null ? table.getName() : this.getDictionary().composeTableName(table);
	}
}
