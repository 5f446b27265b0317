package com.pridevia.jcredo.orm;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.sql.SQLSession;

import java.sql.SQLException;

/**
 * Mapper for explicit LOB fields other than strings, for fields of type 28
 * and for embedded fields of type 22; values are loaded as BLOBs.
 */
class BlobFieldMapping
    extends ColumnFieldMapping {

  // ~ Methods ----------------------------------------------------------------

  protected byte getTypeCode() {
    return 30;
  }

  public void loadField(OriginData oids,
      SQLSession session)
      throws SQLException {
    // Always read as a Blob at position, and passed as not loaded.
    oids.setField(field.getIndex(),  session.getResultSetGetter().getBlob(position), false);
  }

  public boolean accepts(FieldMetaData fmd) {
    if (!super.accepts(fmd)) {
      return false;
    }
    
    // Type 18 is excluded even for explicit LOBs, so ClobFieldMapping can take it.
    if (fmd.getType() == 18) {
      return false;
    }
    
    if (fmd.isExplicitLob()) {
      return true;
    } 
    
    return (28 == fmd.getType()) || (22 == fmd.getType() && fmd.isEmbedded());
  }
}
