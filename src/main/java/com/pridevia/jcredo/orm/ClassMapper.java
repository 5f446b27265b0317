package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.FetchManager;
import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.IDKey;
import com.pridevia.jcredo.core.JcredoExtension;
import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.core.PersistenceManagerFactoryImpl;
import com.pridevia.jcredo.core.PersistenceManagerImpl;
import com.pridevia.jcredo.core.StateManagerImpl;
import com.pridevia.jcredo.datastore.JDBCStoreImpl;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.dbschema.ResultSetGetter;
import com.pridevia.jcredo.excp.OptimisticTransactionViolationException;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.sql.BaseSqlBuilder;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.CountSelect;
import com.pridevia.jcredo.sql.EntryHandler;
import com.pridevia.jcredo.sql.FixedSqlBuilder;
import com.pridevia.jcredo.sql.JoinSqlBuilder;
import com.pridevia.jcredo.sql.QueryRequest;
import com.pridevia.jcredo.sql.ResultSetFactory;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.Schema;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.jcredo.sql.UpdateEntry;
import com.pridevia.jcredo.util.ObjectCopy;
import com.pridevia.jcredo.util.ObjectProvider;
import com.pridevia.jdbc.RowObjectFactory;
import com.pridevia.util.CompositeCollection;
import com.pridevia.util.IdentityHashSet;
import com.pridevia.util.IntegerProvider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.jdo.Extent;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;

/**
 * Maps one persistence-capable class to its tables and columns and runs its inserts, updates,
 * deletes and loads. Subclasses share the super mapper's primary table, key, version and class id
 * columns. Vertical mapping adds a table per class, joined on key columns.
 */
public class ClassMapper {

	/* ===========================================================================
	 *                                 CONSTANTS 
	 * =========================================================================*/

	private static final int FLAT_MAPPING = 0;
	private static final int VERTICAL_MAPPING = 1;

	/**
	 * Result of {@link #update(OriginData, SQLSession, Collection, boolean[])}:
	 * no row was found.
	 */
	public static final int RESULT_NOT_FOUND = -1;

	/**
	 * Result of {@link #update(OriginData, SQLSession, Collection, boolean[])}:
	 * the row belongs to a class outside of this mapping's hierarchy.
	 */
	public static final int RESULT_WRONG_CLASS = -2;

	/**
	 * Result of {@link #update(OriginData, SQLSession, Collection, boolean[])}:
	 * the fields were loaded.
	 */
	public static final int RESULT_OK = 0;

	/**
	 * Result of {@link #update(OriginData, SQLSession, Collection, boolean[])}:
	 * there was no field to load.
	 */
	public static final int RESULT_NOTHING_TO_DO = 1;
	
	/* ===========================================================================
	 *                                 PROPERTIES 
	 * =========================================================================*/

	/**
	 * The persistence capable representation.
	 */
	private final ClassMetaData metaData;
	
	/**
	 * The dictionary for this mapping.
	 */
	private final DBDictionary dictionary;

	/**
	 * The owner persistence manager factory.
	 */
	private final PersistenceManagerFactoryImpl factory;
	
	/**
	 * The schem object for accessing the relation tables.
	 */
	private final Schema schema;

	/**
	 * Stage to what the mapping is currently initialized.
	 * <code>0</code> means no mapping done, <code>1</code> means tables are
	 * mapped but no fields, <code>3</code> means full initialized.
	 */
	private int initStage;

	/**
	 * One of {@link #FLAT_MAPPING} or {@link #VERTICAL_MAPPING}
	 */
	private int mappingType;

	/**
	 * The table which is the primary one for this mapping, in the case of
	 * vertical mapping this means it is a join table.
	 */
	private Table primaryTable;

	/**
	 * The tables this class maps the persistent capable fields to. In the case
	 * of flat mapping only a single array element will exists. In the case of
	 * vertical mapping there will at least two element in the array.
	 */
	private Table[] tables;

	/**
	 * The pk columns used as primary id of this entity.
	 */
	private Column[] primaryKeyColumns;

	/**
	 * The version column to use to check against optimistic transactions.
	 */
	private Column versionColumn;

	/**
	 * The class id discriminator column used with inheritance. It stores as
	 * which type the data of a row of the primary table should be interpreted.
	 */
	private Column classIdColumn;

	/**
	 * The special object to handle how the primary key is generated by the data
	 * store.
	 */
	private AutoKeyMapping keyGenerator;

	/**
	 * Maps each table of {@link #getTables()} to the primary key columns of
	 * the mapper belonging to that table. Normally this has not effect in
	 * regular flat mapping but as soon as vertial mapping is used the pk
	 * columns might be at any position in the foreign tables. 
	 */
	private Map primaryKeyColumnsByTable;
	
	/**
	 * The initialized mapping of the parent class. <code>NULL</code> if there
	 * are no parents. Cant be a multi inheritance since the Persistenceable
	 * stuff is already inherited by the defining class.
	 */
	private ClassMapper superMapper;

	/**
	 * Helper used to store super classes mapping types during configuration.
	 * This map will never be used at runtime.
	 */
	private static final Map MAPPING_TYPES = createMappingTypes();

	/**
	 * The number of resolved classes of the factory at the time the field
	 * caches were last built.
	 */
	private volatile int resolvedClassCount;

	/**
	 * The meta data of all known subclasses by their class.
	 */
	private LinkedHashMap subclassMetaData;

	/**
	 * All persistent fields of this class and of all known subclasses.
	 */
	private volatile List allFields;

	/**
	 * Cached default fetch fields of this class and its subclasses.
	 */
	private volatile List defaultFetchFields;

	/**
	 * Cached default fetch fields of this class only.
	 */
	private Collection ownDefaultFetchFields;

	/**
	 * Session key of the fields to be fetched eagerly.
	 */
	static final Object EAGER_FETCH_KEY = SQLSession.nextKey();

	/**
	 * Session key of the deferred field mappings.
	 */
	private static final Object DEFERRED_FETCH_KEY = SQLSession.nextKey();

	/*
	 * ===========================================================================
	 *                          PUBLIC AND PACKAGE METHODS 
	 * =========================================================================
	 */

	/**
	 * For every new persistence metadata created a new mapping is also
	 * instantiated. The mapping should not be initialized at creation time to
	 * avoid unnecessary code being executed. in case the related class has been
	 * never instanced access to potential not defined fields or tables will be
	 * not required.
	 * 
	 * @param metaData
	 *            The meta data object describing the class mapped by this
	 *            mapping.
	 * @param factory
	 *            The factory creating the metadata of super classes.
	 * @param schema
	 *            The schem of this mapping it will be initialized based on
	 *            inheritance.
	 */
	public ClassMapper(ClassMetaData metaData,
			PersistenceManagerFactoryImpl factory, Schema schema) {
		// All three arguments are required, and the dictionary is taken from the schema.
		if (metaData == null) {
			throw new NullPointerException(
					"Parameter ClassMetaData can't be null");
		}
		if (factory == null) {
			throw new NullPointerException(
					"Parameter PersistenceManagerFactory can't be null");
		}
		if (schema == null) {
			throw new NullPointerException("Parameter schema can't be null");
		}

		this.metaData = metaData;
		this.schema = schema;
		this.dictionary = schema.getDictionary();
		this.factory = factory;
	}

	final PersistenceManagerFactoryImpl getPersistenceManagerFactory() {
		return this.factory;
	}

	/**
	 * Ensure that this mapping got initialized. This will not create database
	 * tables. Initialization mean linking the configuration information to the
	 * database meta data. The initialization is done in two steps, the table
	 * stuff and afterwards the fields.
	 */
	public final void ensureInitialized() {
		// Any stage below 3 reruns initializeAll, and initializeTables returns at once if the
		// tables are done.
		if (this.initStage < 3) {
			this.initializeAll();
		}
	}

	/**
	 * Initiates only the table structur of this class mapping. This does NOT
	 * map any persistent field!
	 */
	public final void initializeTables() {
		// Stage 1 is set only after every step has succeeded, so a failed attempt is retried in
		// full on the next call.
		if (this.initStage > 0) {
			return;
		}

		// ensure that the table structure is initialized
		this.resolveTable();

		// map all columns do be like the database
		final int type = this.metaData.getIdentityType();
		// The key columns must be mapped before mapKeyColumnsPerTable copies them into tables that
		// lack keys. Version and class id checks come after resolveTable, so inherited columns are
		// found and not added again.
		switch (type) {
		case 0: // datastore identity
			this.mapPrimaryKey();
			this.mapVersionColumn();
			this.mapClassIdColumn();
			this.mapKeyColumnsPerTable();
			break;
		case 1: // application identity
			this.mapApplicationIdentity();
			this.mapVersionColumn();
			this.mapClassIdColumn();
			this.mapKeyColumnsPerTable();
			break;
		case 2: // nondurable identity
			// Nondurable identity has no key columns, and primaryKeyColumnsByTable stays unset.
			// getKeyColumnsFor returns early for this case.
			this.primaryKeyColumns = Column.NO_COLUMNS;
			break;
		default:
			throw new JDOFatalUserException("Non valid id type",
					IntegerProvider.get(type));
		}

		// the first stage is successfully completed
		this.initStage = 1;
	}

	private final void initializeAll() {
		// all tables must be initialized before configuring any field
		this.initializeTables();
		// Fields may reference table columns, so tables are completed first. Stage 3 is set only
		// after all field mappers were resolved.
		this.mapPersistentFields();
		this.initStage = 3;
	}

