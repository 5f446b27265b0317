/*
 * Turns each row of a JDBC getColumns result into a Column added to the given Table, reading
 * column size, decimal digits and nullability by standard index; rows whose table name does not
 * match return null instead.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jdbc.RowObjectFactory;

import java.sql.ResultSet;
import java.sql.SQLException;

class ColumnLoader
  implements RowObjectFactory {
  private final Schema tableBuilder;
  private final Table table;
  private final String tableName;

  ColumnLoader(Schema schema, String name, Table columnTable) {
    this.tableBuilder = schema;
    this.tableName = name;
    this.table = columnTable;
  }

  public final Object createObject(ResultSet rs) throws SQLException {
    String rowTableName = rs.getString(3);
    Column column = null;
    // getColumns takes a table name pattern, so rows for other tables can come back;
    // Schema.namesMatch filters them out.
    if (this.tableBuilder.namesMatch(this.tableName, rowTableName)) {
      String columnName = rs.getString(4);
      column = this.table.addColumn(columnName, -1);
      column.setLength(rs.getInt(7));
      column.setScale(rs.getInt(9));
      if (rs.getInt(11) == 1)
        column.setAllowNull(true);
    }
    return column;
  }
}
