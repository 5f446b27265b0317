/*
 * Maps a single-valued reference field (type code 22, neither embedded nor an explicit LOB). The
 * link is held either by foreign-key columns this mapping creates or, when an inverse field
 * remains, by the very columns of that inverse field's mapping. createColumns fixes which side
 * owns the columns. prepareQuery then chooses among loading by object id, reading only the id from
 * the owner row, or joining the target and reading it whole. It sets pendingValue,
 * loadedByInverse, pendingMapper and relatedObjects, which loadField consumes. Insert and update
 * bind foreign-key values only when no inverse field remains.
 */
package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.excp.InvalidInverseException;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.JoinSqlBuilder;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.jcredo.sql.UpdateEntry;

import java.sql.SQLException;
import java.util.Collection;

import javax.jdo.JDOFatalUserException;

final class OneToOneMapping extends AbstractFieldMapping implements ElementMapping {
    /**
     * After createColumns, non-null means the columns are borrowed from the inverse field's
     * mapping; null means this mapping built its own.
     */
    FieldMetaData inverseField;
    Column[] targetColumns;
    Column[] ownColumns;
    ClassMetaData targetMetaData;
    /**
     * Type code that getTypeCode returns while identity columns are being built; -1 makes it defer
     * to the parent.
     */
    private byte identityTypeOverride = -1;
    /**
     * Related object id taken from the state manager in prepareQuery; loadFromTarget or loadById
     * uses it and then clears it.
     */
    private Object pendingValue;
    /**
     * True when only the foreign-key columns were selected, so loadField reads just the id through
     * loadFromOwner.
     */
    private boolean loadedByInverse;
    private ClassMapper pendingMapper;
    private Collection relatedObjects;

    public OneToOneMapping() {
    }

    @Override
    public final boolean accepts(FieldMetaData fieldMeta) {
        return fieldMeta.getType() == 22 && !fieldMeta.isEmbedded() && !fieldMeta.isExplicitLob();
    }

    public final void createColumns() {
        inverseField = getInverseField();

        // An embedded inverse is rejected before any columns are built.
        if (inverseField != null &&
                inverseField.isEmbedded()) {
            throw new InvalidInverseException("Inversed field can't be embedded", inverseField);
        }

        // The field that compares greater drops its inverse and builds its own columns, but only
        // if the inverse field carries the inverse extension.
        if (isInverseSide()) {
            inverseField = null;
        }

        ownColumns = getKeyColumns();
        targetMetaData = getClassMeta(field.getClazz());
        targetColumns = targetMetaData.getMapper().getPrimaryKeyColumns();

        if (inverseField != null) {
            // Reuses the Column objects of the inverse field's mapping instead of creating new
            // ones.
            columns = ((AbstractFieldMapping) FieldMapperRegistry.INSTANCE.resolveMap(inverseField, dictionary)).columns;
        } else {
            columns = initIdentityColumns(targetMetaData);
        }
        // Must run after columns is assigned: linkColumns relates columns[i] to foreign[i] by
        // index, so both arrays need the same length and order.
        linkColumns();
    }

    public final byte getTypeCode() {
        if (identityTypeOverride >= 0)
            return identityTypeOverride;
        return super.getTypeCode();
    }

    final void linkColumns() {
        Column[] foreign;
        // Own columns point at the target's primary key; borrowed columns point back at this
        // class's key columns.
        if (inverseField == null)
            foreign = targetColumns;
        else
            foreign = getKeyColumns();
        for (int i = 0; i < columns.length; i++)
            registerRelation(columns[i], new RelationInfo((byte) 0, foreign[i]));
    }

    protected final void onRelation(Column column, RelationInfo relation) {
        if (inverseField != null) {
            relation.setPrimarySide();
        }
    }

    protected final boolean allowsCompositeNames() {
        // True only for a single column; for example, a target with two primary-key fields gives
        // false.
        return columns != null && columns.length == 1;
    }

