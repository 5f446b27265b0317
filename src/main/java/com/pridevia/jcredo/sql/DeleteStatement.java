/*
 * Builds a DELETE FROM statement from the base builder's FROM and WHERE clauses.
 */
package com.pridevia.jcredo.sql;

public class DeleteStatement extends BaseSqlBuilder {
	public DeleteStatement() {
		this.reset();
	}

	protected final void buildStatement2() {
		this.statement.append("DELETE FROM ");
		this.statement.append(this.buildFromClause()).append(this.buildWhereClause());
	}
}
