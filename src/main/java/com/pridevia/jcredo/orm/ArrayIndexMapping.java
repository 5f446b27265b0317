/*
 * Stores each element's position in an extra link-table column. The position is written with every
 * inserted row and selected in ascending order on load. Deletion reuses the base joins, and the
 * insert and update binding hooks do nothing.
 */
package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.sql.BaseSqlBuilder;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.InsertSqlBuilder;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.util.IntegerProvider;

/**
 * Link table mapping for arrays; an index column keeps the position of each element.
 */
final class ArrayIndexMapping extends CollectionMapping implements TableProvider,
		ElementMapping {

	/** The index column to use. */
	private Column indexColumn;

	public final boolean accepts(FieldMetaData fmd) {
		return super.accepts(fmd) && fmd.getType() == 21;
	}

	protected final void createColumns() {
		super.createColumns();
		String sidx = getColumnName("index-column-name", "REF_INDEX");
		indexColumn = linkTable.addColumn(sidx, 4);
		// The owner key plus the index become the primary key only when create-pk-linktable is
		// set, because the default passed here is false.
		markPrimaryKeys(new Column[] { indexColumn }, false);
	}

	public final void deleteLinks(SQLSession ses) {
		deleteLinkRows(ses);
	}

	/**
	 * Link rows are not bound on insert or update by this mapping.
	 */
	public final void bindInsert(SQLSession ses) {
		/* do nothing */
	}

	public final void bindUpdate(SQLSession ses) {
		/* do nothing */
	}

	protected final Object prepareExtra(SQLSession ses) {
		ses.getSelect().addColumn(indexColumn);
		// Ordering by the index column restores the positions on load.
		ses.getSelect().addOrderBy(indexColumn, true);
		return null;
	}

	final BaseSqlBuilder setIndexValue(SQLSession ses,
			InsertSqlBuilder stmnt, Object value, int pos, boolean insert) {
		// pos comes from getStartIndex and counts up per row, so three elements get 0, 1 and 2;
		// returning null means no further statement is needed.
		stmnt.addColumn(indexColumn, IntegerProvider.get(pos));
		return null;
	}
}
