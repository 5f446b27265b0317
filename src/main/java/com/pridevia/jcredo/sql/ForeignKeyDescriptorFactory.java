/*
 * Builds one SqlConnectionManager.FKDescriptor from the current row of an imported-keys metadata
 * result set.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jdbc.RowObjectFactory;

import java.sql.ResultSet;
import java.sql.SQLException;

class ForeignKeyDescriptorFactory
  implements RowObjectFactory {
  public final Object createObject(ResultSet rs) throws SQLException {
    return new SqlConnectionManager.FKDescriptor(rs);
  }
}
