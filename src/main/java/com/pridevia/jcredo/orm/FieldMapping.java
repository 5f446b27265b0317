package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.SQLSession;

import java.sql.SQLException;

/**
 * Represents the mapping for a single field mapper.
 */
public interface FieldMapping extends Cloneable {

  /**
   * Initialize mapping instance with field metadata and data base dictionary.
   *
   * @param fmd the meta-data instance of field this mapper will handle.
   * @param dict the dictionary of underlying database.
   */
  public void init(FieldMetaData fmd, DBDictionary dict);

  /**
   * Determine if this mapper can handle the field.
   */
  public boolean accepts(FieldMetaData fmd);

  /**
   * Returns a copy of this mapper. AbstractFieldMapping refuses to copy a copy of an initialized
   * mapper.
   */
  public Object clone();

  public FieldMetaData getField();

  public ClassMapper getClassMapper();

  public ClassMapper getMapper2();

  /**
   * AbstractFieldMapping always returns -1 here and does not let subclasses change it.
   */
  public byte getChangeFieldType();

  /**
   * Bind the field value for an insert.
   */
  public void bindInsert(SQLSession session);

  /**
   * Bind the field value for an update.
   */
  public void bindUpdate(SQLSession session);

  /**
   * Hook called before the row is deleted. AbstractFieldMapping leaves it empty.
   */
  public void beforeDelete(SQLSession session);

  /**
   * Hook called after the row is updated. AbstractFieldMapping leaves it empty.
   */
  public void afterUpdate(SQLSession session);

  /**
   * Hook called after the row is inserted. AbstractFieldMapping leaves it empty.
   */
  public void afterInsert(SQLSession session);

  /**
   * Prepare for query. Bindings are performed during result processing.
   *
   * @return true if need a binding; false if it is to remain unbound.
   */
  public boolean prepareQuery(SQLSession session);

  /**
   * Reads this field from the current result set row and stores it in oids at the field's index.
   */
  public void loadField(OriginData oids, SQLSession session) throws SQLException;

  /**
   * Adjust ordering with fields this mapper handles; the query passes true for ascending.
   */
  public void addOrdering(SQLSession session, boolean ascending);

  /**
   * Collect columns added to select builder.
   */
  public Column[] getQueryColumns(SQLSession session, int idx);

  /**
   * Determine whether this mapper is responsible for the field or not.
   *
   * @return true if the field of <code>cmd</code> with the same name is the
   * field this mapper represents; <code>false</code> otherwise.
   */
  public boolean canLoad(ClassMetaData cmd);

  /**
   * Check if this mapper maps primary key field.
   */
  public boolean isPrimary();

  // ~ Static fields/initializers ---------------------------------------------

  public static final int FLAG_ONE = 0x00000001;

  /**
   * Each flag has its own bit, so flags can be combined with bitwise OR and tested separately.
   */
  public static final int FLAG_TWO = 0x00000002;
}
