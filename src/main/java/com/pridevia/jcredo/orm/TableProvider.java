package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.sql.Table;

public interface TableProvider {

	/**
	 * Shared empty result for implementations that use no tables.
	 */
	static final Table[] NO_TABLES = new Table[0];

	/**
	 * @return the tables used by this mapping
	 */
	Table[] getTables2();

}