    final Column[] initIdentityColumns(ClassMetaData classMeta) {
        int identityType = classMeta.getIdentityType();
        // Identity type 0 builds its columns through the parent, typed by the target's desired
        // datastore identity type through identityTypeOverride.
        if (identityType == 0) {
            identityTypeOverride = classMeta.getDesiredDSIdentityType();
            super.createColumns();
        } else if (identityType == 1) {
            Table table = getTable();
            FieldMetaData[] pkFields = classMeta.getPKFields();
            columns = new Column[pkFields.length];
            for (int i = 0; i < pkFields.length; i++) {
                // Each column takes its primary-key field's type code; the override is reset to -1
                // afterwards so getTypeCode falls back to the parent.
                identityTypeOverride = pkFields[i].getType();
                columns[i] = createPrimaryKeyColumn(table, pkFields[i].getName(), false);
            }
            identityTypeOverride = -1;
        } else {
            throw new JDOFatalUserException("Unsupported relation for one-2-one map", classMeta.getClazz());
        }
        // Whichever branch ran, the columns are indexed, given a foreign key to the target's
        // primary key and marked as identity columns.
        addIndex(columns);
        createForeignKey(columns, targetColumns);
        for (int i = 0; i < columns.length; i++)
            columns[i].setIdentityCol(true);
        return columns;
    }

    private final boolean isInverseSide() {
        if (inverseField == null) {
            return false;
        }
        if (inverseField.getStringExtension("inverse", null) == null) {
            return false;
        }
        return field.compareTo(inverseField) > 0;
    }

    private final Object detachOwner(SQLSession session) {
	    // Returns whatever the state manager's setProperty(field, null) call returns, or null when
	    // the session has no state manager.
	    return session.getStateManager() != null ? session.getStateManager().setProperty(field, null) : null;
    }

    private final void prepareForeignKey(SQLSession session) {
        // With an inverse, position becomes 0, so loadField skips loadObject. Otherwise only the
        // foreign-key columns are selected and loadFromOwner reads the id.
        if (hasInverseField()) {
            position = 0;
        } else {
            pendingMapper = getClassMapper();
            session.getSelect().addColumns(columns);
            loadedByInverse = true;
        }
    }

    @Override
    public final void deleteLinks(SQLSession session) {
        if (inverseField == null) {
            // The owning side joins its foreign-key columns to the target's primary key. The
            // inverse side joins this class's key columns to the borrowed columns, with DISTINCT
            // because the join may repeat rows.
            linkRelation(session.getSelect(), columns, targetColumns);
        } else {
            session.getSelect().setDistinct(true);
            linkRelation(session.getSelect(), getKeyColumns(), columns);
        }
    }

    public final ClassMetaData getElementMetaData() {
        return targetMetaData;
    }

    public final boolean hasCollectionElements() {
        return true;
    }

    @Override
    protected final Column[] getColumnsFor(int flags) {
        return columns;
    }

    private final void loadFromTarget(SQLSession session) {
        ClassMapper mapper = targetMetaData.getMapper();
        pendingMapper = mapper;
        session.getSelect().flushAliasFor(getClassMapper(), mapper);
        // Selects the target's loadable fields, then filters by the pending id split over
        // targetColumns or, if there is none, by the owner's object id over columns.
        relatedObjects = mapper.getLoadableFields(session);
        if (pendingValue != null) {
            session.getSelect().addColumnValues(targetColumns, session.dissolveObjectId(pendingValue));
            pendingValue = null;
        } else {
            session.getSelect().addColumnValues(columns, session.getObjectId());
        }
    }

    public final boolean prepareQuery(SQLSession session) {
        pendingMapper = null;
        loadedByInverse = false;
        // Per-query state is reset first so nothing carries over from an earlier load.
        pendingValue = detachOwner(session);
        if (pendingValue != null) {
            if (session.hasInitedState()) {
                final Collection collection = session.getCollectionValue();
                // With a pending id, a query runs only when the session's collection holds at
                // least two values; for example, size 1 returns false and leaves loading to
                // loadById.
                if (collection == null || collection.size() <= 1) {
                    return false;
                }
            } else {
                return false;
            }
            super.prepareQuery(session);
            loadFromTarget(session);
            return true;
        }
        super.prepareQuery(session);
        // When addLoadedField returns false, the columns are selected only if their table is
        // already joined; otherwise the query is skipped.
        if (!session.addLoadedField(field)) {
            if (!session.getSelect().isTableJoined(columns[0].getOwner())) {
                return false;
            } else {
                prepareForeignKey(session);
            }
        } else {
            if (session.hasInitedState()) {
                // Without an inverse the columns are on the owner's row: its id is read from there.
                if (hasInverseField())
                    loadFromTarget(session);
                else
                    prepareForeignKey(session);
            } else {
                // Unfetched fields select only the foreign key; fetched fields join the target
                // through storeNewRelation.
                if (!isFetched(session)) {
                    prepareForeignKey(session);
                } else {
                    storeNewRelation(session);
                }
            }
        }
        return true;
    }

