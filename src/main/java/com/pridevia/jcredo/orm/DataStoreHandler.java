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
	 * Updates and deletes are collected in separate sessions.
	 */
	void storeValues(SQLSession updates, SQLSession deletes);
}
