/*
 * Builds a subquery wrapped as EXISTS(...). Table aliases and the column buffers for correlated
 * join conditions come from an enclosing query builder.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.dbschema.DBDictionary;

public class ExistsClause extends QueryRequest {
	private QueryBuilder resolver;
	private Buf cachedBuffer;

	public ExistsClause(QueryBuilder resolver, DBDictionary dictionary) {
		super(dictionary);
		this.resolver = resolver;
	}

	public ExistsClause(QueryRequest request) {
		this(request, request.dictionary);
	}

	protected final String aliasFor(Table table) {
		String alias = this.resolver.aliasFor(table);
		// A table the outer builder has no alias for gets an empty alias instead of null.
		if (alias == null) {
			alias = "";
		}

		return alias;
	}

	/**
	 * Pairs innerColumns[i] with outerColumns[i], so outerColumns must be at least as long;
	 * outerColumns[0] becomes the selected column.
	 */
	public final void addJoinConditions(Column[] innerColumns, Column[] outerColumns) {
		for(int i = 0; i < innerColumns.length; ++i) {
			this.pushOperand(this.resolver.newColumnBuffer(innerColumns[i]));
			this.pushOperand(this.resolver.newColumnBuffer(outerColumns[i]));
			this.applyEquals();
			this.joinIfNested();
		}

		this.addColumn(outerColumns[0]);
	}

	public final void reset() {
		super.reset();
		this.cachedBuffer = null;
	}

	public final Buf buildStatement() {
		// The result is built once and cached, because the wrapping edits the returned buffer
		// itself; reset clears the cache.
		if (this.cachedBuffer != null) {
			return this.cachedBuffer;
		} else {
			Buf statement = super.buildStatement();
			this.cachedBuffer = statement;
			statement.pref("EXISTS(");
			statement.append(")");
			return statement;
		}
	}
}
