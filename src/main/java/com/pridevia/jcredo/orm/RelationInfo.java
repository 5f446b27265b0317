package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.sql.Column;

/**
 * Contains an information about column relation. 
 *
 * @see ColumnRoles
 * @see Column#addRelationInfo(RelationInfo)
 */
public class RelationInfo implements ColumnRoles {

  // ~ Instance fields --------------------------------------------------------

  private byte type;
  private Column column;
  private FieldMetaData field;
  private boolean primarySide;
  /**
   * The two sides are independent flags, and both may be set.
   */
  private boolean secondarySide;

  // ~ Constructors -----------------------------------------------------------

  /** Creates an info without relation type and column. */
  RelationInfo() {
    // setType accepts -1, so this constructor never throws.
    this((byte) -1, null);
  }

  /**
   * @param type the type of relation.
   * @param column the column this info row is attached to.
   */
  public RelationInfo(byte type, Column column) {
    setType(type);
    setColumn(column);
  }

  // ~ Methods ----------------------------------------------------------------

  /**
   * Sets the relation type.
   * 
   * @param type a type of relation: -1 (none), 0 (one-to-one),
   *       1 (one-to-many) or 2 (many-to-many).
   */
  final void setType(byte type) {
    // Only -1 to 2 are accepted. Any other value throws IllegalArgumentException and leaves the
    // type unchanged.
    switch (type) {
    case -1:
    case 0:
    case 1:
    case 2:
      break;
    default:
      throw new IllegalArgumentException();
    }

    this.type = type;
  }

  /** 
   * The type of a relation; -1 if there is none.
   * 
   * @return the relation type.
   */
  public final byte getRole() {
    // Same code as passed to setType: -1, 0, 1 or 2.
    return this.type;
  }

  /** Marks this relation as a collection part. */
  final void setPrimarySide() {
    primarySide = true;
  }

  /**
   * Tells if this relation denotes a collection in this column.
   */
  public final boolean isCollectionRole() {
    return primarySide;
  }

  /** Sets role to reference side. */
  final void setSecondarySide() {
    secondarySide = true;
  }

  /**
   * Tells if this relation denotes a reference in this column.
   */
  public final boolean isReferenceRole() {
    return secondarySide;
  }

  /**
   * Gets column this info is attached to.
   */
  public final Column getRoleColumn() {
    return column;
  }

  final void setColumn(Column col) {
    column = col;
  }

  final void setField(FieldMetaData fmd) {
    this.field = fmd;
  }

  public final FieldMetaData getFieldMetaData() {
    return field;
  }

  private final String describeType() {
    switch (type) {
    case -1:
      return "no-relation";
    case 0:
      return "one2one";
    case 1:
      return "one2many";
    case 2:
      return "many2many";
    default:
      return "?";
    }
  }

  /** View for reading only. */
  public final String toString() {
    StringBuffer bff = new StringBuffer(64);

    // Needs a column. An info made by the no-argument constructor must get one via setColumn
    // before this is called.
    bff.append(describeType()).append(":").append(column.getOwner().getName())
      .append("-").append(column.getName());

    return bff.toString();
  }
}
