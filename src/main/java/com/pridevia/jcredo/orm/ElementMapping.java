package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.sql.SQLSession;

/**
 * Mapping of a field that leads to other persistent instances: a reference, or the elements of a
 * collection, map or array.
 */
public interface ElementMapping extends FieldMapping {
	/**
	 * The meta-data of the referenced or element class; null when the elements are not
	 * persistence capable.
	 */
	ClassMetaData getElementMetaData();

	/**
	 * Whether a query path may continue into the elements of this field.
	 */
	boolean hasCollectionElements();

	/**
	 * Adds to the select of the session the joins that lead from the owner of the field to its
	 * link rows and elements.
	 */
	void deleteLinks(SQLSession session);
}
