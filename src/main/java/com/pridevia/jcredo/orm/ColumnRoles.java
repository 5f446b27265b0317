package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.sql.Column;

/**
 * Read-only view of the relation a column takes part in.
 *
 * @see RelationInfo
 */
public interface ColumnRoles {
	/** The relation type: -1 (none), 0 (one-to-one), 1 (one-to-many) or 2 (many-to-many). */
	byte getRole();

	/** Whether the column holds the collection side of the relation. */
	boolean isCollectionRole();

	/** Whether the column holds the reference side of the relation. */
	boolean isReferenceRole();

	/** The column at the other end of the relation. */
	Column getRoleColumn();

	/** The field the relation belongs to. */
	FieldMetaData getFieldMetaData();
}
