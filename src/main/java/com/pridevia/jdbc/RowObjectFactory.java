/*
 * Builds one object from the current row of a result set.
 */
package com.pridevia.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface RowObjectFactory {
  public Object createObject(ResultSet rs) throws SQLException;
}
