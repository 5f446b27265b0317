/*
 * Maps a map field (type code 27) kept in a link table, adding key columns beside the value
 * columns from the parent mapping. createColumns decides once whether the key is a reference (map
 * key type 22). If so, it adds one key column per primary-key column of the key class and relates
 * each to that column; otherwise it adds a single column of the key's own type. Writes split each
 * entry's key into those columns. Loads either inner-join the key class and rebuild key instances,
 * or select the raw key column, in both cases noting keyParamIndex for convertElement.
 */
package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.sql.BaseSqlBuilder;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.InsertSqlBuilder;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.wrappers.CollectionTracker;
import com.pridevia.util.Pair;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class MapKeyReferenceMapping extends CollectionMapping implements TableProvider, ClassLevelMapper,
        ElementMapping {
    /**
     * Set by createColumns and read by every write and load method to choose between the
     * reference-key path and the single-column path.
     */
    boolean mapKeyIsReference;
    /**
     * Link-table key columns: one per key-class primary-key column for reference keys, otherwise
     * exactly one.
     */
    Column[] keyColumns2;
    Column[] keyTargetColumns;
    /**
     * One-based result-set position where convertElement reads the key, fixed when prepareExtra
     * runs.
     */
    int keyParamIndex;
    ClassMetaData keyMetaData;

    public MapKeyReferenceMapping() {
    }

    @Override
    public final boolean accepts(FieldMetaData fieldMeta) {
        return super.accepts(fieldMeta) && fieldMeta.getType() == 27;
    }

    protected final void createColumns() {
        super.createColumns();
        byte mapKeyType = field.getMapKeyType();
        mapKeyIsReference = mapKeyType == 22;
        if (mapKeyIsReference) {
            ClassMetaData keyMeta = keyMetaData = getClassMeta(field.getMapKey());
            Column[] columns = keyTargetColumns = keyMeta.getMapper().getPrimaryKeyColumns();
            FieldMetaData[] pkFields = null;
            keyColumns2 = new Column[columns.length];
            for (int i = 0; i < columns.length; i++) {
                Column column = columns[i];
                String keyName = null;
                // Under identity type 0 only the first column may take the key-column-name
                // extension; identity type 1 derives a name per primary-key field of the key
                // class.
                if (keyMeta.getIdentityType() == 0 && i == 0) {
                    keyName = field.getStringExtension("key-column-name", null);
                } else if (keyMeta.getIdentityType() == 1) {
                    if (pkFields == null) {
                        pkFields = keyMeta.getPKFields();
                    }
                    keyName = getColumnNameExtension("key-column-name", pkFields[i].getName(), pkFields.length);
                }
                // Any column still unnamed gets a generated name, for example the second column
                // under identity type 0.
                if (keyName == null)
                    keyName = dictionary.generateColumnName(field.getName(), column.getName(), "key");
                keyColumns2[i] = linkTable.addColumn(keyName, column.getType());
                keyColumns2[i].setIdentityCol(true);
                registerRelation(keyColumns2[i], new RelationInfo(getRefMappingKind(), column));
            }
        } else {
            String keyName = getColumnName("key-column-name", "REF_KEY");
            Column keyColumn = linkTable.addColumn(keyName, mapKeyType);
            keyColumns2 = new Column[]{keyColumn};
        }
        if (field.getStringExtension("key-index-name", null) != null)
            addNamedIndex(keyColumns2, "key-index-name");
        // Runs on both paths, after any named index has been added.
        markPrimaryKeys(keyColumns2, false);
    }

    final void setDeleteValues(SQLSession session, BaseSqlBuilder builder, CollectionTracker.TrackerItem item) {
        if (mapKeyIsReference) {
            // A reference key is written as its object id split into one value per key column, in
            // keyColumns2 order.
            Object[] keys = session.dissolveObjectId(item.key);
            builder.addColumnValues(keyColumns2, keys);
        } else {
            builder.addColumnValue(keyColumns2[0], item.key);
        }
        // The parent adds its own delete values after the key columns.
        super.setDeleteValues(session, builder, item);
    }

    final void setElementValue(SQLSession session, InsertSqlBuilder builder, Object element) {
        Map.Entry entry = (Map.Entry) element;
        Object key = entry.getKey();
        if (mapKeyIsReference) {
            Object[] keyParts = session.dissolveObjectId(key);
            for (int i = 0; i < keyColumns2.length; i++)
                builder.addColumn(keyColumns2[i], keyParts[i]);
        } else {
            builder.addColumn(keyColumns2[0], key);
        }
        // Only the entry's value is passed on, because the key has already been bound.
        super.setElementValue(session, builder, entry.getValue());
    }

    final Object loadMapKeyed(SQLSession session) {
        // Example: with 5 columns already in the select, keyParamIndex becomes 6.
        keyParamIndex = session.getSelect().getColumnCount() + 1;
        if (mapKeyIsReference)
            return prepareKeySelect(session);
        else
            return prepareUnkeyed(session);
    }

    final Object prepareKeySelect(SQLSession session) {
        ClassMetaData keyMeta = getClassMeta(field.getMapKey());
        KeySelectDescr descr = new KeySelectDescr();
        descr.mapper = keyMeta.getMapper();
        descr.keys = descr.mapper.getLoadableFields(session);
        // An inner join, so link rows whose key has no matching key-class row are not returned.
        dataStore.addInnerJoins(keyColumns2, descr.mapper.getPrimaryKeyColumns());
        return descr;
    }

    @Override
    protected final Object convertElement(SQLSession session, Object value, Object descriptor) throws SQLException {
        Object mapKey;
        int keyIndex = keyParamIndex;
        if (mapKeyIsReference) {
            KeySelectDescr descr = (KeySelectDescr) descriptor;
            // Rebuilds the key instance from the joined columns, uses its object id as the map key
            // and queues the instance on the session.
            Object keyInstance = descr.mapper.readInstance(session, descr.keys, keyIndex);
            mapKey = AbstractFieldMapping.getObjectId(keyInstance);
            session.addPendingObject(keyInstance);
        } else {
            mapKey = session.getResultSetGetter().getObject(keyColumns2[0].getType(), keyIndex);
        }
        return new Pair(mapKey, value);
    }

    @Override
    protected final Object toModifiableCollection(Collection collection) {
        // LinkedHashMap keeps row order; if a key repeats, the later pair's value wins.
        Map copy = new LinkedHashMap(collection.size());
        for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {
            Pair pair = (Pair) iterator.next();
            copy.put(pair.first, pair.second);
        }
        return copy;
    }

    final Object prepareUnkeyed(SQLSession session) {
        for (int i = 0; i < keyColumns2.length; i++)
            session.getSelect().addColumn(keyColumns2[i]);
        // Returns no descriptor; convertElement then reads keyColumns2[0] by its type at
        // keyParamIndex.
        return null;
    }

    @Override
    protected final Object prepareExtra(SQLSession session) {
        return loadMapKeyed(session);
    }

    @Override
    public final void bindUpdate(SQLSession session) {
    }

    @Override
    public final void bindInsert(SQLSession session) {
    }

    @Override
    protected final Column[] getColumnsFor(int flags) {
        // Flag bit 2 selects the key columns; any other flags give refColumns.
        if ((flags & 2) != 0)
            return keyColumns2;
        else
            return refColumns;
    }

    public final ClassMetaData getClassMetaData() {
        return keyMetaData;
    }

    @Override
    public final boolean isInitialized() {
        // True only for reference keys.
        return mapKeyIsReference;
    }

    public final void prepareContext(SQLSession session) {
        prepareLinkDelete(session);
        if (mapKeyIsReference) {
            // Reference keys also join the key class through keyColumns2 to its primary-key
            // columns.
            session.getSelect().addJoinsFor(field, keyMetaData.getMapper(), keyColumns2, keyTargetColumns);
        }
    }

    @Override
    public final void deleteLinks(SQLSession session) {
        deleteLinkRows(session);
    }

    @Override
    public final boolean hasCollectionElements() {
        return super.hasCollectionElements() ||
                mapKeyIsReference;
    }

    /**
     * Load descriptor for reference keys: the key class mapper and the fields it loads, passed
     * back to convertElement.
     */
    private static class KeySelectDescr {
        ClassMapper mapper;
        Collection keys;
    }
}
