/*
 * Adds an integer index column to the reference-map link table, stores each element's position in
 * it and orders the select by it. A field qualifies when it passes the parent's checks and then
 * either names an index column or, with no such extension, is declared as LinkedHashSet or a
 * subclass of it. An extension value that counts as none turns the index off.
 */
package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.JcredoExtension;
import com.pridevia.jcredo.sql.BaseSqlBuilder;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.InsertSqlBuilder;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.util.IntegerProvider;

class LinkedSetMap extends ReferenceMap {

	/** The index column to use. */
	Column indexColumn;

	public final boolean accepts(FieldMetaData fmd) {
		if (super.accepts(fmd)) {
			String def = fmd.getStringExtension("index-column-name", null);
			if (JcredoExtension.isNone(def))
				return false;
			else if (def != null)
				return true; // Csinálunk egy indexet

			// The class is loaded on first use and cached in the static field. A field declared
			// only as Set fails this check, because Set is not assignable to LinkedHashSet.
			return (linkedSetClass == null ? (linkedSetClass = loadClass("java.util.LinkedHashSet"))
					: linkedSetClass).isAssignableFrom(fmd.getClazz());
		}
		return false;
	}

	protected final void createColumns() {
		super.createColumns();
		String sidx = getColumnName("index-column-name", "REF_INDEX");
		indexColumn = linkTable.addColumn(sidx, 4);
	}

	protected final Object prepareExtra(SQLSession ses) {
		ses.getSelect().addColumn(indexColumn);
		// Ordering by the index column returns the rows in their stored positions.
		ses.getSelect().addOrderBy(indexColumn, true);
		return null;
	}

	final BaseSqlBuilder setIndexValue(SQLSession ses,
			InsertSqlBuilder stmnt, Object value, int pos, boolean insert) {
		// The position supplied by the caller becomes the index value, and no further statement is
		// returned.
		stmnt.addColumn(indexColumn, IntegerProvider.get(pos));
		return null;
	}

	/**
	 * The index is the position in the set, so a changed set is written again in full.
	 */
	protected final boolean isSameSize(int removed, int added, int size) {
		return true;
	}

	static Class linkedSetClass;

	static final Class loadClass(String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
