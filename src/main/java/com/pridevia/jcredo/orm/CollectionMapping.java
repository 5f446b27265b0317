/*
 * Keeps collection-like field values in separate link rows and converts between those rows and the
 * field value. createColumns must run first: it fixes the link table and the owner, element and
 * target column arrays that every later step reads. For each load, prepareElementSelect records
 * the result position, the element field mappers and the extra info that readElement then uses row
 * by row, so both must work on the same select in that order. Writes are queued on the session as
 * pending statements. Subclasses steer them through hooks that return extra statements, a start
 * position and a kept state.
 */
package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.JcredoExtension;
import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.core.StateManagerImpl;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.sql.BaseSqlBuilder;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.DeleteStatement;
import com.pridevia.jcredo.sql.ExistsClause;
import com.pridevia.jcredo.sql.InsertSqlBuilder;
import com.pridevia.jcredo.sql.JoinSqlBuilder;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.jcredo.sql.UpdateEntry;
import com.pridevia.jcredo.util.ClassUtil;
import com.pridevia.jcredo.wrappers.CollectionTracker;
import com.pridevia.jcredo.wrappers.Wrapper;
import com.pridevia.jdbc.RowObjectFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOUserException;

/**
 * Base mapping of collection, map and array fields whose elements are kept in link rows apart
 * from the owner's row. A link row holds the owner's key in keyColumns and the element in
 * refColumns: the key parts of a persistent element, or the value itself. Subclasses add columns
 * (an index, a map key) and hook into the steps below.
 * <p>
 * Loading selects the link rows of one owner (executeLoad), joined to the element's tables for
 * persistent elements, reads each element, passes it through convertElement and builds the
 * field value with toModifiableCollection. Persistent elements are kept as their object ids.
 * <p>
 * Writing happens after the owner's row: afterInsert writes a row per element, beforeDelete
 * deletes the owner's rows, and afterUpdate applies the removals and additions the change
 * tracker of the collection reports, or writes all rows again when there is no usable tracker
 * or isSameSize asks for it. A mapping whose link rows belong to another mapping (initLinkTable
 * overridden, as with an inverse) writes none; it only deletes a deleted owner's rows when they
 * sit in a link table.
 */