    final void setLinkParams(SQLSession session, UpdateEntry entry) {
        if (hasInverseField()) {
            return;
        }
        Object[] keyValues = null;
        // A null field value writes null into every column; otherwise the object id is split one
        // part per column, so a two-part id fills columns[0] and columns[1].
        Object fieldValue = session.getStateManager().fetchObjectField(field.getIndex());
        if (fieldValue != null) {
            keyValues = session.dissolveObjectId(fieldValue);
        }
        for (int i = 0; i < columns.length; i++) {
            entry.addColumn(columns[i], keyValues != null ? keyValues[i] : null);
        }
    }

    public final boolean isPrimary() {
        return true;
    }

    private final boolean hasInverseField() {
        return inverseField != null;
    }

    @Override
    public final void bindUpdate(SQLSession session) {
        if (hasInverseField()) {
            return;
        }
        // Update binds into the load set and insert into the field set of the table that owns the
        // foreign-key columns.
        setLinkParams(session, session.getLoadSet(columns[0].getOwner()));
    }

    @Override
    public final void bindInsert(SQLSession session) {
        if (hasInverseField()) {
            return;
        }
        setLinkParams(session, session.getFieldSet(columns[0].getOwner()));
    }

    private final void loadFromOwner(OriginData origin, SQLSession session) throws SQLException {
        session.getResultSetGetter();
        // A null id is recorded as absent and does not touch the state manager.
        Object id = targetMetaData.getMapper().readObjectId(session, position, true);
        origin.setField(field.getIndex(), id, id != null);
        if (id != null)
            session.getStateManager().setProperty(field, id);
    }

    public final ClassMapper getMapper2() {
        if (loadedByInverse) {
            // Only the foreign-key-only path uses the parent's mapper; every other path uses the
            // target class's mapper.
            return super.getMapper2();
        } else {
            return getElementMetaData().getMapper();
        }
    }

    public final void storeNewRelation(SQLSession session) {
        ClassMapper classMapper;
        Column[] targets, owns;
        JoinSqlBuilder joins = session.getSelect();
        if (inverseField == null) {
            targets = targetColumns;
            classMapper = getClassMapper();
            // allowNull value 2 together with an own table gives an inner join. Anything else
            // gives an outer join, which keeps owner rows that have no matching target.
            if (field.allowNull() == 2 && classMapper.hasOwnTable()) {
                joins.addJoinsFor(field, classMapper, columns, targets);
            } else {
                joins.addOuterJoinsFor(field, classMapper, columns, targets);
            }
        } else {
            owns = ownColumns;
            classMapper = targetMetaData.getMapper();
            // The inverse side joins the owner key columns to the borrowed columns, with DISTINCT.
            joins.setDistinct(true);
            joins.addJoinsFor(field, classMapper, owns, columns);
        }
        classMapper.addTableJoins(joins);
        // prepare field set to fetch
        pendingMapper = classMapper;
        // Records the target fields that loadObject reads at position, then resets the join
        // builder's state.
        relatedObjects = targetMetaData.getMapper().getLoadableFields(session);
        joins.resetState();
    }

    private final void loadObject(OriginData origin, SQLSession session) throws SQLException {
        final ClassMapper mapper = targetMetaData.getMapper();
        final Object value = mapper.readInstance(session, relatedObjects, position);

        setLoadedValue(origin, session, value);
    }

    private final void setLoadedValue(OriginData origin, SQLSession session, final Object value) {
        Object id = getObjectId(value);
        // A null value, or one without an object id, is stored as itself and flagged true. A value
        // that has an id stores the id, flagged false, and the instance is queued as pending.
        if (id == null && value != null)
            id = value;
        boolean pidOrTransient;
        pidOrTransient = id == value;
        origin.setField(field.getIndex(), id, pidOrTransient);
        if (!pidOrTransient) {
            session.addPendingObject(value);
        }
    }

    private final boolean loadById(OriginData origin, SQLSession session) throws SQLException {
        // get object id (if any)
        Object id = pendingValue != null ? pendingValue : detachOwner(session);
        pendingValue = null;
        if (id == null) {
            return false;
        }

        // load object
        final Object value = session.getPersistenceManager().getObjectById(id, false);
        setLoadedValue(origin, session, value);
        return true;
    }

    public final void loadField(OriginData origin, SQLSession session) throws SQLException {
        if (loadedByInverse) {
            loadFromOwner(origin, session);
            return;
        }

        // With an inverse, or when no id is available, the joined row is read instead, but only
        // when position is positive.
        if (inverseField != null || !loadById(origin, session)) {
            // if loadById fails, using regular sql loading
            if (position > 0) {
                loadObject(origin, session);
            }
        }
    }
}
