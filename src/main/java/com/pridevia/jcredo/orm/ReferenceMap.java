/*
 * Accepts collection fields of type code 25 that name no inverse and are not lists, and marks its
 * reference columns as primary keys. Insert and update binding add nothing, and deleting links
 * removes the link rows. LinkedSetMap builds its own acceptance on this check.
 */
package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.sql.SQLSession;

/**
 * Link table mapping for non-list object collections without an inverse.
 * 
 */
class ReferenceMap extends CollectionMapping implements TableProvider,
		ElementMapping {

	public boolean accepts(FieldMetaData fmd) {
		boolean yes = super.accepts(fmd)
				&& fmd.getType() == 25
				&& AbstractFieldMapping.getInverseName(fmd) == null
				&& !fmd.isList();
		return yes;
	}

	protected void createColumns() {
		super.createColumns();
		markPrimaryKeys(refColumns, false);
	}

	public final void deleteLinks(SQLSession ses) {
		deleteLinkRows(ses);
	}

	public final void bindInsert(SQLSession ses) {
		/* do nothing */
	}

	public final void bindUpdate(SQLSession ses) {
		/* do nothing */
	}

}