abstract class CollectionMapping extends AbstractFieldMapping implements
		ElementMapping, DataStoreHandler, ApplyCallback {

	/** The table holding the link rows. */
	Table linkTable;

	/** Columns of the link rows that refer to the owner. */
	Column[] keyColumns;

	/** Columns of the link rows that hold the element: its key parts or its value. */
	Column[] refColumns;

	/** Primary key columns of the element class; null when elements are not persistent. */
	Column[] elementColumns;

	/** The field of the element class named by the inverse extension, if any. */
	FieldMetaData elementField;

	/** Meta-data of the element class; null when elements are not persistent. */
	ClassMetaData elementClassMeta;

	/** The select the link rows are read with. */
	JoinSqlBuilder dataStore;

	/** Set when this mapping created its link table and so writes the link rows. */
	private boolean ownLinkTable;

	/** Result set index where the element starts. */
	private int elementPosition;

	/** Field mappers of a persistent element, prepared against dataStore. */
	private Collection elementFields;

	/** What prepareExtra returned for the current load. */
	private Object extraInfo;

	/** Set when the value was loaded before loadField. */
	private boolean loaded;

	/**
	 * The field value built by executeLoad, held until loadField stores it and clears it.
	 */
	private Object loadedValue;

	/**
	 * Arrays, collections and maps that are not explicit LOBs.
	 */
	public boolean accepts(FieldMetaData fmd) {
		switch (fmd.getType()) {
		case 21:
		case 25:
		case 27:
			return !fmd.isExplicitLob();
		default:
			return false;
		}
	}

	/**
	 * The element class; inverse fields are looked up in it.
	 */
	protected Class getFieldClass() {
		Class element = field.getCollectionElement();
		// The declared collection element wins; without one, an array field gives its component
		// type and any other field gives its own class.
		if (element == null && field.getClazz().isArray())
			element = field.getClazz().getComponentType();
		return element != null ? element : field.getClazz();
	}

	protected void createColumns() {
		// The inverse field and the element meta-data must be known before the link table and
		// columns are built, since initRefColumns and getRefMappingKind read them.
		elementField = getInverseField();
		// Element meta-data is loaded only for element type code 22; for any other code
		// elementClassMeta stays null and elements are stored as plain values.
		if (field.getCollectionElementType() == 22)
			elementClassMeta = getClassMeta(getFieldClass());
		initLinkTable();
		initRefColumns();
		// Link rows of another mapping: the table is the one its key columns sit in.
		if (linkTable == null)
			linkTable = keyColumns[0].getOwner();
		// A subclass that overrides initRefColumns may leave elementColumns unset; it is then
		// taken from the element class's primary key.
		if (elementColumns == null && hasElementClassMeta())
			elementColumns = getElementMapper().getPrimaryKeyColumns();

		// Each link key column is registered against the owner column at the same index, so
		// keyColumns and getKeyColumns() must match in length and order.
		Column[] owner = getKeyColumns();
		byte kind = getRefMappingKind();
		for (int i = 0; i < keyColumns.length; i++)
			registerRelation(keyColumns[i], new RelationInfo(kind, owner[i]));
		// Element relations are registered only when refColumns are separate link columns; when
		// they are the element's own key columns, nothing needs relating.
		if (elementColumns != null && refColumns != elementColumns) {
			for (int i = 0; i < refColumns.length; i++)
				registerRelation(refColumns[i], new RelationInfo(kind,
						elementColumns[i]));
		}
	}

	/**
	 * Creates the link table, named by the table-name extension or after the owner class and the
	 * field, with one column per key column of the owner.
	 */
	protected void initLinkTable() {
		String name = field.getStringExtension("table-name", null);
		if (name == null)
			name = dictionary.generateTableName(ClassUtil.pureClassName(field
					.getOwner().getName()), field.getName());
		linkTable = getTableNamed(name);
		// beforeDelete of a mapping that does not own a table still deletes from it when
		// isLinkTable says so.
		linkTable.setLinkTable();
		// Only with this flag set do afterInsert and afterUpdate write rows; otherwise they return
		// at once.
		ownLinkTable = true;

		Column[] owner = getKeyColumns();
		keyColumns = addLinkColumns(field.getOwner(), owner, "column-name", null);
		createForeignKey(keyColumns, owner);
	}

	/**
	 * Adds the element columns to the link table: one per key column of a persistent element
	 * class, else one value column typed by the element type.
	 */
	protected void initRefColumns() {
		if (hasElementClassMeta()) {
			// The element reference takes one column per primary key column of the element class,
			// named with the role "ref" when no extension names it.
			elementColumns = getElementMapper().getPrimaryKeyColumns();
			refColumns = addLinkColumns(elementClassMeta, elementColumns,
					"ref-column-name", "ref");
			// Element columns accept null so that a null element can be stored; getElementValues
			// then fills them with nulls.
			for (int i = 0; i < refColumns.length; i++)
				refColumns[i].setAllowNull(true);
			createNamedForeignKey(refColumns, elementColumns,
					"ref-foreign-key-name");
		} else {
			Column value = linkTable.addColumn(getColumnName("ref-column-name",
					FieldMetaData.DEF_REF_DATA_COLUMN_NAME), getElementTypeCode());
			value.setAllowNull(true);
			refColumns = new Column[] { value };
		}
		// The element columns are what the base class treats as this field's columns, while
		// getColumns still returns keyColumns for indexing.
		columns = refColumns;
		if (field.getStringExtension("ref-index-name", null) != null)
			addNamedIndex(refColumns, "ref-index-name");
	}

	/**
	 * Element values other than primitives, wrappers, numbers, strings, dates and locales are
	 * serialized into a BLOB column.
	 */
	private final byte getElementTypeCode() {
		byte type = field.getCollectionElementType();
		// Type codes 0 to 20 are kept as the column type; any other code, including a negative
		// one, becomes 30, so an element code of 25 gives 30.
		return type >= 0 && type <= 20 ? type : (byte) 30;
	}

	/**
	 * Adds a not-null link column per target column. Names come from the extension (a composite
	 * one per primary key field for application identity), else from the target column's name,
	 * or one generated from the field, that name and role.
	 */
	private final Column[] addLinkColumns(ClassMetaData meta, Column[] targets,
			String ext, String role) {
		// Names per primary key field are used only for identity type 1 and only when the count of
		// primary key fields equals the number of target columns; otherwise only the first column
		// may take the plain extension's name.
		FieldMetaData[] pkFields = meta.getIdentityType() == 1 ? meta
				.getPKFields() : null;
		if (pkFields != null && pkFields.length != targets.length)
			pkFields = null;
		Column[] result = new Column[targets.length];
		for (int i = 0; i < targets.length; i++) {
			String name;
			if (pkFields != null)
				name = getColumnNameExtension(ext, pkFields[i].getName(),
						pkFields.length);
			else
				name = i == 0 ? field.getStringExtension(ext, null) : null;
			// Owner key columns (role null) copy the target column's name, while element columns
			// (role "ref") get a name the dictionary builds from the field, the target column and
			// the role.
			if (name == null)
				name = role == null ? targets[i].getName() : dictionary
						.generateColumnName(field.getName(), targets[i].getName(),
								role);
			result[i] = linkTable.addColumn(name, targets[i].getType());
			// Every link column starts out non-null even when its target allows null;
			// initRefColumns relaxes this for element columns afterwards.
			result[i].setAllowNull(false);
			result[i].setIdentityCol(true);
		}
		return result;
	}

	/**
	 * The column name given by the composite extension for subs; with a single column the plain
	 * extension is taken as well. Null if neither is set.
	 */
	final String getColumnNameExtension(String ext, String subs, int count) {
		// For example, ext "column-name" with subs "id" tries the composite extension first; only
		// a single column also falls back to plain "column-name".
		String name = field.getStringExtension(JcredoExtension
				.createCompositeExtension(ext, subs), null);
		if (name == null && count == 1)
			name = field.getStringExtension(ext, null);
		return name;
	}

	/**
	 * With the create-pk-linktable extension (default given) the key columns and cols form the
	 * primary key of the link table.
	 * 
	 * @return true if they were marked
	 */
	final boolean markPrimaryKeys(Column[] cols, boolean defaultValue) {
		// When the extension is off, nothing is marked and the table gets no primary key from this
		// mapping.
		if (!field.getBooleanExtension("create-pk-linktable", defaultValue))
			return false;
		for (int i = 0; i < keyColumns.length; i++)
			keyColumns[i].setPrimaryKey(true);
		for (int i = 0; i < cols.length; i++)
			cols[i].setPrimaryKey(true);
		return true;
	}

	/**
	 * Relation type of the link columns: one-to-many when the elements refer back by a reference,
	 * else many-to-many.
	 */
	final byte getRefMappingKind() {
		return elementField != null && elementField.getType() == 22 ? (byte) 1
				: (byte) 2;
	}

	public Table[] getTables2() {
		return new Table[] { linkTable };
	}

	/** The owner's columns are the ones to index. */
	protected Column[] getColumns() {
		return keyColumns;
	}

	final boolean hasElementClassMeta() {
		return elementClassMeta != null;
	}

	final ClassMapper getElementMapper() {
		return elementClassMeta.getMapper();
	}

	public ClassMetaData getElementMetaData() {
		return elementClassMeta;
	}

	public boolean hasCollectionElements() {
		return hasElementClassMeta();
	}

	// ~ Query joins ------------------------------------------------------------

	/**
	 * Joins the owner to its link rows, under the alias path of the field.
	 */
	final void prepareLinkDelete(SQLSession session) {
		session.getSelect().addJoinsFor(field, null, getKeyColumns(), keyColumns);
	}

	/**
	 * Joins the owner to its link rows and these to the persistent elements.
	 */
	final void deleteLinkRows(SQLSession session) {
		prepareLinkDelete(session);
		// Elements stored in their own key columns need no second join.
		if (hasElementClassMeta() && refColumns != elementColumns)
			session.getSelect().addJoinsFor(null, getElementMapper(), refColumns,
					elementColumns);
	}

	/**
	 * Adds the isEmpty() condition to the select, in the form the dictionary supports.
	 */
	public void applyTo(SQLSession session) {
		JoinSqlBuilder select = session.getSelect();
		switch (dictionary.getIsEmptySupportType()) {
		case DBDictionary.EMPTY_SUPPORT_EXCEPTION:
			throw new JDOUserException("isEmpty() is not supported by the data base; field "
					+ field.getFullName());
		case DBDictionary.EMPTY_SUPPORT_OUTER_JOIN:
			// owners without link rows get NULLs from the outer join
			select.setDistinct(true);
			select.addOuterJoinsFor(field, null, getKeyColumns(), keyColumns);
			// Testing the first link key column is enough: link key columns are declared non-null,
			// so a NULL there can only come from a missing link row.
			select.addIsNull(select.resolveColumns(keyColumns)[0]);
			break;
		default:
			// NOT EXISTS(SELECT .. FROM link WHERE owner key = link key); the subquery's aliases
			// come from a copy of the select so that none is added to the select itself.
			ExistsClause exists = new ExistsClause(select.copyBuilder(), dictionary);
			exists.addJoinConditions(select.resolveColumns(getKeyColumns()), keyColumns);
			select.pushBuffer(exists.buildStatement());
			select.applyNot();
			break;
		}
	}

	// ~ Loading ----------------------------------------------------------------

	/**
	 * Adds nothing to the owner's select: the link rows are read by a select of their own, now
	 * when isDeferred says so, else in loadField.
	 */
	public boolean prepareQuery(SQLSession session) {
		super.prepareQuery(session);
		// The flags are reset for each query so that a value from an earlier load never carries
		// into this one.
		loaded = false;
		loadedValue = null;
		// Without a bound state manager, loaded stays false and loadField runs its own select; a
		// subclass whose isDeferred returns false has already loaded, so loadField uses
		// loadedValue as it is.
		if (session.getStateManager() != null)
			loaded = !isDeferred(session);
		return true;
	}

	/**
	 * Tells if the load waits for loadField; subclasses that load at once call executeLoad here.
	 */
	protected boolean isDeferred(SQLSession session) {
		return true;
	}

	public void loadField(OriginData oids, SQLSession session)
			throws SQLException {
		// The select runs here only when prepareQuery did not already load the value.
		if (!loaded)
			executeLoad(session);
		// Resetting both after storing means each prepared query yields exactly one field value.
		loaded = false;
		oids.setField(field.getIndex(), loadedValue, false);
		loadedValue = null;
	}

	/**
	 * Reads the link rows of the owner bound to the session into the value loadField stores.
	 */
	protected final void executeLoad(SQLSession session) {
		// The fresh select becomes both dataStore and the session's current context, so
		// prepareElementSelect and readElement work on it; popContext in finally restores the
		// previous context even on failure.
		JoinSqlBuilder select = session.newSelect();
		dataStore = select;
		session.pushContext(select);
		try {
			// Rows are limited to this owner by matching keyColumns to the session's object id,
			// part by part in column order.
			select.addColumnValues(keyColumns, session.getObjectId());
			prepareElementSelect(session);
			ResultSet result = session.executeSelect();
			try {
				ArrayList elements = new ArrayList();
				// Elements are collected in row order; an owner without rows passes an empty list
				// to toModifiableCollection.
				while (result.next())
					elements.add(readElement(session));
				loadedValue = toModifiableCollection(elements);
				// loaded turns true only after every row has been read.
				loaded = true;
			} finally {
				// The result set is closed even when reading a row fails.
				session.closeResultSet();
			}
		} catch (SQLException e) {
			SQLExcp.regular(e);
		} finally {
			session.popContext();
		}
	}

	/**
	 * Adds the element to the select of the session: the joined element class with its loadable
	 * fields, or the value column; then what prepareExtra adds.
	 */
	private final void prepareElementSelect(SQLSession session) {
		JoinSqlBuilder select = session.getSelect();
		// Element columns follow those already selected: with three columns selected before, the
		// element starts at index 4, since JDBC indexes start at 1.
		elementPosition = select.getColumnCount() + 1;
		if (hasElementClassMeta()) {
			// Separate link element columns are inner-joined to the element's key columns so that
			// the element's own fields can be selected.
			if (refColumns != elementColumns)
				select.addInnerJoins(refColumns, elementColumns);
			elementFields = getElementMapper().getLoadableFields(session);
		} else {
			select.addColumn(refColumns[0]);
		}
		// prepareExtra runs last, so anything it adds comes after the element's columns.
		extraInfo = prepareExtra(session);
	}

	/**
	 * Reads the element of the current row: the object id of a persistent element, whose
	 * instance is kept as pending, or the value.
	 */
	final Object readElement(SQLSession session) throws SQLException {
		Object value;
		if (hasElementClassMeta()) {
			Object element = getElementMapper().readInstance(session, elementFields,
					elementPosition);
			// The instance is handed to the session while the collection keeps only its object id;
			// a null instance gives a null element.
			session.addPendingObject(element);
			value = element == null ? null : getObjectId(element);
		} else {
			value = session.getResultSetGetter().getObject(refColumns[0].getType(),
					elementPosition);
		}
		// Every element, persistent or not, goes through convertElement with the extra info
		// prepareExtra returned for this select.
		return convertElement(session, value, extraInfo);
	}

	/**
	 * Adds to the select what the subclass reads besides the element.
	 * 
	 * @return passed to convertElement for each row
	 */
	protected Object prepareExtra(SQLSession session) {
		return null;
	}

	/**
	 * Turns the element read from a row into the form toModifiableCollection takes.
	 */
	protected Object convertElement(SQLSession session, Object value,
			Object extra) throws SQLException {
		return value;
	}

	/**
	 * Builds the field value from the converted elements in row order.
	 */
	protected Object toModifiableCollection(Collection elements) {
		return elements;
	}

	// ~ Eager fetch ------------------------------------------------------------

	/**
	 * Turns the copy of the owners' select in child into a select of their link rows: the owner
	 * key first, then the element, ordered by owner.
	 */
	public void storeValues(SQLSession child, SQLSession parent) {
		JoinSqlBuilder select = child.getSelect();
		dataStore = select;
		Column[] owner = getKeyColumns();
		select.addColumns(owner);
		select.addInnerJoins(owner, keyColumns);
		// Ordering by the owner key places all rows of one owner next to each other.
		for (int i = 0; i < owner.length; i++)
			select.addOrderBy(owner[i], true);
		// Because the owner key columns were added first, elementPosition falls after them.
		prepareElementSelect(child);
		// The mapping is registered under PLACEHOLDER and ElementReader becomes the row source, so
		// each fetched row becomes an element through readElement with this select's settings.
		child.putUserValue(PLACEHOLDER, this);
		child.setFetchSource(new ElementReader(child));
	}

	public void loadValues(OriginData target, SQLSession ses,
			Collection instances) throws SQLException {
		// The instances collected for one owner are copied into a new list, in the given order,
		// before toModifiableCollection builds the value.
		target.setField(field.getIndex(), toModifiableCollection(new ArrayList(
				instances)), false);
	}

	/**
	 * Reads the element of each row of an eager select.
	 */
	private final class ElementReader implements RowObjectFactory {
		private final SQLSession context;

		ElementReader(SQLSession context) {
			this.context = context;
		}

		public final Object createObject(ResultSet rs) throws SQLException {
			// The rs argument is not read; readElement reads through the session captured at
			// construction.
			return readElement(context);
		}
	}

	// ~ Writing ----------------------------------------------------------------

	/**
	 * Writes a link row per element of the new owner.
	 */
	public void afterInsert(SQLSession session) {
		if (!ownLinkTable)
			return;
		// getCollectionOwner supplies the state the subclass keeps for the new value, and writeAll
		// stores it on the state manager.
		writeAll(session, session.getStateManager().getField(field.getIndex()),
				getCollectionOwner());
	}

	/**
	 * Deletes the link rows of the owner; rows that are the elements' own are left alone.
	 */
	public void beforeDelete(SQLSession session) {
		// The delete matches every link row of the owner by its key and is queued with the
		// session's other pending statements.
		if (ownLinkTable || linkTable.isLinkTable())
			session.addPending(newDeleteStatement(session), null);
	}

	/**
	 * Applies the changes of the collection to the link rows.
	 */
	public void afterUpdate(SQLSession session) {
		if (!ownLinkTable)
			return;
		StateManagerImpl sm = session.getStateManager();
		Object value = sm.getField(field.getIndex());
		// the state kept with the field value, if any
		Object state = sm.setProperty(field, null);
		Object newState = getCollectionOwner();
		CollectionTracker tracker = getTracker(session, value);
		// setProperty(field, null) above took the old state off the state manager, and only
		// keepState puts it back. A full rewrite is chosen when no tracker applies, or when the
		// subclass now keeps a state although none was kept before, since the incremental path
		// needs the old state.
		if (tracker == null || (newState != null && state == null)) {
			rewriteAll(session, value, newState);
			return;
		}
		Collection removed = tracker.getRemoved();
		Collection added = tracker.getAdded();
		// When nothing changed, no statement is queued and the old state is put back.
		if (removed.isEmpty() && added.isEmpty()) {
			keepState(sm, state);
			return;
		}
		// The subclass may prefer a rewrite given the counts; for example, 2 removed and 3 added
		// with 3 current elements calls isSameSize(2, 3, 3), which is false in the base version.
		if (isSameSize(removed.size(), added.size(), toElements(value).size())) {
			rewriteAll(session, value, newState);
			return;
		}

		// The incremental statements run with the old state, while a rewrite uses the new one.
		session.setDatastoreId(state);
		// removals come last position first, so the positions of the others stay valid
		beforeRemove(session, removed, state);
		for (Iterator i = removed.iterator(); i.hasNext();) {
			CollectionTracker.TrackerItem item = (CollectionTracker.TrackerItem) i
					.next();
			// Each removed element gets its own delete, keyed by owner and element values,
			// followed by any statement prepareDeleteRow adds.
			DeleteStatement row = newDeleteStatement(session);
			setDeleteValues(session, row, item);
			session.addPending(row, null);
			addPending(session, prepareDeleteRow(session, item));
		}
		beforeInsert(session, added, state);
		// Additions are numbered from getStartIndex of the old state, which is 0 in the base
		// version.
		int pos = getStartIndex(state);
		for (Iterator i = added.iterator(); i.hasNext();) {
			CollectionTracker.TrackerItem item = (CollectionTracker.TrackerItem) i
					.next();
			// For field type 27 the whole tracker item is passed as the index value, otherwise
			// only its value; last is true only for the final addition.
			insertRow(session, field.getType() == 27 ? item : item.getValue(),
					item, pos++, !i.hasNext());
		}
		// The old state goes back only after all statements are queued.
		keepState(sm, state);
	}

	private final void rewriteAll(SQLSession session, Object value, Object state) {
		// The delete of all the owner's rows is queued ahead of the inserts.
		session.addPending(newDeleteStatement(session), null);
		writeAll(session, value, state);
	}

	/**
	 * Writes a link row per element; state is the new state of the collection, if the subclass
	 * keeps one.
	 */
	private final void writeAll(SQLSession session, Object value, Object state) {
		// A null value writes no rows, but the state is still kept.
		if (value != null) {
			Collection elements = toElements(value);
			// Elements are numbered from getStartIndex in iteration order; for a map, the elements
			// are its entries.
			session.setDatastoreId(state);
			beforeInsert(session, elements, state);
			int pos = getStartIndex(state);
			for (Iterator i = elements.iterator(); i.hasNext();) {
				Object element = i.next();
				// Here the element serves as both the column value and the index value, unlike
				// afterUpdate, which passes tracker items.
				insertRow(session, element, element, pos++, !i.hasNext());
			}
		}
		keepState(session.getStateManager(), state);
	}

	/**
	 * Adds the insert of the link row of an element; value is what setIndexValue gets.
	 */
	private final void insertRow(SQLSession session, Object element, Object value,
			int pos, boolean last) {
		// The element columns are set before setIndexValue, and the row is queued before any extra
		// statement the subclass returns.
		InsertSqlBuilder row = newInsertStatement(session);
		setElementValue(session, row, element);
		BaseSqlBuilder extra = setIndexValue(session, row, value, pos, last);
		session.addPending(row, null);
		addPending(session, extra);
	}

	private final void keepState(StateManagerImpl sm, Object state) {
		// A null state never overwrites what the state manager holds.
		if (state != null)
			sm.setProperty(field, state);
	}

	private static final void addPending(SQLSession session,
			BaseSqlBuilder builder) {
		if (builder != null)
			session.addPending(builder, null);
	}

	/**
	 * The change tracker of a collection that is still the wrapped value of this field of the
	 * owner; null otherwise, so that all rows are written again.
	 */
	private final CollectionTracker getTracker(SQLSession session, Object value) {
		// Only a wrapper tracks changes; any plain value assigned to the field gives null and
		// leads to a full rewrite.
		if (!(value instanceof Wrapper))
			return null;
		Wrapper wrapper = (Wrapper) value;
		Object owner = wrapper.getPersistanceCapableOwner();
		// The wrapper counts only while it still belongs to this field of the same owner instance;
		// changes tracked for another object or field would not describe this owner's rows.
		if (owner == null
				|| !field.getName().equals(wrapper.getPersistanceCapableField())
				|| session.getPersistenceManager().getStateMan(owner) != session
						.getStateManager())
			return null;
		return wrapper.getCollectionTracker();
	}

	private static final Collection toElements(Object value) {
		// Maps yield their entries and object arrays a fixed-size list view; any other value must
		// already be a Collection.
		if (value instanceof Map)
			return ((Map) value).entrySet();
		if (value instanceof Object[])
			return Arrays.asList((Object[]) value);
		return (Collection) value;
	}

	/**
	 * The values of the element columns: the key parts of a persistent element, or the value.
	 */
	private final Object[] getElementValues(SQLSession session, Object element) {
		// The result has one entry per refColumns column: the value itself, all nulls for a null
		// persistent element, or the object id split into key parts by the session.
		if (!hasElementClassMeta())
			return new Object[] { element };
		if (element == null)
			return new Object[refColumns.length];
		return session.dissolveObjectId(element);
	}

	private final InsertSqlBuilder newInsertStatement(SQLSession session) {
		InsertSqlBuilder row = session.newFieldSet();
		row.setFieldMetaData(field);
		Object[] id = session.getObjectId();
		// A key the data base generates is read only when the owner's insert runs.
		if (id == null)
			throw new JDOUserException("The elements of field " + field.getFullName()
					+ " can not be stored before the data base has generated the key of the owner");
		// The owner key parts fill keyColumns in order, so id needs at least as many entries as
		// keyColumns.
		for (int i = 0; i < keyColumns.length; i++)
			row.addColumn(keyColumns[i], id[i]);
		return row;
	}

	private final DeleteStatement newDeleteStatement(SQLSession session) {
		DeleteStatement row = session.newCollectionSet();
		row.setFieldMetaData(field);
		// This matches all link rows of the owner; setDeleteValues narrows it to one element.
		row.addColumnValues(keyColumns, session.getObjectId());
		return row;
	}

	/**
	 * An update of the owner's link rows; the caller adds the values and the row condition.
	 */
	final UpdateEntry newUpdateStatement(SQLSession session) {
		UpdateEntry row = session.newLoadSet();
		row.setFieldMetaData(field);
		row.addColumnValues(keyColumns, session.getObjectId());
		return row;
	}

	/**
	 * Sets the element columns of a new link row.
	 */
	void setElementValue(SQLSession session, InsertSqlBuilder builder,
			Object element) {
		Object[] values = getElementValues(session, element);
		for (int i = 0; i < refColumns.length; i++)
			builder.addColumn(refColumns[i], values[i]);
	}

	/**
	 * Adds the condition on the element columns to the delete of a removed element.
	 */
	void setDeleteValues(SQLSession session, BaseSqlBuilder builder,
			CollectionTracker.TrackerItem item) {
		Object[] values = getElementValues(session, item.getValue());
		for (int i = 0; i < refColumns.length; i++) {
			// SQL equality never matches a null part, so such a part is tested with IS NULL
			// instead.
			if (values[i] != null) {
				builder.addColumnValue(refColumns[i], values[i]);
			} else {
				// IS NULL binds no parameter
				builder.addIsNull(refColumns[i]);
				builder.joinIfNested();
			}
		}
	}

	/**
	 * Sets the index of a new link row at position pos; last tells if it is the last row
	 * written.
	 * 
	 * @return a further statement to run, or null
	 */
	BaseSqlBuilder setIndexValue(SQLSession session, InsertSqlBuilder builder,
			Object value, int pos, boolean last) {
		return null;
	}

	/**
	 * Called for each removed element after its delete was prepared.
	 * 
	 * @return a further statement to run, or null
	 */
	BaseSqlBuilder prepareDeleteRow(SQLSession session,
			CollectionTracker.TrackerItem item) {
		return null;
	}

	/** Called before the removals are written. */
	protected void beforeRemove(SQLSession session, Collection removed,
			Object state) {
	}

	/** Called before the additions are written. */
	protected void beforeInsert(SQLSession session, Collection added,
			Object state) {
	}

	/**
	 * The state a subclass keeps with a new field value, or null if it keeps none.
	 */
	protected Object getCollectionOwner() {
		// Null keeps afterUpdate on its incremental path and leaves the state manager untouched.
		return null;
	}

	/** The position the first added element gets. */
	protected int getStartIndex(Object state) {
		// With a start of 0, the rows writeAll writes get positions 0, 1, 2 and so on.
		return 0;
	}

	/**
	 * Tells if the changes are better written by writing all rows again.
	 */
	protected boolean isSameSize(int removed, int added, int size) {
		// Since this never asks for a rewrite, afterUpdate takes the incremental path whenever a
		// usable tracker reports changes.
		return false;
	}
}
