package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.sql.SQLSession;

import java.sql.SQLException;
import java.util.Collection;

public interface DataStoreHandler {
	/**
	 * One key taken from SQLSession.nextKey when the interface is loaded, shared by every
	 * implementation.
	 */
	static final Object PLACEHOLDER = SQLSession.nextKey();

	void loadValues(OriginData target, SQLSession ses,
			Collection instances) throws SQLException;

	/**
	 * Turns the copy of the owners' select that child holds into the select of the related rows,
	 * read back through loadValues; parent is the session of the owners' select.
	 */
	void storeValues(SQLSession child, SQLSession parent);
}
