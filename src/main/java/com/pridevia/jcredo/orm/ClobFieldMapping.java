/*
 * Loads string fields declared as explicit LOBs from CLOB columns. It keeps the single-column
 * insert, update and select handling of ColumnFieldMapping and only changes the column type code
 * and how the value is read.
 */
package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.dbschema.ResultSetGetter;
import com.pridevia.jcredo.sql.SQLSession;

import java.sql.SQLException;

/**
 * Mapper for string fields declared as explicit LOBs, stored in CLOB
 * columns.
 */
final class ClobFieldMapping
    extends ColumnFieldMapping {

  // ~ Constructors -----------------------------------------------------------

  public ClobFieldMapping() {
  }

  // ~ Methods ----------------------------------------------------------------

  /**
   * @see com.pridevia.jcredo.orm.FieldMapping#loadField(com.pridevia.jcredo.core.OriginData, SQLSession)
   */
  public final void loadField(OriginData oids, SQLSession session)
      throws SQLException {
    int index = field.getIndex();
    ResultSetGetter rsg = session.getResultSetGetter();
    // prepareQuery set position to the select's column count plus one just before adding this
    // column, so it points at this field's column.
    Object value = rsg.getClob(super.position);

    oids.setField(index, value, false);
  }

  protected final byte getTypeCode() {
    return 31;
  }

  public final boolean accepts(FieldMetaData fmd) {
    // BlobFieldMapping refuses type 18, so explicit-LOB strings come only here.
    return super.accepts(fmd)
        && (18 == fmd.getType()) && fmd.isExplicitLob();
  }
}
