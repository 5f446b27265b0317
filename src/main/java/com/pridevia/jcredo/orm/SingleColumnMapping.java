/*
 * Maps a field held in one column of its owner's row, kept as the first entry of columns. Inserts
 * and updates bind the field's value, produced by the subclass's bindFieldValue, into the row set
 * of that column's table. Loading reads the value back from the result set at position.
 * prepareQuery must run before loadField, since it adds the column to the select after the
 * superclass has recorded position. Ordering becomes an ORDER BY on the column itself, except for
 * LOB columns, which fall back to the superclass's ordering.
 */
package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.UpdateEntry;

import java.sql.SQLException;

/**
 * Base mapper for fields stored in one column of the owner's row. Subclasses decide the value
 * written through bindFieldValue; the value read back comes from getResultValue.
 */
public abstract class SingleColumnMapping
    extends AbstractFieldMapping {

  // ~ Methods ----------------------------------------------------------------

  /** @return the column of this field. */
  public final Column getColumn() {
    // Only index 0 of columns is used by this class.
    return columns[0];
  }

  /** The single column is the one to index. */
  protected Column[] getColumns() {
    return columns;
  }

  /**
   * Tells if the column can be used in an ORDER BY; LOB columns can not.
   */
  protected boolean isColumnFlagged() {
    return !getColumn().isLobType();
  }

  /**
   * Adds the value of the field to the insert or update of the column's table.
   */
  protected abstract void bindFieldValue(UpdateEntry row, SQLSession session);

  public void bindInsert(SQLSession session) {
    // Inserts bind into the field set of the column's table; updates bind into the load set.
    bindFieldValue(session.getFieldSet(getColumn().getOwner()), session);
  }

  public void bindUpdate(SQLSession session) {
    bindFieldValue(session.getLoadSet(getColumn().getOwner()), session);
  }

  /** @see FieldMapping#prepareQuery(SQLSession). */
  public boolean prepareQuery(SQLSession session) {
    // When the superclass declines the query, no column is added to the select and false is passed
    // on.
    if (!super.prepareQuery(session)) {
      return false;
    }

    // Added after super.prepareQuery() has recorded position, so position points at this column.
    session.getSelect().addColumn(getColumn());

    return true;
  }

  public void loadField(OriginData oids, SQLSession session)
      throws SQLException {
    // Reads the column at position, the index recorded in prepareQuery, and stores it under the
    // field's index in oids.
    oids.setField(field.getIndex(),
        getResultValue(session.getResultSetGetter(), position), false);
  }

  public void addOrdering(SQLSession session, boolean ascending) {
    if (!isColumnFlagged()) {
      super.addOrdering(session, ascending);
      return;
    }
    session.getSelect().addOrderBy(getColumn(), ascending);
  }

  /** The value is read from the owner's row, so the field can be fetched with it. */
  public boolean isPrimary() {
    return true;
  }
}
