/*
 * Stores fields of type 33 through the field's externalizer. The value is converted by
 * toExternalizable before binding, and both the column type and the result read use the
 * externalizer's type code.
 */
package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.dbschema.ResultSetGetter;
import com.pridevia.jcredo.pub.FieldExternalizer;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.UpdateEntry;

import java.sql.SQLException;

/**
 * Mapper for fields converted by a field externalizer; the column type is
 * taken from the externalizer.
 */
final class ExternalizedFieldMapping
    extends SingleColumnMapping
    implements ValueMapping {

  // ~ Instance fields --------------------------------------------------------

  private FieldExternalizer externalizer;

  // ~ Methods ----------------------------------------------------------------

  public final byte getTypeCode() {
    return externalizer.getType();
  }

  public final boolean accepts(FieldMetaData fmd) {
    return fmd.getType() == 33;
  }

  public final void init(FieldMetaData fmd, DBDictionary dict) {
    // Assigned before super.init, because column creation there may call getTypeCode, which reads
    // the externalizer.
    externalizer = fmd.getFieldExternalizer();

    super.init(fmd, dict);
  }

  public final Object convertValue(Object pc) {
    return externalizer.toExternalizable(pc);
  }

  final Object getResultValue(ResultSetGetter rsg, int index)
      throws SQLException {
    // Uses the externalizer's type code because the base switch on field.getType() has no case for
    // 33 and would return null.
    return rsg.getObject(getTypeCode(), index);
  }

  /**
   * @see com.pridevia.jcredo.orm.SingleColumnMapping#bindFieldValue(UpdateEntry,
   *       SQLSession).
   */
  protected final void bindFieldValue(UpdateEntry row, SQLSession session) {
    Object pc = session.getStateManager().getField(field.getIndex());

    // The column gets the converted form; a null field value is passed to the externalizer as is.
    pc = convertValue(pc);
    row.addColumn(getColumn(), pc);
  }
}
