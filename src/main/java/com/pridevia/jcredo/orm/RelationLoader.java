/*
 * getResult gives the row object factory for a session; loadRelated fills the target for a
 * collection of instances.
 */
package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jdbc.RowObjectFactory;

import java.sql.SQLException;
import java.util.Collection;

interface RelationLoader {
	RowObjectFactory getResult(SQLSession ses);

	void loadRelated(OriginData target, SQLSession ses,
			Collection instances) throws SQLException;

}
