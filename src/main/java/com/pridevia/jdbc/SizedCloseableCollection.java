/*
 * A collection over query rows that reports whether its size is known and can be closed.
 */
package com.pridevia.jdbc;

import java.sql.SQLException;
import java.util.Collection;

public interface SizedCloseableCollection extends Collection {
  public boolean isSizeKnown();
  public boolean isClosed();
  public void close() throws SQLException;
}
