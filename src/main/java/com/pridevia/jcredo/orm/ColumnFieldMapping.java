package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.UpdateEntry;

/**
 * Base mapper for fields stored in a single column, which may be shared
 * among multiple fields.
 */
public abstract class ColumnFieldMapping
    extends AbstractFieldMapping {

  // ~ Methods ----------------------------------------------------------------

  /** @see com.pridevia.jcredo.orm.FieldMapping#accepts(FieldMetaData). */
  public boolean accepts(FieldMetaData fmd) {
    return true;
  }

  /**
   * Overriding to indicate that this mapper implementation can share
   * columns among multiple fields.
   */
  protected final boolean allowsExistingColumn() {
    // createColumn then reuses an existing column of the same name, logging a warning for non-key
    // fields.
    return true;
  }

  /**
   * The value is written unconverted into the first column.
   */
  final void setColumnValue(UpdateEntry row, SQLSession session) {
    Object value = session.getStateManager().getField(field.getIndex());

    row.addColumn(columns[0], value);
  }

  /** @see FieldMapping#prepareQuery(com.pridevia.jcredo.sql.SQLSession). */
  public final boolean prepareQuery(SQLSession session) {
    if (!super.prepareQuery(session)) {
      return false;
    }

    // Added after super.prepareQuery() has recorded position, so position points at this column.
    session.getSelect().addColumn(columns[0]);

    return true;
  }

  public final void bindInsert(SQLSession session) {
    // Inserts bind into the field set of the column's table; updates bind into the load set.
    setColumnValue(session.getFieldSet(columns[0].getOwner()), session);
  }

  public final void bindUpdate(SQLSession session) {
    setColumnValue(session.getLoadSet(columns[0].getOwner()), session);
  }
  
}
