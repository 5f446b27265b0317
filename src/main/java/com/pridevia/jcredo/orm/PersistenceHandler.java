/*
 * Declares one state update made through an SQL session, with a flag for the delete case.
 */
package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.sql.SQLSession;

public interface PersistenceHandler {
	void updateState(SQLSession ses, boolean delete);
}