	/**
	 * Resolves the field mapper of every persistent field, optionally in the
	 * declared column order.
	 */
	private final void mapPersistentFields() {
		FieldMetaData[] fields = this.metaData.getPersistentFields();
		// Sorting by declared column order applies only with more than one field and the extension
		// enabled. The dictionary supplies the default.
		if (fields.length > 1 && //
				this.metaData.getBooleanExtension("obey-jdo-columns-order",
						this.dictionary.getObeyJDOColumnOrder())) {
			// The array is cloned so the meta data's own array keeps its order.
			fields = (FieldMetaData[]) fields.clone();
			Arrays.sort(fields, FieldMetaData.DECLARED_AWARE_COMPARATOR);
		}
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isPersistent()) {
				// The mapper is resolved only for its side effect on the registry. The result is
				// discarded.
				this.getFieldMapper(fields[i]);
			}
		}
	}

	/**
	 * Receives the last table of this mapping, in the case of flat mapping this
	 * is the primary table in the case of inheritence this probably is the
	 * joined table of the first parent having an auxiliary table.
	 * 
	 * @return <code>Not NULL</code> a table object, guarantied to be one of
	 *         {@link #tables}.
	 */
	private final Table getLastTable() {
		return this.tables[this.tables.length - 1];
	}

	/**
	 * Simple accessor to the data store column type to be used for the primary
	 * key. If the primary key columns are not mapped yet the dictionary column
	 * type for number is returned.
	 * 
	 * @return The JDBC type of the column.
	 */
	public final byte getPrimaryKeyColumnType() {
		// Before the keys are mapped, this falls back to the dictionary's datastore type without
		// auto increment.
		if (this.primaryKeyColumns != null) {
			return (byte) this.primaryKeyColumns[0].getType();
		}
		return this.getDatastoreColumnType(false);
	}

	/**
	 * Receives the column type of the dictionary used for datastore keys.
	 * 
	 * @param autoIncrement
	 *            Wheter the column has to support auto increment.
	 * @return TYPES number constant.
	 */
	private final byte getDatastoreColumnType(boolean autoIncrement) {
		final byte type = this.dictionary.getDSColumnType(autoIncrement);
		IDKey.OBJECT_INSTANCE.toNumber(type);
		return type;
	}

	/**
	 * This will initialize the primary key of this mapping. Without a super
	 * mapping the primary key column is added to the primary table. Otherwise
	 * the key of the super mapping is taken over, and an alternate primary key
	 * column may be specified by a class level extension.
	 * <p>
	 * In the case of an vertical mapping into an auxiliary table this would
	 * mean adding another primary key column with possibly the same or a
	 * a completly different name then the one from the primary table.
	 */
	private final void mapPrimaryKey() {
		// resolve primary key
		if (this.superMapper == null) {
			// when no super class simple add our primary key
			final String name = AbstractFieldMapping.resolveName(
					this.metaData, this.dictionary, "pk-column-name", "JDOID");

			this.primaryTable.getColumn(name);
			
			// Only the class that the meta data names as the owner of auto generated keys gets an
			// auto increment column and a key handler.
			final boolean autoIncrement = this.metaData.getAutoGeneratePK() == this.metaData;
			final Column pkColumn = this.primaryTable.addColumn(name,
					this.getDatastoreColumnType(autoIncrement));
			pkColumn.setPrimaryKey(true);
			pkColumn.setIdentityCol(true);
			if (autoIncrement) {
				pkColumn.setAutoIncrement();
				this.setAutoIncrementKeyHandler();
			}

			this.primaryKeyColumns = new Column[] { pkColumn };
		} else {
			final String newPrimary = this.metaData.getStringExtension(
					"pk-column-name", null);
			// A subclass shares the super mapper's key column array and key generator, and does
			// not copy them.
			this.primaryKeyColumns = this.superMapper.primaryKeyColumns;
			this.keyGenerator = this.superMapper.keyGenerator;

			// A subclass-specific key column name needs a table of its own. The extra key column
			// goes into that last table and is not added to primaryKeyColumns.
			// mapKeyColumnsPerTable then finds it as that table's key and does not copy the
			// inherited ones.
			if (newPrimary != null) {
				if (!this.hasOwnTable()) {
					throw new JDOFatalUserException(
							"Primary key column name might be specified only if the class defines its own table.",
							this.metaData.getName());
				}
				final Column newPK = this.getLastTable().addColumn(newPrimary,
						this.getPrimaryKeyColumnType());
				newPK.setPrimaryKey(true);
				newPK.setIdentityCol(true);
			}
		}
	}
	
	/**
	 * This defines how a potential auto increased pk is fetched after an insert
	 * have been done.
	 */
	private final void setAutoIncrementKeyHandler() {
		this.keyGenerator = new AutoKeyMapping() {

			private final ClassMapper owner = ClassMapper.this;
			
			public final void setAutoGeneratedKey(SQLSession session)
					throws SQLException {
				final Number key = this.owner.fetchAutoIncrementKey(peekPrimaryKeyColumns(this.owner)[0],
						session);
				// The generated value is stored as a long, together with the class of the meta
				// data currently bound to the session.
				final IDKey oid = new IDKey(key.longValue(), session
						.getClassMetaData().getClazz());
				session.getStateManager().setDatastoreObjectId(oid);
			}
		};
	}

	/**
	 * Initialize an application identity uses the primary keys. This have to be
	 * done very carefull since the primary key stuff this includes needs to be
	 * initialized before, even for the detail field mappers.
	 */
	private final void mapApplicationIdentity() {
		// ensure that the persistence properties had been set
		this.metaData.getPersistentFields();

		final int fieldCount = this.metaData.getPKCount();
		if (fieldCount == 0) {
			throw new JDOFatalUserException(
					"No primary key(s) found for application identity class "
							+ this.metaData.getName());
		}
		// Super key columns come first in the array. If the super mapper already covers all
		// getPKCount keys, its array is shared unchanged.
		int pkIndex = this.superMapper != null ? this.superMapper.primaryKeyColumns.length
				: 0;
		if (pkIndex == fieldCount) {
			this.primaryKeyColumns = this.superMapper.primaryKeyColumns;
			return;
		}

		// For example, one super key column and a count of 3 give an array of 3, with index 0
		// copied and indexes 1 and 2 filled below. getPKFields must therefore hold no more than
		// fieldCount minus the super columns.
		this.primaryKeyColumns = new Column[fieldCount];
		// copy the super classes primary key columns
		if (this.superMapper != null) {
			pkIndex = this.superMapper.primaryKeyColumns.length;
			System.arraycopy(this.superMapper.primaryKeyColumns, 0,
					this.primaryKeyColumns, 0, pkIndex);
		} else {
			if (fieldCount == 0) {
				throw new JDOFatalUserException("Class "
						+ this.metaData.getClazz().getName()
						+ " has no declared primary keys");
			}
		}

		final FieldMetaData[] pkFields = this.metaData.getPKFields();
		// These field mappers are resolved before the other fields because the key columns must
		// exist first.
		for (int c = 0; c < pkFields.length; c++) {
			final FieldMapping fm = this.getFieldMapper(pkFields[c]);
			final Column pk = ((AbstractFieldMapping)fm).createPrimaryKeyColumn(
					this.primaryTable, null, true);
			pk.setIdentityCol(true);
			this.primaryKeyColumns[pkIndex++] = pk;
		}
	}
	
	
	/**
	 * According to the configuration this will add a new column into the table
	 * representing the lock column. This column stores the last version
	 * consistent (persisted)!
	 */
	private final void mapVersionColumn() {
		// A subclass has already taken the super mapper's version column, so the column is added
		// only once per hierarchy.
		if (this.versionColumn != null) {
			return; // already mapped
		}

		final String columnName = AbstractFieldMapping.resolveName(
				this.metaData, this.dictionary, "lock-column-name", "JDOLOCK");
		if (JcredoExtension.isNone(columnName)) {
			return; // no lock column requested
		}

		// depending on the type of validation we need a number or a date
		int type = 4;
		// The version type selects between the two column types named above.
		if (this.metaData.getVesionType() == 1) {
			type = 19;
		}
		// The column is on the primary table and not nullable, since the update condition compares
		// against it.
		this.versionColumn = this.primaryTable.addColumn(columnName, type);
		this.versionColumn.setAllowNull(false);
	}

	/**
	 * This will be called to ensure that all pk columns of all tables are
	 * already added to the tables. Tables without primary key columns get a
	 * copy of the primary key columns of this mapping.
	 */
	private final void mapKeyColumnsPerTable() {
		// ensure that all table have there primary columns
		this.primaryKeyColumnsByTable = new HashMap(this.tables.length);
		for (int i = 0; i < this.tables.length; i++) {
			final Table table = this.tables[i];
			Column[] keys = table.getPrimaryKeyColumns();
			// Tables that already declare key columns keep them, for example a subclass table with
			// its own key column name. The others get copies of this mapping's keys.
			if (keys.length == 0) {
				keys = table.addColumns(this.primaryKeyColumns, true);
			}
			this.primaryKeyColumnsByTable.put(table, keys);
		}
	}

	/**
	 * The class id column is some kind of discriminator for the class type in
	 * case of inheritance. Since all supers have the same class id column there
	 * will be only one added. In order not to add it is necessary to have the
	 * ClassID column added by an extension to <code>NONE</code>.
	 */
	private final void mapClassIdColumn() {
		// Also non-null when inherited from the super mapper in mapInheritedTables.
		if (this.classIdColumn != null) {
			return; // or super mapping already done
		}

		final String columnName = AbstractFieldMapping.resolveName(
				this.metaData, this.dictionary, "classid-column-name",
				"CLASSID");
		if (JcredoExtension.isNone(columnName)) {
			return; // no class id column requested
		}

		// Known discriminator types are turned into a column type. Two of them drop the configured
		// length, and any other value is used as the column type unchanged.
		int setting = this.metaData.getClassDiscriminatorType();
		int length = this.metaData.getIntExtension("classid-column-length", 0);
		// turn the discriminator type into the column type
		switch (setting) {
		case 65536:
			setting = 5;
			length = 0;
			break;
		case 65537:
			setting = 18;
			break;
		case 65539:
			setting = 4;
			length = 0;
			break;
		default:
			break;
		}
		this.classIdColumn = this.primaryTable.addColumn(columnName, setting);
		this.classIdColumn.setAllowNull(false);
		// A length of 0, whether from the extension default or reset above, leaves the column
		// length unset.
		if (length > 0) {
			this.classIdColumn.setLength(length);
		}
	}

	/**
	 * Resolve the configured field mapper of a persistence field.
	 * 
	 * @param metaField
	 *            The field to mapped to a relational structure.
	 * @return The mapping object describing the DB structure and relation of
	 *         that field.
	 */
	private final FieldMapping getFieldMapper(FieldMetaData metaField) {
		return FieldMapperRegistry.INSTANCE.resolveMap(metaField, this.dictionary);
	}

	/**
	 * Depending on if and how the super class is mapped, the table(s)
	 * {@link #primaryTable}, {@link #tables} will be initated.
	 */
	private final void resolveTable() {
		if (this.primaryTable != null) {
			return; // already initialized
		}

		if (this.metaData.getSuperClazz() != null) {
			this.mapInheritedTables();
		} else {
			this.setMappingType(this.factory.getConfiguration().getDBSchema()
					.getDefaultMappingType());
			this.primaryTable = this.getDefaultTable();
			this.tables = new Table[] { this.primaryTable };
		}
	}

	/**
	 * Receives the table of the given name from the schema.
	 * 
	 * @param tableName
	 *            The name of the table.
	 * @return The new table or an existing table.
	 */
	protected final Table getTable(String tableName) {
		return this.schema.addTable(tableName);
	}

	/**
	 * Receives the default table used for the mapping if no name explicit
	 * given.
	 * 
	 * @return The table, not <code>null</code>
	 */
	private final Table getDefaultTable() {
		final String name = AbstractFieldMapping.resolveTableName(
				this.metaData, this.dictionary, "table-name");
		return this.getTable(name);
	}

	/**
	 * Initializes the map object defining the mapping types by name and
	 * relating them to their real integer code constant.
	 * 
	 * @return Map with String key for the mapping type name and Integer value
	 *         for the mapping type code.
	 */
	private static final Map createMappingTypes() {
		// These are the accepted values of the mapping-type extension and their codes.
		final Map map = new HashMap();
		map.put("flat", IntegerProvider.get(FLAT_MAPPING));
		map.put("vertical", IntegerProvider.get(VERTICAL_MAPPING));
		return map;
	}

	/**
	 * Resolve the meta data of related classes.
	 * 
	 * @param clazz
	 *            The class which metadata is needed.
	 * @return The persistence capable meta data.
	 */
	protected final ClassMetaData getClassMetaData(Class clazz) {
		return this.factory.getMetaData(clazz, null);
	}

	/**
	 * Sets the mapping type either based on the specification on class level or
	 * based on the given parent type.
	 * 
	 * @param defaultType
	 *            The previous primary type.
	 */
	private final void setMappingType(int defaultType) {
		// An unset extension falls back to the given type, either the schema default or the super
		// mapper's type.
		this.mappingType = ((Integer) this.metaData.getObjectExtension(
				"mapping-type", MAPPING_TYPES, IntegerProvider.get(defaultType)))
				.intValue();
	}

	/**
	 * This will map the auxiliary related tables.
	 */
	private final void mapInheritedTables() {
		// First resolve the super mapping and fetch all tables of it
		final Class superClazz = this.metaData.getSuperClazz();
		final ClassMetaData superMeta = this.getClassMetaData(superClazz);
		if (superMeta == null) {
			throw new JDOFatalInternalException(
					"Could not get class metadata for persistence-capable super class '"
							+ superClazz.getName() + "' of class '"
							+ this.metaData.getName() + "'");
		}
		this.superMapper = superMeta.getMapper();
		// The super chain is initialized first, because its tables and columns are copied below.
		this.superMapper.initializeTables();

		// set the mapping type based on the settings of the super class
		this.setMappingType(this.superMapper.mappingType);

		// copy all inherited tables to mine
		this.primaryTable = this.superMapper.primaryTable;
		// Version and class id columns are shared across the hierarchy. Taking them here makes
		// mapVersionColumn and mapClassIdColumn skip adding new ones.
		this.versionColumn = this.superMapper.versionColumn;
		this.classIdColumn = this.superMapper.classIdColumn;
		// Without a table of its own the subclass shares the super mapper's array instance.
		// hasOwnTable relies on the lengths differing.
		this.tables = this.superMapper.tables;

		// find out which table this mapping will use
		Table ourTable = null;
		final String name = this.metaData.getStringExtension("table-name", null);
		// A table-name equal to the primary table's name gives no own table. Vertical mapping
		// without a different explicit name uses the default table.
		if (name != null && !name.equals(this.primaryTable.getName())) {
			ourTable = this.getTable(name);
		} else if (this.mappingType == VERTICAL_MAPPING) {
			ourTable = this.getDefaultTable();
		}

		// add one more table to the tables
		if (ourTable != null) {
			// A new array is built so the super mapper's array stays unchanged. The class's own
			// table becomes the last element.
			this.tables = new Table[this.tables.length + 1];
			System.arraycopy(this.superMapper.tables, 0, this.tables, 0,
					this.superMapper.tables.length);
			this.tables[this.tables.length - 1] = ourTable;
		}
	}

	/**
	 * Tells whether this mapping added a table of its own to the tables of
	 * the super mapping.
	 * 
	 * @return <code>True</code> if there is no super class mapping or this
	 *         mapping has more tables than the super mapping.
	 */
	public final boolean hasOwnTable() {
		// This compares array lengths, because a subclass without an own table holds the very same
		// array as its super mapper.
		return this.superMapper == null
				|| this.superMapper.tables.length < this.tables.length;
	}

	/**
	 * Fetch the identity from the current result set.
	 * 
	 * @param fromColumn
	 *            The offset in the result set. Starting with 1 (jdbc like)
	 * @return The newly instanced object id of this object, the internal
	 *         representaion according to the store handler. For example in the
	 *         case of the JDBC store this will be an {@link IDKey} instance.
	 */
	public final Object readIdentity(SQLSession session, int fromColumn)
			throws SQLException {
		return this.readObjectId(session, fromColumn, false);
	}

	/**
	 * Read the object identity of the loaded value set depending form the id
	 * type of this mapping. For datastore identity the id is a simple number.
	 * For the aplication identity all pk columns have to be fetched and turned
	 * into an object id.
	 * 
	 * @param session
	 *            The runtime session helping to get the performance right.
	 * @param fromColumn
	 *            The offset of the first column to start reading of from the
	 *            result set.
	 * @param allowNull
	 *            Wheter a <code>NULL</code> key value is valid. This is for
	 *            example used while mapping relations, if the other side of the
	 *            relation is <code>null</code> then we have to deal with it.
	 * @return The object identity read or <code>NULL</code> if a key column
	 *         has a <code>NULL</code> value and nulls are allowed.
	 * @throws SQLException
	 *             Whatever kind of database access problem.
	 */
	public final Object readObjectId(SQLSession session, int fromColumn,
			boolean allowNull) throws SQLException {
		final ResultSetGetter getter = session.getResultSetGetter();

		// Datastore identity is a single column read as a long.
		if (this.metaData.getIdentityType() == 0) {
			long key;
			if (allowNull) {
				// read as object to detect a NULL value
				Number kval = (Number) getter.getObject(5,
						fromColumn);
				if (kval == null) {
					return null;
				}
				key = kval.longValue();
			} else {
				// simple normal case
				key = getter.getLong(fromColumn);
			}

			// turn it into a IDKey internal object
			return new IDKey(key, this.metaData.getClazz());
		}

		// grab all pars
		final Object[] appParts = new Object[this.primaryKeyColumns.length];
		// Application identity columns are consecutive. Key i is read at fromColumn + i, and any
		// NULL part means there is no identity when nulls are allowed.
		for (int i = 0; i < this.primaryKeyColumns.length; i++) {
			appParts[i] = getter.getObject(this.primaryKeyColumns[i].getType(),
					fromColumn + i);
			if (allowNull && appParts[i] == null) {
				// a single <code>null</code> means no identity
				return null;
			}
		}

		// and turn it into an instance
		return ObjectCopy.createObjectId(session.getPersistenceManager(),
				this.metaData, appParts);
	}

	/**
	 * Returns the columns of this mapping defining the database identity in
	 * order as defined in the persistence definition.
	 * 
	 * @return Array of primary key columns. If empty it means no identity, in
	 *         the case of JDO nondurable identity. Datastore identity has one
	 *         single column.
	 */
	public final Column[] getPrimaryKeyColumns() {
		return this.primaryKeyColumns;
	}

	/**
	 * Receives the tables used by this class representation in the order of the
	 * vertical mapping.
	 * 
	 * @return The array of tables used. <code>Not NULL</code> usage just
	 *         reading! The last table will be the class own table.
	 */
	public final Table[] getTables() {
		return this.tables;
	}

	/**
	 * This returns the column holding the class id of this mapping.
	 * 
	 * @return <code>Null</code> Is case there was no class id column mapped,
	 *         otherwise class id column of this class.
	 */
	public final Column getClassIdColumn() {
		return this.classIdColumn;
	}

	/**
	 * Simple accessor to the columns belonging to the passed table. The method
	 * is doing nothing more as a map lookup.
	 * 
	 * @param table
	 *            The table which primary keys needed to access the data of that
	 *            table.
	 * @return The key columns of the table, an empty array if this mapping has
	 *         no primary key columns. Just do reading.
	 */
	public final Column[] getKeyColumnsFor(Table table) {
		// With no key columns the empty array is returned before the map lookup, since the map is
		// never built for nondurable identity. The arrays returned are shared.
		if (this.primaryKeyColumns.length == 0) {
			// no pk means no foreign key
			return this.primaryKeyColumns;
		}
		return (Column[]) this.primaryKeyColumnsByTable.get(table);
	}

	/**
	 * Receive the table object this field will saved to.
	 * 
	 * @param metaField
	 *            The field which table object needed.
	 * @return The last table if no table is specified on the field level.
	 *         Otherwise the table of this class mapper with that name, or the
	 *         primary table if there is no such table.
	 */
	final Table getTableFor(FieldMetaData metaField) {
		final String name = metaField.getStringExtension("table-name", null);
		if (name == null) {
			// Fields without a table name go to the last table, which is the class's own table or
			// the nearest inherited one.
			return this.tables[this.tables.length - 1];
		}

		Table table = null;
		// Names match case-insensitively. An unknown name falls back to the primary table without
		// an error.
		for (int i = 0; table == null && i < this.tables.length; i++) {
			if (this.tables[i].getName().equalsIgnoreCase(name)) {
				table = this.tables[i];
			}
		}
		if (table == null) {
			return this.primaryTable;
		}
		return table;
	}

	/**
	 * Inits the secure update of the passed criteria entry, anly do that if
	 * there is a version column.
	 * 
	 * @param session
	 *            The special runtime information. Session specific not field
	 *            dependent.
	 * @param criteria
	 *            The where part of the update but without the values.
	 * @return <code>Null</code> If there is no vesion column. Otherwise the
	 *         handler throwing the optimistic transaction exception if no row
	 *         was affected.
	 */
	protected final EntryHandler createVersionCheck(final SQLSession session,
			final BaseSqlBuilder criteria) {
		EntryHandler update = null;
		// Without a version column there is no condition and no handler, and the caller passes
		// null to the flush.
		if (this.versionColumn != null) {
			final StateManagerImpl sm = session.getStateManager();

			// the old version is part of the condition
			criteria.addColumnValue(this.versionColumn, sm.getVersion());

			// prepare the returning object being able to throw the
			// optimistic transaction exception.
			update = new EntryHandler() {
				
				private final StateManagerImpl stateManager = sm;

				public final void handle(BaseSqlBuilder builder, int affected,
						SQLSession session) {
					// Zero affected rows means the stored version differs from the one held by the
					// state manager.
					if (affected == 0) {
						throw new OptimisticTransactionViolationException(
								this.stateManager);
					}
				}
			};
		}
		return update;
	}

	/**
	 * Stores the modified fields of the state manager bound to the session. If
	 * there is a version column the old version is checked and the next
	 * version is written.
	 * 
	 * @param modifiedFields
	 *            A flag array with dedicated fields. For each element that is
	 *            <code>false</code> the field will be ignored.
	 */
	public final void storeFields(boolean[] modifiedFields, SQLSession session) {
		final StateManagerImpl sm = session.getStateManager();

		// in order to handle optimistic transactions set the update handler
		// object.
		EntryHandler update = null;
		if (this.versionColumn != null) {
			final UpdateEntry versionEntry = session.getLoadSet(this.versionColumn.getOwner());
			// The check adds the old version to the update's where part. It must run before the
			// next version is added to the same entry.
			update = this.createVersionCheck(session, versionEntry);
			
			// now that we checked add the next version to the dml
			final Comparable newVersion = sm.getNextVersion();
			// The new version is written and also set on the state manager before the flush. The
			// handler from createVersionCheck throws when no row matched the old version.
			versionEntry.addColumn(this.versionColumn, newVersion);
			sm.setVersion(newVersion);
		}

		// call all field handler
		final FieldMetaData[] fields = this.metaData.getPersistentFields();
		final FieldMapping[] mappers = new FieldMapping[fields.length];
		for (int i = 0; i < fields.length; i++) {
			// modifiedFields is indexed parallel to getPersistentFields and must be at least that
			// long.
			if (modifiedFields[i] && fields[i].isPersistent()) {
				this.getCachedFieldMapper(mappers, fields, i).bindUpdate(session);
			}
		}

		// and process all dmls
		session.flushTables(update);

		// After-update handlers run only once all DML of the bind step has been flushed.
		for (int i = 0; i < fields.length; i++) {
			if (modifiedFields[i] && fields[i].isPersistent()) {
				this.getCachedFieldMapper(mappers, fields, i).afterUpdate(session);
			}
		}
	}

	private final FieldMapping getCachedFieldMapper(FieldMapping[] cache,
			FieldMetaData[] fields, int index) {
		// Mappers are resolved lazily per index and reused within one call.
		if (cache[index] == null) {
			cache[index] = this.getFieldMapper(fields[index]);
		}
		return cache[index];
	}

	/**
	 * Do a select interrogating the database for the last auto generated
	 * value of the primary key column.
	 * 
	 * @param pkColumn
	 *            The primary key column used to determine which auto generated
	 *            key has to be fetched.
	 * @param session
	 *            Provides some helper information at runtime.
	 * @return The generated key, never <code>null</code>.
	 * @throws SQLException
	 *             If the query fails or no auto generated key was found.
	 */
	final Number fetchAutoIncrementKey(final Column pkColumn,
			SQLSession session) throws SQLException {
		ResultSet result = session.executeQuery(new FixedSqlBuilder(
				this.dictionary, this.dictionary.getSelectAutoIncrement(pkColumn)));
		try {
			Number key = null;
			// No row, or a NULL value, is reported as an SQLException, so callers can rely on a
			// non-null key.
			if (result.next()) {
				key = (Number) session.getResultSetGetter().getObject(
						pkColumn.getType(), 1);
			}
			if (key == null) {
				throw new SQLException("No auto generated key found!");
			}
			return key;
		} finally {
			// The result set is closed through the session on every path, including the failure
			// above.
			session.closeResultSet();
		}
	}

	/**
	 * Inserts the instance of the state manager bound to the session. Sets the
	 * first version and the class id, binds all persistent fields, flushes the
	 * tables and then fetches an auto generated key if needed. Unless traversing
	 * is disabled the field handlers are called again after the flush.
	 */
	public final void insert(SQLSession session) {
		final StateManagerImpl sm = session.getStateManager();

		// prepare the version on the last table
		Comparable firstVersion;
		if (this.versionColumn != null) {
			// prepare the insert to set the first version
			firstVersion = sm.getFirstVersion();
			final UpdateEntry fieldSet = session.getFieldSet(this.versionColumn.getOwner());
			fieldSet.addColumn(this.versionColumn, firstVersion);
			sm.setVersion(firstVersion);
		} else {
			firstVersion = null;
		}

		// bind the class id for inheritance mappings
		if (this.classIdColumn != null) {
			final UpdateEntry fieldSet = session.getFieldSet(this.classIdColumn.getOwner());
			fieldSet.addColumn(this.classIdColumn, this.metaData
					.getClassIdExternalForm());
		}

		// Runs after the insert DML is flushed. It checks that a row was written, then lets an
		// auto key handler read the generated key into the inserted instance.
		final EntryHandler insertedHandler = new EntryHandler() {
			
			private final ClassMapper owner = ClassMapper.this;
			
			private final StateManagerImpl stateManager = sm;

			public final void handle(BaseSqlBuilder entry, int affected,
					SQLSession session) {
				// No affected row is reported as a user error carrying the external object id.
				if (affected == 0) {
					Object applicationKey = this.stateManager
							.getObjectIdForExternal();
					throw new JDOUserException(
							"Insert failed; Primary key: "
									+ applicationKey,
							applicationKey);
				}
				final Object owner = entry.getOwner2();
				Object mapper = owner;
				// An AutoKeyMapping owning the flushed entry takes precedence. Otherwise the key
				// generator of this mapper is used, which may be null, and then no key is fetched.
				if (!(mapper instanceof AutoKeyMapping)) {
					mapper = peekKeyGenerator(this.owner);
				}

				// fetch the auto generated key
				if (mapper instanceof AutoKeyMapping) {
					// The session is bound to the inserted instance while the key is read, because
					// the generator builds the IDKey from the session's meta data and stores it on
					// the session's state manager. The previous binding is restored in finally.
					final StateManagerImpl oldSM = session.getStateManager();
					final ClassMetaData oldMeta = session.getClassMetaData();
					session.setStateManager(this.stateManager);
					session.setClassMetaData(this.stateManager.getMetaData());
					try {
						((AutoKeyMapping) mapper).setAutoGeneratedKey(session);
					} catch (SQLException e) {
						SQLExcp.regular(e);
					} finally {
						session.setClassMetaData(oldMeta);
						session.setStateManager(oldSM);
					}
				}
			}
		};

		// now set each field
		final boolean transientRelations = sm.isTraverseDisabled();
		final FieldMetaData[] fields = this.metaData.getPersistentFields();
		final FieldMapping[] mappers = new FieldMapping[fields.length];
		// Mappers are resolved once into a local cache and reused for the call after the flush.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isPersistent()) {
				final FieldMapping handler = this.getCachedFieldMapper(mappers, fields, i);
				// With traversing disabled, collection relations are left to the referencing side
				// and every other field is flagged on the state manager before binding. The method
				// then returns right after the first flush.
				if (transientRelations) {
					if (handler instanceof ElementMapping) {
						// collection relations are handled with by the
						// referenced
						continue;
					}

					sm.setProperty(fields[i], Boolean.TRUE);
				}
				handler.bindInsert(session);
			}
		}

		// first flush to write the new row to the table(s).
		session.flushTables(insertedHandler);
		// Field handlers are called a second time only after the flush, when the row and any
		// generated key exist.
		if (transientRelations) {
			return; // stop here no traverse relations
		}

		// all relation set uses the new primary key values
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isPersistent()) {
				final FieldMapping handler = this.getCachedFieldMapper(mappers, fields, i);
				handler.afterInsert(session);
			}
		}
	}

	/**
	 * Delete the current row from the different tables. In the case of vertical
	 * mapping the rows of all tables will be deleted. Afterwards every field
	 * mapper gets the chance to handle the caused relation updates.
	 * 
	 * @param session
	 *            The actual session holding the persistence changes and the
	 *            primary keys.
	 */
	public final void deleteRow(SQLSession session) {
		final Table[] tables = this.getTables();
		// An entry is requested for every table of the mapping so that each one has a set in the
		// session before the flush. The returned sets are not used here.
		for (int i = 0; i < tables.length; i++) {
			session.getCollectionSet(tables[i]);
		}

		// on the version table execute the dml handler
		EntryHandler updateHandler;
		// Only the table owning the version column carries the version condition. Zero affected
		// rows there raises the optimistic transaction exception.
		if (this.versionColumn != null) {
			updateHandler = this.createVersionCheck(session, session.getCollectionSet(this.versionColumn.getOwner()));
		} else {
			updateHandler = null;
		}
		session.flushTables(updateHandler);

		// since we deleted the owner all over tables, we need to handle caused
		// relation updates.
		final FieldMetaData[] fields = this.metaData.getPersistentFields();
		for (int i = 0; i < fields.length; i++) {
			final FieldMapping handler = this.getFieldMapper(fields[i]);
			if (handler != null) {
				handler.beforeDelete(session);
			}
		}
		// A second flush writes the relation changes queued by the field handlers.
		session.flushTables(null);
	}

	/**
	 * Adds the join columns to the join sql builder linking the tables. Be sure
	 * the builder is mutable.
	 * 
	 * @param sqlBuilder
	 *            The builder not necessary containing a select statement
	 */
	public final void addTableJoins(JoinSqlBuilder sqlBuilder) {
		this.addJoinConditions(sqlBuilder, false);
	}

	/**
	 * Adds the join columns to the join sql builder linking the tables. This
	 * links all tables through their primary columns.
	 * 
	 * @param sqlBuilder
	 *            The builder not necessary containing a select statement
	 * @param outer
	 *            Whether outer joins are used instead of inner joins.
	 */
	private final void addJoinConditions(JoinSqlBuilder sqlBuilder,
			boolean outer) {
		// link all table to the primary table
		final Table[] tables = this.getTables();
		// Flat mapping has one table and needs no join.
		if (tables.length < 2) {
			return;
		}

		final Column[] columns = this.getPrimaryKeyColumns();

		for (int i = 0; i < tables.length; i++) {
			// Every non-primary table is linked by matching this mapper's key columns to that
			// table's own key columns.
			if (tables[i] != this.primaryTable) {
				// link the primary table to the foreign table
				final Column[] ownColumns = this.getKeyColumnsFor(tables[i]);

				if (!outer) {
					sqlBuilder.addInnerJoins(columns, ownColumns);
				} else {
					sqlBuilder.addOuterJoins(columns, ownColumns);
				}
			}
		}
	}

	/**
	 * Collect all fields to be included in the select criteria. In the case of
	 * polymorphic select we need all persistent field of the superclass and all
	 * sub classes found.
	 * 
	 * @return The List containing all fields of all related classes. Has to be
	 *         of [<code>FieldMetaData.class</code>], we don't need a set
	 *         because every mapping class will be included only once.
	 */
	private final Collection collectAllFields() {
		/*
		 * The resulting list is cached until the number of resolved classes
		 * changes. Along with it all known sub classes are tracked.
		 */
		if (this.allFields != null
				&& this.resolvedClassCount == this.factory
						.getResolvedClassesCount()) {
			// nothing changed
			return this.allFields;
		}

		// new classes or no cache inited we need to refresh our
		// subclasses and field cache
		this.factory.getGlobalLock().enter();
		// The rescan runs under the factory's global lock, left in finally, so two rescans cannot
		// append the same subclass's fields twice.
		try {

			this.factory.getResolvedClassesCount();
			// The first call seeds the list with this class's own persistent fields. Later calls
			// only append the declared fields of newly found subclasses, so each class contributes
			// once.
			if (this.subclassMetaData == null) {
				this.subclassMetaData = new LinkedHashMap();
				this.allFields = new LinkedList();
				this.allFields.addAll(Arrays.asList(this.metaData.getPersistentFields()));
			}

			FieldMetaData[] declaredFields;
			final Collection classes = this.factory.getRegisteredClasses();
			final Class mappedClass = this.metaData.getClazz();
			
			Iterator i = classes.iterator();
			while (i.hasNext()) {
				// check if this class is a subclassf this class and add all
				// its fields to our field array
				final Class clazz = (Class) i.next();
				// Skips this class itself, classes outside the hierarchy and subclasses already
				// tracked. subclassMetaData keeps discovery order, which is also the order of the
				// class id IN list.
				if (mappedClass == clazz || !mappedClass.isAssignableFrom(clazz)
						|| this.subclassMetaData.containsKey(clazz)) {
					continue;
				}

				// new sub class, so we need to add all of its field
				final ClassMetaData md = this.getClassMetaData(clazz);
				this.subclassMetaData.put(clazz, md);
				declaredFields = md.getDeclaredPersistentFields();

				// copy the fields to our array
				this.allFields.addAll(Arrays.asList(declaredFields));
			}

			// remember how we where
			this.resolvedClassCount = this.factory.getResolvedClassesCount();
			// The count is stored only after the subclass fields are appended, so the fast path
			// never matches a count whose classes are missing from the list.
			return this.allFields;
		} finally {
			this.factory.getGlobalLock().exit();
		}
	}

	/**
	 * Simple accessor to calculated all default fethc fields for this mapper
	 * and its subclasses. The result is cached and recalculated if the number
	 * of resolved classes changes.
	 * 
	 * @return List containing all persistent and primary default fetch fields
	 *         for the inheritance hierarchy of this mapper.
	 */
	final List getDefaultFetchFields() {
		List result = this.defaultFetchFields;
		if (result != null
				&& this.resolvedClassCount == this.factory.getResolvedClassesCount()) {
			return result; // cashed valid until changes
		}
		// The cache is cleared before rebuilding. collectAllFields updates resolvedClassCount, so
		// a reader that paired the new count with the old list would take the stale list as valid.
		this.defaultFetchFields = null;
		result = this.filterDefaultFetch(this.collectAllFields());
		((ArrayList) result).trimToSize();
		this.defaultFetchFields = result;
		return result;
	}

	/**
	 * Simple accessor to the default load fields ommitting the fields of
	 * subclasses.
	 * 
	 * @return Collection of default loadable fields does not contain any pk.
	 */
	private final Collection getOwnDefaultFetchFields() {
		// Not invalidated when classes are added, since it depends only on this class's own
		// fields.
		if (this.ownDefaultFetchFields != null) {
			return this.ownDefaultFetchFields;
		}
		final ArrayList coll = this.filterDefaultFetch(this.metaData.getPersistentFields());
		coll.trimToSize();
		return this.ownDefaultFetchFields = coll;
	}

	/**
	 * Filters the passed fields returning an new list with only fields
	 * matching the default fetching technique.
	 * 
	 * @param _fields
	 *            Array or collection of fields to filter.
	 * @return The new array being a ArrayList of selected fields <i>never
	 *         null</i>.
	 */
	private final ArrayList filterDefaultFetch(final Object _fields) {
		final Collection fields;
		if (_fields instanceof FieldMetaData[]) {
			fields = Arrays.asList((FieldMetaData[]) _fields);
		} else {
			fields = (Collection) _fields;
		}

		final ArrayList list = new ArrayList(fields.size());
		final Iterator i = fields.iterator();
		while (i.hasNext()) {
			final FieldMetaData field = (FieldMetaData) i.next();
			// Keys and non-persistent fields are excluded. Fields of type 22 are taken even
			// without default fetch.
			if (!field.isPK() && field.isPersistent()
					&& (field.defaultFetch()
					|| field.getType() == 22)) {
				
				// add only fields with a primary mapping
				final FieldMapping mapper = FieldMapperRegistry.INSTANCE.resolveMap(
								field, this.dictionary);
				// Only fields whose mapper reads from the main row are kept.
				if (mapper.isPrimary()) {
					list.add(field);
				}
			}
		}
		return list;
	}

	/**
	 * This fixes the column order the readers depend on: class id, then primary key columns, then
	 * version. With a class id, two key columns and a version, readInstance reads the class id at
	 * 1, readSingleInstance the keys at 2 and 3, createOriginData the version at 4 and the fields
	 * from 5. Reordering these calls breaks every reader.
	 */
	private final void addFetchColumns(SQLSession session, boolean includeKeys,
			boolean includeVersion) {
		final JoinSqlBuilder select = session.getSelect();
		this.addTableJoins(select);

		if (this.classIdColumn != null) {
			select.addColumn(this.classIdColumn);
		}
		if (includeKeys) {
			this.addPrimaryKeyColumns(select);
		}
		if (includeVersion && this.versionColumn != null) {
			select.addColumn(this.versionColumn);
		}
	}

	/**
	 * Helper records all primary key columns to the passed builder. This can be
	 * used to select and identify single tuples or delete a row or so on.
	 * 
	 * @param query
	 *            The query object being record the columns to.
	 */
	public final void addPrimaryKeyColumns(QueryRequest query) {
		for (int i = 0; i < this.primaryKeyColumns.length; i++) {
			query.addColumn(this.primaryKeyColumns[i]);
		}
	}

	private final List sortFields(Collection _fields) {
		// The input is copied, so the caller's collection keeps its order.
		final ArrayList fields = new ArrayList(_fields);
		Collections.sort(fields, AbstractFieldMapping.ORDER_COMPARATOR);
		return fields;
	}

	/**
	 * Fetches the informations about table and columns of all persistent fields
	 * and returns thier handlers.
	 * 
	 * @param session
	 *            The interrogated session which is going to be joined with all
	 *            the loadable fields.
	 * @return The handers all beeing FieldMapping instances.
	 */
	final Collection getLoadableFields(SQLSession session) {
		this.addFetchColumns(session, true, true);
		final Collection fields = this
				.sortFields(this.addFetchFields(session, this.getDefaultFetchFields(),
						false));
		final ArrayList list = new ArrayList(fields.size());

		// clear the state manager while configuring the mappers
		final StateManagerImpl oldSM = session.getStateManager();
		final ClassMetaData oldMeta = session.getClassMetaData();
		// Mappers are prepared with no state manager and this mapper's meta data. Only mappers
		// whose prepareQuery returns true are kept.
		session.setStateManager(null);
		session.setClassMetaData(this.metaData);

		// now we apply the fields to fetch to the statement
		Iterator i = fields.iterator();
		while (i.hasNext()) {
			final FieldMetaData field = (FieldMetaData) i.next();
			final FieldMapping mapper = this.getFieldMapper(field);
			if (mapper.prepareQuery(session)) {
				list.add(mapper);
			}
		}

		session.setClassMetaData(oldMeta);
		session.setStateManager(oldSM);
		return list;
	}

	/**
	 * Creates a new origin data instance used to restore an persistence capable
	 * instance.
	 * 
	 * @param session
	 *            The holding the raw database values.
	 * @param handlers
	 *            The field handlers knowing how read the values from the DB.
	 * @param startColumn
	 *            The offset to the first position in the result set as in JDBC,
	 *            means first column index is 1;
	 * @return The newly created origin data.
	 * @throws SQLException
	 *             Something gone wrong with the db querie.
	 */
	private final OriginData createOriginData(SQLSession session,
			Collection handlers, int startColumn) throws SQLException {
		final ClassMetaData meta = this.metaData;

		// intialze version
		Comparable version = null;
		// The version is the first column after the keys, and the fields follow it.
		if (this.versionColumn != null) {
			version = this.readVersion(session, startColumn++);
		}
		final OriginData originState = new OriginData(meta, session.getStateManager().getObjectIdNoCopy());
		originState.setVersion(version);

		for (final Iterator i = handlers.iterator(); i.hasNext();) {
			final FieldMapping mapper = (FieldMapping) i.next();
			// Only mappers applicable to the row's class load. The handler list can include fields
			// of other classes in the hierarchy.
			if (mapper.canLoad(meta)) {
				mapper.loadField(originState, session);
			}
		}

		return originState;
	}

	/**
	 * Load the actual tupel and return this persistenc-capable instance. This
	 * is used to create instances from a result set retriving instances of the
	 * current mapping and subclasses.
	 * 
	 * @param session
	 *            The session holding the current result set.
	 * @param fields
	 *            The matching mappings contained in the result set.
	 * @param fromColumn
	 *            Where to start reading in the result set, starting with 1.
	 * @return The newly created instance or <code>null</code>.
	 * @throws SQLException
	 *             Ask drivers implementation details.
	 */
	final Object readInstance(SQLSession session, Collection fields,
			int fromColumn) throws SQLException {
		session.getResultSetGetter();
		// The session's meta data is saved and restored in finally, so switching to the row's real
		// class does not leak to the caller.
		session.pushObject(session.getClassMetaData());
		try {
			/*
			 * The current mapping might not match the real mapping of the
			 * instance. The class id column contains this real class id in the
			 * special external form used handled by the meta data.
			 */
			ClassMapper mapper = this;

			// pre read the class id of the object to read
			if (this.classIdColumn != null) {
				Object classExternal = session.getResultSetGetter().getObject(
						this.classIdColumn.getType(), fromColumn++);
				// A NULL class id, as from an outer-joined relation without a row, yields no
				// instance.
				if (classExternal == null) {
					return null;
				}

				// now that we found the real class id we can search for the
				// relevant meta data
				ClassMetaData classMeta = this.factory.getMetaDataInHierarchy(
						classExternal, this.metaData);

				session.setClassMetaData(classMeta);
				mapper = classMeta.getMapper();
			}
			// Reading continues with the mapper of the row's actual class, at the column after the
			// class id.
			return mapper.readSingleInstance(session, fields, fromColumn);
		} finally {
			session.setClassMetaData((ClassMetaData) session.popObject());
		}
	}

	/**
	 * Load the actual tupel and return this persistenc-capable instance.
	 * 
	 * @param session
	 *            The session holding the current result set.
	 * @param fields
	 *            The matching mappings contained in the result set.
	 * @param fromColumn
	 *            Where to start reading in the result set. the origin and the
	 *            JDBC world meet here, starts with column number 1;
	 * @return The newly created or already loaded instance, or
	 *         <code>null</code> if there is no identity.
	 * @throws SQLException
	 *             Ask drivers implementation details.
	 */
	private final Object readSingleInstance(SQLSession session,
			Collection fields, int fromColumn) throws SQLException {
		// read the identity of our instance
		boolean allowNull = (this.classIdColumn == null ? 0 : 1) + 1 != fromColumn;
		// The key may be NULL unless it starts right after the optional class id column. From
		// PCObjectCreator with a class id column, fromColumn arrives here as 2, and (1 + 1) != 2
		// is false, so the leading identity is read without a NULL check. An identity found
		// further along a row may be NULL, and then there is no instance.
		final Object appId = this.readObjectId(session, fromColumn, allowNull);
		if (appId == null) {
			return null;
		}

		final PersistenceManagerImpl pm = session.getPersistenceManager();

		/*
		 * Check if the instance is already loaded, if this is the case just
		 * return this. If not we need some more effort
		 */
		final StateManagerImpl instanceSM = pm.createOrGetStateManager(appId);
		// An instance that is already initialized is returned as it is, and the row's field values
		// are ignored.
		if (instanceSM.isInited()) {
			return pm.getObjectById(appId, false);
		}
		// offset to the position where we start mapping the single fields
		fromColumn += this.primaryKeyColumns.length;

		// bind the state manager of the instance while reading it
		session.pushObject(session.getStateManager());
		try {
			// The instance's state manager is bound while reading because createOriginData takes
			// the object id from the session's state manager. The previous one is restored in
			// finally.
			session.setStateManager(instanceSM);

			final OriginData origin = this.createOriginData(session, fields,
					fromColumn);
			final JDBCStoreImpl storeManager = (JDBCStoreImpl) session.getPersistenceManager().getDataStore();
			return storeManager.createPersitenceCapable(origin, session);
		} finally {
			session.setStateManager((StateManagerImpl) session.popObject());
		}
	}

	/**
	 * Helper querying the existence of one single instance. Counts the rows
	 * matching the passed object id.
	 * 
	 * @param oid
	 *            Object id of this persistence capable instance it a simple
	 *            object if normal identity or a composed multiple instance if
	 *            of application identity.
	 * @param session
	 *            Required to run the query, also important to get the primary
	 *            keys of an object id.
	 * @return <code>True</code> if at least one row exists.
	 * @throws SQLException
	 *             What ever could go wrong with the data access.
	 */
	public final boolean exists(final Object oid, SQLSession session)
			throws SQLException {
		// simple count the occurance of the instance.
		final CountSelect select = session.newCountSelect();
		select.addColumnValues(this.primaryKeyColumns, session.dissolveObjectId(oid));
		return session.executeCountQuery(select) > 0;
	}

	/**
	 * Querys the current version of an persistence capable instance.
	 * 
	 * @param oid
	 *            The application or system id to specifiy the object in the
	 *            table.
	 * @param session
	 *            Acts as database connection provider.
	 * @return <code>Null</code> If there is no version column. The default
	 *         version if no row exists.
	 * @throws SQLException
	 *             Something gone wrong with the data base access.
	 */
	public final Comparable getVersion(final Object oid, SQLSession session)
			throws SQLException {
		if (this.versionColumn == null) {
			return null; // no optimistic transactions
		}

		// Add the primary keys as selection.
		session.getSelect().addColumnValues(this.primaryKeyColumns, session.dissolveObjectId(oid));

		// Add the relevant version columns
		session.getSelect().addColumn(this.versionColumn);
		final ResultSet result = session.executeSelect();
		// With a row, the version is read from column 1. Without one, getDefaultVersion is
		// returned, not null.
		try {
			// fetch the resulting version column
			return (result.next()) ? this.readVersion(session, 1)
					: this.getDefaultVersion();
		} finally {
			session.closeResultSet();
		}
	}

	/**
	 * Creates a default version used if nothing was found in one of the
	 * selection querys.
	 * 
	 * @return The default version supporting comparability.
	 */
	private final Comparable getDefaultVersion() {
		// The default is -1 for numeric versions and the epoch Date for the other type.
		if (this.metaData.getVesionType() == 0) {
			return IntegerProvider.MINUS_1;
		} else {
			return new Date(0);
		}
	}

	/**
	 * Simple helper fetchign form the rs cursor the actual version.
	 * 
	 * @param session
	 *            The session holding the recources.
	 * @param atColumn
	 *            The column of the cursor. Jdbc like.
	 * @return The version, of <code>Integer</code> type or
	 *         <code>Date/Timestamp</code> time, it might have a
	 *         <code>NULL</code> value.
	 * @throws SQLException
	 *             What ever gone wrong with the data access.
	 */
	private final Comparable readVersion(SQLSession session, int atColumn)
			throws SQLException {
		return (Comparable) session.getResultSetGetter().getObject(
				this.versionColumn.getType(), atColumn);
	}

	/**
	 * Loads fields of an instance into the passed origin data.
	 * 
	 * @param originState
	 *            The origin data the field values are loaded into.
	 * @param session
	 *            The transaction data session and associated
	 *            PersistenceManagerImpl.
	 * @param fieldHandlers
	 *            The fields to load. If <code>Null</code> the default fetch
	 *            fields are loaded.
	 * @param modifiedFields
	 *            The flags marking the fields to load by field index. May be
	 *            <code>NULL</code> means load all specified fields.
	 * @return One of RESULT_OK, RESULT_NOT_FOUND, RESULT_NOTHING_TO_DO and
	 *         RESULT_WRONG_CLASS.
	 * 
	 * @exception SQLException
	 *                Anything going wrong with the sql-database.
	 */
	public final int update(OriginData originState, SQLSession session,
			Collection fieldHandlers, boolean[] modifiedFields)
			throws SQLException {
		boolean loadVersion = false;
		final boolean defaultFields = fieldHandlers == null;
		final boolean notInited = !session.hasInitedState();
		final boolean allFields = defaultFields && notInited;
		if (allFields) {
			loadVersion = this.versionColumn != null;
			this.addFetchColumns(session, false, loadVersion);
		}
		if (defaultFields) {
			fieldHandlers = this.addFetchFields(session,
					notInited ? this.getDefaultFetchFields() : this.getOwnDefaultFetchFields(),
					false);
		}

		final ArrayList stageTwoFields = new ArrayList(fieldHandlers.size());
		// This is the column count before any field is prepared. If no field adds a column and the
		// list is not the default one, no query runs and the fields load from what the session
		// already holds.
		final int columnOffset = session.getSelect().getColumnCount();
		boolean loadedNothing = true;
		fieldHandlers = this.sortFields(fieldHandlers);
		session.setCollectionValue(fieldHandlers);
		for (final Iterator j = fieldHandlers.iterator(); j.hasNext();) {
			final FieldMetaData field = ((FieldMetaData) j.next());
			if (modifiedFields != null) {
				// Flags are indexed by the field index and cleared as they are used. A field
				// listed twice, or asked for again with the same array, is loaded only once. The
				// caller's array is changed.
				final int fieldIndex = field.getIndex();
				if (!modifiedFields[fieldIndex]) {
					continue;
				}
				// load this field only once
				modifiedFields[fieldIndex] = false;
			}
			if (!field.isPersistent()) {
				continue;
			}
			loadedNothing = false;
			final FieldMapping mapper = this.getFieldMapper(field);
			mapper.prepareQuery(session);
			stageTwoFields.add(mapper);
		}
		// Nothing was selected, either because the list was empty or because every field was
		// filtered out. An empty default list still falls through, so the row is queried for its
		// existence, class id and version. The columns added for allFields are reset so they are
		// not left on the unused select.
		if (loadedNothing && (!defaultFields || !fieldHandlers.isEmpty())) {
			if (allFields) {
				session.getSelect().reset();
			}
			return RESULT_NOTHING_TO_DO;
		}

		final JoinSqlBuilder select = session.getSelect();
		// query only if there are default fields or columns were added
		if (defaultFields || columnOffset != select.getColumnCount()) {
			if (allFields && notInited) {
				// Subclass tables are outer-joined so that a row without a subclass row still
				// comes back. The condition is the whole object id matched on this mapper's
				// primary key columns.
				this.addJoinsFor(session, this.getSubclassMappers(stageTwoFields));
				select.addColumnValues(this.primaryKeyColumns,
						session.dissolveObjectId(originState.getOID()));
			} else {
				// resolve all mappers belonging to the fields
				final Collection mappers = this.getMappersForFields(stageTwoFields, null);
				// A dedup set is needed only with more than one mapper. Mappers without a table of
				// their own hand the condition to their super mapper in addKeyCondition, and
				// several of them can land on the same one.
				final IdentityHashSet seenMappings = mappers.size() > 1 ? new IdentityHashSet(mappers.size()) : null;
				Iterator i = mappers.iterator();
				while (i.hasNext()) {
					((ClassMapper) i.next()).addKeyCondition(session, seenMappings);
				}
			}

			final ResultSet result = session.executeSelect();
			ClassMetaData meta = this.metaData;
			try {
				if (!result.next()) {
					return RESULT_NOT_FOUND;
				}

				// Columns are read in the order addFetchColumns added them with includeKeys false:
				// the class id at 1 when mapped, then the version. Key columns are not selected on
				// this path.
				if (allFields) {
					int column = 1;
					final ResultSetGetter getter = session.getResultSetGetter();
					if (this.classIdColumn != null) {
						
						// read the class id from the result
						Object classId = getter.getObject(this.classIdColumn.getType(), column++);
						ClassMetaData classMeta = this.factory.getMetaDataInHierarchy(
										classId, this.metaData);

						// The row's class must be this class or a subclass of it, otherwise the
						// result is RESULT_WRONG_CLASS. For a subclass the origin data is swapped
						// for a replacer, and the fields load against the subclass meta data.
						if (this.metaData != classMeta) {
							if (classMeta == null) {
								return RESULT_WRONG_CLASS;
							}
							if (!this.metaData.isAssignableFrom(classMeta)) {
								return RESULT_WRONG_CLASS;
							}
							// turn that one into the current one and propagate
							session.setClassMetaData(classMeta);
							originState = originState.createReplacer(classMeta);
							meta = classMeta;
						}
					}
					
					// load version
					if (loadVersion) {
						originState.setVersion(this.readVersion(session, column++));
					}
				}

				// and map all field
				for (int i = 0, l = stageTwoFields.size(); i < l; i++) {
					final FieldMapping mapper = (FieldMapping) stageTwoFields.get(i);
					// The canLoad filter applies only on a first load. There the default list
					// spans the whole hierarchy, and the row may be of a class that lacks some of
					// those fields.
					if (!notInited || mapper.canLoad(meta)) {
						mapper.loadField(originState, session);
					}
				}
			} finally {
				session.closeResultSet();
			}
			return RESULT_OK;
		}

		// we map all fields we are allowed to.
		for (int i = 0, l = stageTwoFields.size(); i < l; i++) {
			final FieldMapping mapper = (FieldMapping) stageTwoFields.get(i);
			mapper.loadField(originState, session);
		}
		return RESULT_OK;
	}

	/**
	 * Adds to the select of the session the primary key conditions of the
	 * object id of the session.
	 * 
	 * @param session
	 *            The session holding the exact primary keys as parameters.
	 * @param visitedKey
	 *            The set of mappers whose condition was already added. May be
	 *            <code>null</code>.
	 */
	final void addKeyCondition(SQLSession session, Set visitedKey) {
		if (visitedKey != null && visitedKey.contains(this)) {
			return; // key condition yet added not twice
		}
		
		// The condition is on the key columns of the table that owns this mapper's fields. Mappers
		// without an own table hand it up to the super mapper.
		if (this.hasOwnTable()) {
			final Column[] keys = this.getKeyColumnsFor(this.getLastTable());
			session.getSelect().addColumnValues(keys, session.getObjectId());
			if (visitedKey != null) {
				visitedKey.add(this);
			}
		} else if (this.superMapper != null) { 
			// the table belongs to a super mapping
			this.superMapper.addKeyCondition(session, visitedKey);
		}
	}

	/**
	 * Adds the class id conditions to the select of the session.
	 * 
	 * @param session
	 *            Holding the select builder.
	 * @param withSubclasses
	 *            <code>True</code> means instances of subclasses are included,
	 *            otherwise only the exact class is selected.
	 */
	final void addClassIdCondition(SQLSession session, boolean withSubclasses) {
		if (this.classIdColumn == null) {
			return; // we don't need any
		}

		// force initialization of all sub classes means we know all subclasses
		this.collectAllFields();

		// No condition is added for a root class with no known subclasses, or for a root class
		// queried with its subclasses. A subclass, or a root queried without its subclasses, gets
		// an equality condition when it is the exact class or has no subclasses, and an IN list
		// otherwise.
		if (this.metaData.getSuperClazz() != null || !withSubclasses && !this.subclassMetaData.isEmpty()) {
			if (!withSubclasses || this.subclassMetaData.isEmpty()) {
				this.writeClassId(session);
			} else {
				this.writeClassIdList(session);
			}
		}
	}

	/**
	 * Records the class id our self and any of the subclasses as in
	 * condition.
	 * 
	 * @param session
	 *            The session holding the select builder.
	 */
	private final void writeClassIdList(SQLSession session) {
		if (this.classIdColumn == null) {
			return;
		}

		final List values = new ArrayList(this.subclassMetaData.size() + 1);
		// add our own meta element
		values.add(this.metaData.getClassIdExternalForm());

		final Iterator i = this.subclassMetaData.values().iterator();
		while (i.hasNext()) {
			final ClassMetaData meta = (ClassMetaData) i.next();
			values.add(meta.getClassIdExternalForm());
		}

		session.getSelect().addInCondition(this.classIdColumn, values);
		session.getSelect().joinIfNested();
	}

	/**
	 * Records the exact class id of this mapping as condition.
	 * 
	 * @param session
	 *            The session holding the relevant parameters.
	 */
	private final void writeClassId(SQLSession session) {
		if (this.classIdColumn == null) {
			return;
		}
		session.getSelect().addColumnValue(this.classIdColumn, this.metaData.getClassIdExternalForm());
	}

	/**
	 * Loop though all passed mappers and add their tables as outer joins.
	 * 
	 * @param mappers
	 *            The mappers to join.
	 */
	private final void addJoinsFor(SQLSession session, Collection mappers) {
		if (mappers.isEmpty()) {
			return;
		}

		Iterator i = mappers.iterator();
		while (i.hasNext()) {
			final ClassMapper mapper = (ClassMapper) i.next();
			mapper.addJoinConditions(session.getSelect(), true);
		}
	}

	/**
	 * Determine all class mappers of subclasses having the currently fetched
	 * fields.
	 * 
	 * @param fieldMappers
	 *            The field mappings insterested in.
	 * @return Any collection containing the mappers of all subclasses the
	 *         fields are associated to.
	 */
	protected final Collection getSubclassMappers(Collection fieldMappers) {
		// Only mappers of known subclasses are collected, excluding this one, each once.
		if (this.subclassMetaData == null || this.subclassMetaData.isEmpty()) {
			return Collections.EMPTY_SET;
		}

		final Collection subMappers = new IdentityHashSet(this.subclassMetaData.size());
		final Iterator i = fieldMappers.iterator();
		while (i.hasNext()) {
			final FieldMapping field = (FieldMapping) i.next();
			final ClassMapper mapper = field.getClassMapper();
			if (mapper != this //
					&& !subMappers.contains(mapper) //
					&& this.subclassMetaData.containsKey(mapper.metaData.getClazz())) {
				// class of current field have not been added yet
				subMappers.add(mapper);
			}
		}
		return subMappers;
	}

	/**
	 * Collects this mapper and its super mappers if they are referenced by
	 * the passed field mappings.
	 * 
	 * @param fieldMappings
	 *            The field mappings to look at.
	 * @param mappers
	 *            The mapper collection to fill. If <code>Null</code> a new
	 *            collection will be returned.
	 * @return The never <code>Null</code>, maybe passed parameter value with
	 *         all referenced mappers added.
	 */
	protected final Collection getMappersForFields(Collection fieldMappings,
			Collection mappers) {
		// lazy initalization of collection
		if (mappers == null) {
			mappers = new IdentityHashSet();
		}

		// dont forget super classes they also represented in the fields
		if (this.superMapper != null) {
			// Super mappers are visited first, and each mapper is added at most once.
			this.superMapper.getMappersForFields(fieldMappings, mappers);
		}

		final Iterator i = fieldMappings.iterator();
		while (i.hasNext()) {
			final FieldMapping mapping = (FieldMapping) i.next();
			final ClassMapper mapper = mapping.getMapper2();
			if (mapper == this) {
				mappers.add(mapper);
				break;
			}
		}
		return mappers;
	}

	/**
	 * In eager fetch mode this creates a child session with a copy of the
	 * current select for every eagerly fetched field and lets the field store
	 * its values through it. Deferred field mappings are prepared and added to
	 * the fields of the fetch source.
	 * 
	 * @param session
	 *            The runtime connection the related sub queries below.
	 */
	public final void fetchEagerFields(final SQLSession session) {
		final FetchManager manager = session.getFetchManager();
		final int fetchMode = manager.getEagerFetchMode();

		// Eager child queries are built only in fetch mode 2 and only for the fields
		// addFetchFields stored under EAGER_FETCH_KEY.
		if (fetchMode == 2) {
			final Collection eagerMappings = (Collection) session.getUserValue(EAGER_FETCH_KEY);
			if (eagerMappings != null) {
				// create copies of the current session, and feed them with
				// the select arguments

				Collection children = null;
				final JoinSqlBuilder mainSelect = session.getSelect();
				for (Iterator i = eagerMappings.iterator(); i.hasNext();) {
					// check if this field is of interest
					final FieldMetaData metaField = (FieldMetaData) i.next();
					if (manager.containsFetchGroup(metaField)) {
						FieldMapping mapping = this.getFieldMapper(metaField);
						// Fields read from the main row are already in the select. Only the other
						// DataStoreHandler fields get a child session.
						if (!mapping.isPrimary() && //
								mapping instanceof DataStoreHandler) {
							final SQLSession child = session.copy();
							
							// Each child gets its own copy of the main select, so a child can
							// change its select without affecting the main one.
							child.pushContext(mainSelect.copyBuilder());
							
							((DataStoreHandler) mapping).storeValues(child, session);
							if (children == null) {
								children = new ArrayList(4);
							}
							children.add(child);
						}
					}
				}
				if (children != null) {
					final SQLSession subSessions[] = new SQLSession[children.size()];
					children.toArray(subSessions);
					session.setChildren(subSessions);
				}
			}
		}
		// Deferred one-to-one fields are prepared only now, after the main fields, and appended to
		// the fetch source. Their columns therefore follow the main fields. selectInstances must
		// have set the fetch source before this call.
		final Collection deferredFields = (Collection) session.getUserValue(DEFERRED_FETCH_KEY);
		if (deferredFields != null) {
			for (Iterator i = deferredFields.iterator(); i.hasNext();) {
				((FieldMapping) i .next()).prepareQuery(session);
			}
			((PCObjectCreator)session.getFetchSource()).fields.addAll(deferredFields);
		}
	}

	/**
	 * Adds the fields of the fetch groups to the passed fields. Fields with a
	 * primary mapping are fetched along; in eager fetch mode the other
	 * fetchable fields are remembered in the session.
	 * 
	 * @param session
	 *            The session holding the fetch manager.
	 * @param fields
	 *            The fields already to be fetched.
	 * @param collectEager
	 *            Whether eagerly fetched fields are remembered.
	 * @return The passed fields or a collection with the additional fields.
	 */
	protected final Collection addFetchFields(SQLSession session,
			Collection fields, boolean collectEager) {
		final FetchManager manager = session.getFetchManager();
		final int fetchMode = manager.getEagerFetchMode();
		// Mode 0 adds nothing, and the passed collection is returned as it is.
		if (fetchMode == 0) {
			return fields;
		}

		// A TreeSet keeps each owning class once and requires the meta data to be mutually
		// comparable.
		final Set owners = new TreeSet();
		for (Iterator i = fields.iterator(); i.hasNext();) {
			owners.add(((FieldMetaData) i.next()).getOwner());
		}

		Collection primaryFields = null;
		Collection eagerFields = null;
		for (Iterator i = owners.iterator(); i.hasNext();) {
			final ClassMetaData owner = (ClassMetaData) i.next();
			final FieldMetaData[] declaredFields = owner.getDeclaredPersistentFields();
			for (int j = 0; j < declaredFields.length; j++) {
				final FieldMetaData field = declaredFields[j];
				// Fields already listed are skipped. Fields without a registered mapper are
				// ignored.
				if (!fields.contains(field) && manager.containsFetchGroup(field)) {
					final FieldMapping mapping = FieldMapperRegistry.INSTANCE.existingMap(field);
					if (mapping != null) {
						if (mapping.isPrimary()) {
							if (primaryFields == null) {
								primaryFields = new ArrayList(8);
							}
							primaryFields.add(field);
						} else if (collectEager && fetchMode == 2
								&& mapping instanceof DataStoreHandler) {
							if (eagerFields == null) {
								eagerFields = new ArrayList(4);
							}
							eagerFields.add(field);
						}
					}
				}
			}
		}
		if (eagerFields != null) {
			session.putUserValue(EAGER_FETCH_KEY, eagerFields);
		}
		if (primaryFields == null) {
			return fields;
		}
		// The passed collection is not modified. A composite view appends the extra primary fields
		// after it.
		return new CompositeCollection(new Collection[] { fields, primaryFields });
	}

	/**
	 * Prepares the select of extent objects. The field mappers beeing of
	 * {@link OneToOneMapping} instance are deferred.
	 * 
	 * @param session
	 *            Interrogated session holding the build query.
	 * @param hasSubclasses
	 *            Mark the selection beeing on all hierarchyr for that
	 *            ClassMapper.
	 * @param selectFields
	 *            The names of the fields to select, <code>null</code> for all.
	 */
	public final void selectInstances(SQLSession session,
			boolean hasSubclasses, Set selectFields) {
		// add the required columns per table and set to be fetched fields
		this.addFetchColumns(session, true, true);
		final Collection fields = this.addFetchFields(session, //
				hasSubclasses ? this.getDefaultFetchFields() : this.getOwnDefaultFetchFields(),
				true);
		final ArrayList handlers = new ArrayList(fields.size());
		List defered = null;
		for (Iterator i = fields.iterator(); i.hasNext();) {
			final FieldMetaData metaField = (FieldMetaData) i.next();
			if (!metaField.isPersistent()) {
				continue;
			} else if (selectFields != null //
					&& !selectFields.contains(metaField.getName())) {
				continue;

			}
			final FieldMapping mapping = this.getFieldMapper(metaField);

			// One-to-one mappings are left out of the main preparation and stored under
			// DEFERRED_FETCH_KEY for fetchEagerFields.
			if (mapping instanceof OneToOneMapping) {
				// defere the 1-1 relations
				if (defered == null) {
					defered = new ArrayList(4);
				}
				defered.add(mapping);
			} else {
				mapping.prepareQuery(session);
				handlers.add(mapping);
			}
		}

		// join the tables of the subclasses
		if (hasSubclasses) {
			this.addJoinsFor(session, this.getSubclassMappers(handlers));
		}
		// Subclass joins and the class id condition come after all fields are prepared, so the IN
		// list reflects every known subclass.
		this.addClassIdCondition(session, hasSubclasses);

		// create an unique object creator for this fetch source
		final PCObjectCreator fetchSource = new PCObjectCreator(handlers, session);
		// The count provider captures this select, and every count request derives a count query
		// from it.
		session.putUserValue(ResultSetFactory.SELECT_COUNT_KEY, //
				new SelectCountProvider(session));
		session.setFetchSource(fetchSource);
		if (defered != null) {
			session.putUserValue(DEFERRED_FETCH_KEY,
					defered);
		}
	}

	/**
	 * Fetching the instances of this extent. 
	 * 
	 * @param session
	 *            The session holding the actual result set to fetch from.
	 * @param extent
	 *            The extent the queried objects belongs to. 
	 * @return Any collection containing the map elements.
	 * @throws SQLException 
	 */
	public final Collection selectExtent(final SQLSession session, Extent extent) throws SQLException {

		// prepare the child criterias
		this.selectInstances(session, extent.hasSubclasses(), null);
		// This order is required: selectInstances sets the fetch source and stores the eager and
		// deferred fields that fetchEagerFields reads, and only then does the select run.
		this.fetchEagerFields(session);

		// fetch the rs and return it as instances
		session.executeSelect();
		return session.createResultCollection();
	}

	/**
	 * Count all object of the extent, by regarding all table joins and class
	 * id conditions.
	 * 
	 * @param session
	 *            The session holding information about the mapper and also
	 *            about parameters for the executed select.
	 * @param extent
	 *            The chunk to count.
	 * @return the number of elements.
	 * @throws SQLException
	 */
	public final int countExtent(SQLSession session, Extent extent) throws SQLException { 
		// The count uses the same joins and class id condition as the extent select, so both see
		// the same rows.
		final CountSelect count = session.getCountSelect();
		this.addPrimaryKeyColumns(count);
		this.addTableJoins(count);
		
		this.addClassIdCondition(session, extent.hasSubclasses());
		return session.executeCount();
	}
	
	/**
	 * Some friendly power to access the primary key columns.
	 * 
	 * @param mapper
	 *            Instance which columns are needed
	 * @return The primary key columns of <code>mapper</code>. Might have a
	 *         length of zero.
	 */
	static final Column[] peekPrimaryKeyColumns(ClassMapper mapper) {
		return mapper.primaryKeyColumns;
	}

	/**
	 * Some help to receive the primary key generator.
	 * 
	 * @param mapper
	 *            The current mapper instance.
	 * @return To key generator object to be used to perform some auto
	 *         incrementet stuff. May be <code>null</code>.
	 */
	static final AutoKeyMapping peekKeyGenerator(ClassMapper mapper) {
		return mapper.keyGenerator;
	}

	/* ===========================================================================
	 *                                 INNER CLASSES 
	 * =========================================================================*/

	/**
	 * This creator is used to inflate new intances to the query.
	 * Its main peculariaties relates to the given field list
	 */
	private class PCObjectCreator implements RowObjectFactory {

		final List fields;
		final SQLSession context;
		private final ClassMapper owner = ClassMapper.this;

		PCObjectCreator(List fieldHandlers, SQLSession session) {
			this.fields = fieldHandlers;
			this.context = session;
		}

		/**
		 * The row is read through the session's current result set starting at column 1. The
		 * passed result set is not used.
		 */
		public final Object createObject(ResultSet result) throws SQLException {
			return this.owner.readInstance(this.context, this.fields, 1);
		}
		
	}

	/**
	 * This is used to create queries from current select implementations
	 * fetching the count of totally available elements.
	 */
	private class SelectCountProvider implements ObjectProvider {

		final SQLSession context;
		final QueryRequest countQuery;
		private final ClassMapper owner = ClassMapper.this;

		SelectCountProvider(SQLSession session) {
			this.context = session;
			this.countQuery = session.getSelect();
		}

		/**
		 * Each call builds a fresh count query from the captured select and adds the key columns
		 * to it.
		 */
		public final Object provideObject() {
			final QueryRequest select = this.countQuery.asCountSelect();
			this.owner.addPrimaryKeyColumns(select);
			return select;
		}
	}
}
