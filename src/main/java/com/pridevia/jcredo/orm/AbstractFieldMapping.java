package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.FieldMetaDataImpl;
import com.pridevia.jcredo.core.JDOExtension;
import com.pridevia.jcredo.core.JcredoExtension;
import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.dbschema.ResultSetGetter;
import com.pridevia.jcredo.excp.InvalidInverseException;
import com.pridevia.jcredo.excp.NoMetaDataException;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.ForeignKey;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.jcredo.sql.JoinSqlBuilder;
import com.pridevia.jcredo.util.ClassUtil;
import com.pridevia.util.IntegerProvider;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;

/**
 * Abstract mapping for a field.
 */
abstract class AbstractFieldMapping
    implements FieldMapping {

  // ~ Static fields/initializers ---------------------------------------------

  static final byte[] defaultInverseTypes = new byte[] { 22 };
  /**
   * Subclasses may return these from getInverseTypes() in place of the default types.
   */
  static final byte[] alternateInverseTypes = new byte[] {
    25, 21
  };

  /**
   * Orders field meta-data by the getOrder() of their registered mappers, smaller first.
   * Subtraction holds only while order values stay far from the int limits.
   */
  static final Comparator ORDER_COMPARATOR = new Comparator() {
      public final int compare(Object o1, Object o2) {
        return ((AbstractFieldMapping)
            FieldMapperRegistry.INSTANCE.existingMap((FieldMetaData) o1))
            .getOrder()
        - ((AbstractFieldMapping)
            FieldMapperRegistry.INSTANCE.existingMap((FieldMetaData) o2))
            .getOrder();
      }
    };
  /**
   * Built once and shared by every mapper instance.
   */
  private static final Map ACTION_CODES = createActionCodes();

  // ~ Instance fields --------------------------------------------------------

  /** Meta-data */
  FieldMetaData field;

  /** Data base dictionary */
  DBDictionary dictionary;
  /**
   * Filled by createColumns() during init.
   */
  Column[] columns;
  /**
   * True only for a copy of an initialized mapper. Such a copy can be neither initialized nor
   * cloned.
   */
  private boolean cloned;

  /**
   * 1-based result set index of this field's first column, set by prepareQuery().
   */
  int position;

  // ~ Constructors -----------------------------------------------------------

  protected AbstractFieldMapping() {
  }

  // ~ Methods ----------------------------------------------------------------
  protected byte getTypeCode() {
    return field.getType();
  }

  public final byte getChangeFieldType() {
    return -1;
  }

  /**
   * @return The metadata field associated with this field mapping.
   */
  public final FieldMetaData getField() {
    return field;
  }

  /** @return related classes tables. */
  protected final Table[] getTables() {
    return getClassMapper().getTables();
  }

  /** Provided here to support interface. */
  public ClassMapper getMapper2() {
    return getClassMapper();
  }

  /** @return root mapper of a meta-data this field belongs to. */
  public final ClassMapper getClassMapper() {
    return field.getOwner().getMapper();
  }

  /** @return table of a field class this field belongs to. */
  protected final Table getTable() {
    return getClassMapper().getTableFor(field);
  }

  /**
   * @return meta-data that corresponds to a class represented by
   *       the <code>clazz</code>; <code>null</code> if
   *       meta-data can not be retrieved.
   */
  protected final ClassMetaData getClassMeta(Class clazz) {
    // Classes that cannot be persistence capable skip the lookup, so they yield null without an
    // exception.
    if (FieldMetaDataImpl.canBePersistenceCapable(clazz)) {
      try {
        return getClassMapper().getClassMetaData(clazz);
      } catch (NoMetaDataException nmde) {
        //root for the class is not found, skip
      }
    }

    return null;
  }

  /**
   * @return root primary key columns in a table of a field this
   *       mapper represents.
   */
  protected final Column[] getKeyColumns() {
    return getClassMapper().getPrimaryKeyColumns();
  }

  /** Tells if the field of the same name in <code>cmd</code> is this mapper's field. */
  public final boolean canLoad(ClassMetaData cmd) {
    // Identity comparison: true only when cmd returns this very meta-data instance, not merely one
    // with the same name.
    return (field == cmd.getField(field.getName()));
  }

  protected static final Object getObjectId(Object pc) {
    return JDOHelper.getObjectId(pc);
  }

  /** Provide a simple convention how to tell normal fields from primary keys. */
  public boolean isPrimary() {
    return false;
  }

  protected final boolean isFetched(SQLSession session) {
    // Default-fetch fields are always fetched. Others are fetched only when the session's fetch
    // manager holds their fetch group.
    if (field.defaultFetch()) {
      return true;
    }

    return session.getFetchManager().containsFetchGroup(field);
  }

  private final void applyIndex() {
    String idxName;
    idxName = field.getStringExtension("index-name", null);

    // Without an index-name extension no index is created. A value that isNone accepts also
    // suppresses it.
    if (idxName != null && !JcredoExtension.isNone(idxName)) {
      createIndex();
    }
  }

  /**Columns to be indexed. */
  protected Column[] getColumns() {
    return null;
  }

  /**
   * Attach index information to columns created for this field.
   */
  protected final void createIndex() {
    // The base getColumns() returns null, so only subclasses that override it get an index.
    Column[] indexedColumns = getColumns();

    if (indexedColumns != null && indexedColumns.length != 0) {
      addIndex(indexedColumns);
    }
  }

  /**
   * Simple columns creation method. This method assumes single column
   * representing a field and default column name. Called from init.
   */
  protected void createColumns() {
    Column col = createColumn(getTable(), null);

    columns = new Column[] { col };
  }

  /**
   * Adds an index for a set of columns using default 'index-name'
   * field extension. This may perform an append operation if index with
   * a requested name already exists instead of creating a new one.
   */
  protected final void addIndex(Column[] indexedColumns) {
    addNamedIndex(indexedColumns, "index-name");
  }

  /**
   * Name is the field extension that holds the index name.
   */
  protected final void addNamedIndex(Column[] index, String name) {
    String idxName = field.getStringExtension(name, null);

    // With no name, a new index is added. With a name, the columns are appended to that index, so
    // several fields can share one named index.
    if (JcredoExtension.isNone(idxName)) {
      return;
    }

    // All columns are taken to belong to the first column's table, so the array must not be empty.
    Table tab = index[0].getOwner();

    if (idxName == null) {
      tab.addIndex(index);
    } else {
      tab.appendColumnsToIndex(idxName, index);
    }
  }

  /**
   * Maps foreign key action extension values to action codes.
   */
  private static final Map createActionCodes() {
    // Extension value to action code: restrict 0, cascade 1, null 2, default 3.
    Map acns = new HashMap(8);
    
    acns.put("cascade", IntegerProvider.get(1));
    acns.put("null", IntegerProvider.get(2));
    acns.put("restrict", IntegerProvider.get(0));
    acns.put("default", IntegerProvider.get(3));
    
    return acns;
  }

  protected final ForeignKey createForeignKey(Column[] fkColumn,
      Column[] primColumn) {
    return createNamedForeignKey(fkColumn, primColumn,
        "foreign-key-name");
  }

  protected final ForeignKey createNamedForeignKey(Column[] fkColumn,
      Column[] primColumn,
      String fida) {
    String name = field.getStringExtension(fida, null);

    // A key is created only when the name extension is set, isNone rejects it, and foreign keys
    // are enabled.
    if (name == null || JcredoExtension.isNone(name) || !isForeignKeysEnabled()) {
      return null;
    }
    
    Table tab = fkColumn[0].getOwner();
    ForeignKey key = tab.addForeignKey(fkColumn, primColumn);

    key.setFieldMetaData(field);
    
    // The value is looked up in ACTION_CODES, falling back to the dictionary default. A null
    // result leaves the key's rule untouched.
    Number cpd = (Number) field.getObjectExtension("fk-delete-action", ACTION_CODES, dictionary.getDefaultFKDeleteType());
    if (cpd != null) {
      key.setDeleteRule(cpd.intValue());
    }
    
    Number cpu = (Number) field.getObjectExtension("fk-update-action", ACTION_CODES, dictionary.getDefaultFKUpdateType());
    if (cpu != null) {
      key.setUpdateRule(cpu.intValue());
    }
    
    // name is always non-null here, given the check above. It reserves the name on the table for
    // this key.
    if (name != null) {
      tab.reserveForeignKeyName(name, key);
    }

    return key;
  }

  private final boolean isForeignKeysEnabled() {
    Configuration conf = getConfiguration2();
    // The schema configuration overrides the dictionary. If both give null, no foreign keys are
    // created.
    Boolean bool = conf.getDBSchema().getCreateForeignKeys();

    if (bool == null) {
      bool = dictionary.getCreateForeignKeys();
    }

    return Boolean.TRUE.equals(bool);
  }

  /**
   * Indicates if a field can have several columns representing it, keyed by
   * different names.
   */
  protected boolean allowsCompositeNames() {
    return true;
  }

  /** Find a table with a name. */
  protected final Table getTableNamed(String name) {
    return getClassMapper().getTable(name);
  }

  /**
   * Creates new column in a table provided as argument. Uses field metadata to
   * retrieve all default definitions, like column name, precision, scale, etc.
   *
   * @param table A table for a new Column
   * @param substitution String that will be used in constructing a column name
   *       in addition to the <code>column-name</code> extension. Can be
   *       null indicating no substitution is necessary.
   *
   * @return Newly created and configured column.
   */
  private final Column createColumn(Table table, String substitution) {
    String cext = "column-name";
    // A null substitution uses plain column-name. An empty one is treated as null. A non-empty one
    // uses the composite extension when that is set, or whenever composite names are not allowed.
    if (substitution == null) {
      //no extension override
    } else if (substitution.length() > 0) {
      //two alternative extensions are available: identical and compound
      String map = JcredoExtension.createCompositeExtension(cext, substitution);

      //determine which extension to use
      if (field.getStringExtension(map, null) != null) {
        //use compound extension name if found
        cext = map;
      } else if (!allowsCompositeNames()) {
        //use compound extension name by default
        cext = map;
      }
    } else {
      //suppress argument if empty
      substitution = null;
    }

    String name = resolveNameWithDefaults(field, dictionary,
        cext, null, substitution, false);

    // An existing column of the same name is reused rather than added again. Type, length, scale
    // and nullability are set only on a new column.
    Column col = table.getColumn(name);

    if (col == null) {
      col = table.addColumn(name, getTypeCode());
      col.setLength(field.getLength());
      col.setScale(field.getScale());
      col.setAllowNull(isNullable());
    } else if (allowsExistingColumn() && !field.isPK()) {
      FieldMapperRegistry.INSTANCE.logger.warning(new StringBuffer().append("Column").append(" [").append(name)
          .append("] of table [")
          .append(table.getName()).append("] already exists; attempt at")
          .append(" reusing it from ").append(field.getOwner().getName())
          .append(".").append(field.getName()).toString());
    }

    return col;
  }

  /**
   * Tells if mapping of this mapper may share columns with some other
   * mapping.
   */
  protected boolean allowsExistingColumn() {
    return false;
  }

  /**
   * Tells if the owner class of the field has no superclass.
   */
  protected final boolean isRootClass() {
    return field.getOwner().getSuperClazz() == null;
  }

  /**
   * Determines whether column builder produces a nullable or not-null column.
   *
   * @return <code>true</code> if a column should be nullable.
   */
  private final boolean isNullable() {
    // Rule order matters: primary keys are never nullable, and allowNull 2 forces not-null.
    // Primitives are checked before allowNull 0, so 0 does not make a primitive column nullable.
    if (field.isPK()) {
      return false;
    }

    byte nv = field.allowNull();

    if (nv == 2) {
      return false;
    }

    Class type = field.getClazz();

    if (type.isPrimitive()) {
      return !getClassMapper().hasOwnTable();
    }

    if (nv == 0) {
      return true;
    }

    // Types 8 to 15 get the same rule as primitives. Any other type is nullable.
    switch (field.getType()) {
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
      return !getClassMapper().hasOwnTable();
    default:
      return true;
    }
  }

  /**
   * Retrieves name of a back field from the <code>inverse</code> extension
   * of field meta-data <code>fmd</code>.
   */
  protected static final String getInverseName(FieldMetaData fmd) {
    return fmd.getStringExtension("inverse", null);
  }

  protected Class getFieldClass() {
    return field.getClazz();
  }

  protected byte[] getInverseTypes() {
    return defaultInverseTypes;
  }

  /**
   * Validates and returns the field named by the <code>inverse</code>
   * extension in the class of this field.
   */
  protected FieldMetaData getInverseField() {
    String backField = getInverseName(field);

    if (backField == null) {
      return null;
    }

    FieldMetaData back;

    back = findInverseField(backField);  
      
    if (back != null) {
      if (back.isExplicitLob()) {
        throw new InvalidInverseException(
            "Explicit Lob for field: " + back.getFullName()
            + "; can not be inversed field",
            back);
      }

      return back;
    }

    // A named inverse that is missing, or has a type outside getInverseTypes(), is an error rather
    // than a null.
    throw new InvalidInverseException(
        "Invalid inverse specified for field: " + field.getFullName(),
        field);
  }

  private final FieldMetaData findInverseField(String backField) {
    return findInverseField(backField, getInverseTypes());
  }

  private final FieldMetaData findInverseField(String backField, byte[] fieldTypes) {
    Class value = getFieldClass();
    // Null when the field's class has no meta-data, which makes getInverseField() throw.
    ClassMetaData cmd = getClassMeta(value);

    if (cmd == null) {
      //no meta-data available
      return null;
    }

    FieldMetaData back = cmd.getField(backField);

    if (back != null) {
      // The back field counts only if its type is one of getInverseTypes().
      for (int j = 0; j < fieldTypes.length; ++j) {
        if (back.getType() == fieldTypes[j]) {
          return back;
        }
      }

      return null;
    }

    return null;
  }

  protected final boolean hasInverse(FieldMetaData inverse, byte[] fieldTypes) {
    // The lookup runs on a copy with its field swapped, so this mapper's state is untouched. It
    // throws IllegalStateException if this mapper is itself such a copy.
    AbstractFieldMapping clon = (AbstractFieldMapping) clone();
    String backField = getInverseName(inverse);

    if (backField == null) {
      return false;
    }

    clon.field = inverse;

    return clon.findInverseField(backField, fieldTypes) != null;
  }

  /** @see com.pridevia.jcredo.orm.FieldMapping#init(FieldMetaData,
                                               DBDictionary). */
  public void init(FieldMetaData fmd, DBDictionary dict) {
    // A copy of an initialized mapper must not be initialized again.
    if (cloned) {
      throw new IllegalStateException("cannot init");
    }

    field = fmd;
    dictionary = dict;

    // Columns must exist before applyIndex(), which indexes them.
    createColumns();
    applyIndex();
  }

  /** @see FieldMapping#prepareQuery(SQLSession). */
  public boolean prepareQuery(SQLSession session) {
    // Columns already selected plus one gives the 1-based index of this field's first column. For
    // example, 3 selected columns give position 4.
    position = session.getSelect().getColumnCount() + 1;

    return true;
  }

  protected final void linkRelation(JoinSqlBuilder join, Column[] source, Column[] target) {
    ClassMetaData owner = field.getOwner();
    // For element mappings, joins use the element meta-data's mapper instead of the owner's.
    if (this instanceof ElementMapping) {
    	owner = ((ElementMapping) this).getElementMetaData();
    }
    join.addJoinsFor(field, owner.getMapper(),source,target);
  }

  /**
   * @throws IllegalStateException if this mapper is a clone of an
   *       initialized mapper.
   * @see Object#clone()
   */
  public final Object clone() {
    if (cloned) {
      throw new IllegalStateException("cannot clone");
    }

    AbstractFieldMapping mapping;

    try {
      mapping = (AbstractFieldMapping) super.clone();
      // Only a copy of an initialized mapper is marked. A copy of an uninitialized prototype can
      // still be initialized and cloned.
      mapping.cloned = field != null;
    } catch (CloneNotSupportedException cnse) {
      // FieldMapping extends Cloneable, so this cannot happen. The cause is kept on the error.
      throw (InternalError) new InternalError().initCause(cnse);
    }

    return mapping;
  }

  protected final String getColumnName(String ext, String map) {
    return resolveName(field, dictionary, ext, map);
  }

  /**
   * Compute name extension to use to a schema object, qualified by a
   * mapping metadata.
   *
   * @param ext the extension to use.
   * @param substitute the substitute string to use if <code>ext</code> isn't
   * set
   *
   * @return name of a schema item either built out of a extension or
   *       generated using string from a field name.
   */
  static final String resolveName(JDOExtension fmd,
      DBDictionary dict,
      String ext,
      String substitute) {
    return resolveNameWithDefaults(fmd, dict, ext, substitute, null, false);
  }

  static final String resolveTableName(JDOExtension fmd,
      DBDictionary dict,
      String ext) {
    return resolveNameWithDefaults(fmd, dict, ext, null, null, true);
  }

  private static final String resolveNameWithDefaults(JDOExtension fmd,
      DBDictionary dict,
      String ext,
      String subs,
      String defaultName,
      boolean isTable) {
    String name = fmd.getStringExtension(ext, null);

    // An explicit extension always wins. Otherwise the name is generated from subs, or from the
    // pure class name of fmd's name.
    if (name == null) {
      String extSubs = (subs == null)
          ? ClassUtil.pureClassName(fmd.getName())
          : subs;

      //append substitution suffix if provided
      if (defaultName != null) {
        name = dict.generateColumnName(extSubs, defaultName, null);
      } else if (!isTable) {
        name = dict.generateColumnName(extSubs);
      } else {
        name = dict.generateTableName(extSubs);
      }
    }

    return name;
  }

  public final Column createPrimaryKeyColumn(Table tab, String subs, boolean pk) {
    Column col = createColumn(tab, subs);
    col.setPrimaryKey(pk);
    
    return col;
  }

  /**
   * Base implementation reads the value of non-object field types from a
   * result set.
   */
  Object getResultValue(ResultSetGetter rsg, int index)
      throws SQLException {
    // Each pair of type codes is read with the same getter. Unknown types yield null.
    switch (field.getType()) {
    case 0:
    case 8:
      return new Byte(rsg.getByte(index));
    case 1:
    case 9:
      return rsg.getBoolean(index);
    case 2:
    case 10:
      return new Character(rsg.getChar(index));
    case 3:
    case 11:
      return new Short(rsg.getShort(index));
    case 4:
    case 12:
      return IntegerProvider.get(rsg.getInt(index));
    case 5:
    case 13:
      return new Long(rsg.getLong(index));
    case 6:
    case 14:
      return new Float(rsg.getFloat(index));
    case 7:
    case 15:
      return new Double(rsg.getDouble(index));
    case 16:
      return rsg.getBigInteger(index);
    case 17:
      return rsg.getBigDecimal(index);
    case 18:

      // Type 18 is read as a Clob for explicit LOB fields and as a String otherwise.
      if (field.isExplicitLob()) {
        return rsg.getClob(index);
      }

      return rsg.getString(index);
    case 19:
      return rsg.getDate(index);
    case 20:
      return rsg.getLocale(index);
    default:
      return null;
    }
  }

  final Configuration getConfiguration2() {
    return getClassMapper().getPersistenceManagerFactory().getConfiguration();
  }

  /** Mappers whose columns support ordering override this. */
  public void addOrdering(SQLSession session, boolean ascending) {
    throw new JDOUserException("Field " + field.getName() + " of "
        + field.getOwner().getName()
        + " is mapped to a BLOB/CLOB or"
        + " any other type of data base column"
        + " that doesn't support ordering");
  }

  /** Field columns resolved against the select of the session. */
  public final Column[] getQueryColumns(SQLSession session, int orderSelectionOnly) {
    // Subclasses pick columns through getColumnsFor(). The base ignores the argument.
    Column[] ret = getColumnsFor(orderSelectionOnly);

    return session.getSelect().resolveColumns(ret);
  }

  protected Column[] getColumnsFor(int orderSelectionOnly) {
    return columns;
  }

  public abstract boolean accepts(FieldMetaData fmd);

  public abstract void bindInsert(SQLSession session);

  public abstract void bindUpdate(SQLSession session);

  /** Do nothing by default. */
  public void afterInsert(SQLSession session) {
  }

  /** Do nothing by default. */
  public void afterUpdate(SQLSession session) {
  }

  public void beforeDelete(SQLSession session) {
  }

  /**
   * Saves relation info on a column if relation info creation is enabled
   * in the configuration.
   * @see com.pridevia.jcredo.orm.ColumnRoles
   * @see com.pridevia.jcredo.orm.RelationInfo
   */
  protected final void registerRelation(Column col, RelationInfo info) {
    // Nothing is recorded when relation info is disabled. The field is set on the info before it
    // is attached and before the hook runs.
    if (getConfiguration2().getCreateRelInfo()) {
      info.setField(field);
      col.addRelationInfo(info);
      onRelation(col, info);
    }
  }

  /** Hook for subclasses, called after a relation is registered. */
  protected void onRelation(Column col, RelationInfo info) {
  }

  /**
   * Retrieves order of a mapper. Smaller values come first.
   * Default order is '10'.
   */
  protected int getOrder() {
    // Used by ORDER_COMPARATOR.
    return 10;
  }

  public abstract void loadField(OriginData oids, SQLSession session)
      throws SQLException;
}
