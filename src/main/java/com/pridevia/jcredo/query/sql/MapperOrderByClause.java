/*
 * Supplies an ordering expression made of the primary key columns of the session's current class
 * mapper, added as soon as it is built.
 */
package com.pridevia.jcredo.query.sql;

import com.pridevia.jcredo.sql.SQLSession;

final class MapperOrderByClause extends Expression {

	public MapperOrderByClause(SQLSession session) {
		super(session);
		initFromMapper();
	}

	private final void initFromMapper() {
		addColumns(super.context.getClassMetaData().getMapper().getPrimaryKeyColumns());
	}
}
