package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.dbschema.ResultSetGetter;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.UpdateEntry;

import java.io.Serializable;
import java.sql.SQLException;

import javax.jdo.JDOUserException;

/**
 * Generic mapper for object fields that are neither embedded nor explicit
 * LOBs. Persistence-capable values are stored by their object ids. When the
 * <code>pc-only</code> extension is true, ids are stored as strings and only
 * persistence-capable values (or nulls) are allowed; otherwise other values
 * <strong>must</strong> be serializable.
 */
final class ObjectFieldMapping
    extends SingleColumnMapping {

  // ~ Instance fields --------------------------------------------------------

  /**
   * indicator of a way of persisting objects.
   */
  private boolean pcOnly;

  // ~ Methods ----------------------------------------------------------------

  /** @see AbstractFieldMapping#getTypeCode(). */
  protected final byte getTypeCode() {
    // The column type depends on pcOnly, so pcOnly must be set before the column is created.
    return pcOnly ? (byte) 18 : (byte) 30;
  }

  /** @see FieldMapping#accepts(FieldMetaData). */
  public final boolean accepts(FieldMetaData fmd) {
    return fmd.getType() == 29
        && !fmd.isExplicitLob()
        && !fmd.isEmbedded();
  }

  public final void createColumns() {
    // Set before the superclass creates columns, because the new column takes its type from
    // getTypeCode(), which reads this flag.
    pcOnly = field.getBooleanExtension("pc-only", false);
    super.createColumns();
  }

  protected final Column[] getColumns() {
    // Only the string id column is offered for indexing. Without pc-only, index-name yields no
    // index for this field.
    if (pcOnly) {
      return super.getColumns();
    }

    return null;
  }

  /**
   * With pc-only the descriptor is stored as its string form. Otherwise the descriptor object
   * itself is stored.
   */
  private final Object wrapObjectId(Object pc) {
    ObjectIDDescr result = new ObjectIDDescr(pc);

    if (pcOnly) {
      return result.toString();
    } else {
      return result;
    }
  }

  protected final boolean isColumnFlagged() {
    return false;
  }

  protected final void bindFieldValue(UpdateEntry row, SQLSession session) {
    Object pc = session.getStateManager().getField(field.getIndex());
    Object value = null;

    // Branch order matters: a persistent value with an object id is stored by id before the
    // Serializable check. A persistent object that is also Serializable therefore goes in as an
    // id.
    if (pc == null) {
      //null is kept as is
    } else if (getObjectId(pc) != null) {
      value = wrapObjectId(pc);
    } else if (pcOnly) {
      throw new JDOUserException("Cannot set field: '"
          + field.getFullName()
          + "' to non-persistence Class and extension pc-only set to true",
          pc);
    } else if (pc instanceof Serializable) {
      value = pc;
    } else {
      throw new JDOUserException("Cannot set field: '"
          + field.getFullName()
          + "' to a non persistence capable or serializable"
          + " (java.io.Serializable) instance");
    }

    row.addColumn(getColumn(), value);
  }

  public final void loadField(OriginData oids, SQLSession session)
      throws SQLException {
    int index = field.getIndex();
    ResultSetGetter rsg = session.getResultSetGetter();
    Object value = null;
    String idString = null;
    // With pc-only this is an id string. Otherwise it is either an ObjectIDDescr or a plain
    // deserialized value.
    Object tmp = rsg.getObject(getColumn().getType(), super.position);
    boolean wasLoaded = false;
    ObjectIDDescr descr = null;

    if (pcOnly) {
      if (tmp == null) {
        value = null;
      } else {
        idString = tmp.toString();
        descr = new ObjectIDDescr(idString);
      }
    } else if (tmp instanceof ObjectIDDescr) {
      descr = (ObjectIDDescr) tmp;
    } else {
      value = tmp;
    }

    //resolve the object id class and rebuild the object id
    if (descr != null) {
      // The id class name is resolved relative to the class whose row is being loaded.
      Class cls = session.getPersistenceManager()
                         .createResolver(oids.getClazz())
                         .forName(descr.clazz);

      if (cls == null) {
        throw new JDOUserException("Cannot resolve class: " + descr.clazz,
            descr.clazz);
      }

      value = session.getPersistenceManager().newObjectIdInstance(cls, descr.asString);
      // Only a rebuilt object id counts as loaded. Plain values and nulls are passed with
      // wasLoaded false.
      wasLoaded = (value != null);
    }

    oids.setField(index, value, wasLoaded);
  }
}
