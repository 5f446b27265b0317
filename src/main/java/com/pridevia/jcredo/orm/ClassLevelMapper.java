package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.sql.SQLSession;

/**
 * Mapping for a whole class rather than a single field.
 */
public interface ClassLevelMapper extends ElementMapping {
	void prepareContext(SQLSession ses);

	/** The metadata for the class being mapped. */
	ClassMetaData getClassMetaData();

	/** Whether this mapping has been fully initialized. */
	boolean isInitialized();
}
