/*
 * Maps a collection field whose inverse is a collection field on the element class, and reuses
 * that field's link-table columns with their roles swapped instead of defining columns of its own.
 * A field is accepted when it has type code 25, element type code 22 and an inverse among the
 * alternate inverse types. getInverseField rejects an inverse that names an inverse of its own,
 * that is embedded, that holds embedded elements, or whose mapping does not resolve to a
 * collection mapping.
 */
package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.excp.InvalidInverseException;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.SQLSession;

class InverseCollectionMap extends CollectionMapping implements ElementMapping {

	public InverseCollectionMap() {
		super();
	}

	public final boolean accepts(FieldMetaData fmd) {
		return super.accepts(fmd) && fmd.getType() == 25
				&& fmd.getCollectionElementType() == 22
				&& hasInverse(fmd, AbstractFieldMapping.alternateInverseTypes);
	}

	protected final FieldMetaData getInverseField() {
		FieldMetaData inverse = super.getInverseField();
		if (AbstractFieldMapping.getInverseName(inverse) != null)
			throw new InvalidInverseException("Field "
					+ inverse.getFullName()
					+ " has inverse extension as well; cannot be inversed",
					inverse);
		if (inverse.isEmbedded())
			throw new InvalidInverseException("Field "
					+ inverse.getFullName() + " is embedded; cannot be inversed",
					inverse);
		if (inverse.isEmbeddedElement())
			throw new InvalidInverseException("Elemetent data for field "
					+ inverse.getFullName()
					+ " is embedded; cannot be inversed", inverse);
		// check if the resolved mapping is an array/collection map
		if (!(FieldMapperRegistry.INSTANCE.resolveMap(inverse, dictionary) instanceof CollectionMapping))
			throw new InvalidInverseException(
					"Resolved inverse mapping for field: "
							+ field.getFullName()
							+ " is not recognized as collection/array map",
					elementField);
		return inverse;
	}

	protected final byte[] getInverseTypes() {
		return AbstractFieldMapping.alternateInverseTypes;
	}

	protected final void onRelation(Column local, RelationInfo rel) {
		rel.setPrimarySide();
	}

	protected final void initRefColumns() {
		elementClassMeta = elementField.getOwner();
		// resolveMap assigns and initializes a mapping for the element field when it has none, and
		// returns a clone, so the columns read here come from a copy.
		CollectionMapping eltMap = (CollectionMapping) FieldMapperRegistry.INSTANCE.resolveMap(
				elementField, dictionary);
		// The roles swap: the other side's key columns serve here as reference columns, and
		// initLinkTable takes the other side's reference columns as this side's key columns.
		this.refColumns = this.columns = eltMap.keyColumns;
		this.elementColumns = eltMap.getClassMapper().getPrimaryKeyColumns();
	}

	protected final void initLinkTable() {
		this.keyColumns = ((CollectionMapping) FieldMapperRegistry.INSTANCE.resolveMap(
				elementField, dictionary)).refColumns;
	}

	public final void deleteLinks(SQLSession ses) {
		deleteLinkRows(ses);
	}

	protected final boolean isDeferred(SQLSession ses) {
		// The load runs at once, and false tells the caller that nothing is deferred.
		executeLoad(ses);
		return false;
	}

	public final void bindInsert(SQLSession ses) {
		/* do nothing */
	}

	public final void bindUpdate(SQLSession ses) {
		/* do nothing */
	}

}
