/*
 * Maps a collection of references that is stored through the element class's inverse field rather
 * than through a link table of its own. initRefColumns takes the element mapper's primary-key
 * columns as both refColumns and columns. initLinkTable borrows the inverse field mapping's
 * columns as keyColumns, so deleteLinks joins the owner's key columns to them with a DISTINCT
 * select. Insert and update bind nothing here.
 */
package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.SQLSession;

final class ReferenceCollectionMapping extends CollectionMapping implements ElementMapping {
    public ReferenceCollectionMapping() {
    }

    @Override
    public final boolean accepts(FieldMetaData fieldMeta) {
        return super.accepts(fieldMeta)
                && fieldMeta.getType() == 25
                && fieldMeta.getCollectionElementType() == 22
                && hasInverse(fieldMeta, AbstractFieldMapping.defaultInverseTypes);
    }

    public final void init(FieldMetaData fieldMeta, DBDictionary dictionary) {
        super.init(fieldMeta, dictionary);
    }

    protected final void onRelation(Column column, RelationInfo relation) {
        relation.setPrimarySide();
    }

    public final void deleteLinks(SQLSession session) {
        session.getSelect().setDistinct(true);
        linkRelation(session.getSelect(), getKeyColumns(), keyColumns);
    }

    @Override
    protected final void initRefColumns() {
        elementClassMeta = elementField.getOwner();
        refColumns = columns = getElementMapper().getPrimaryKeyColumns();
    }

    @Override
    protected final void initLinkTable() {
        keyColumns = ((AbstractFieldMapping) FieldMapperRegistry.INSTANCE.resolveMap(elementField, dictionary)).columns;
    }

    public final void bindInsert(SQLSession session) {
    }

    @Override
    protected final boolean isDeferred(SQLSession session) {
        // Runs the load immediately, so this mapping never reports deferred loading.
        executeLoad(session);
        return false;
    }

    public final void bindUpdate(SQLSession session) {
    }
}
