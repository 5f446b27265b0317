package com.pridevia.jcredo.excp;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOFatalDataStoreException;

/**
 * This class is a helper class for SQL exceptions mapping.
 * The mapped JDOExceptions are thrown, not returned.
 */
public class SQLExcp {

  private SQLExcp() {}

  public final static void fatal(SQLException sqle) {
    throw new JDOFatalDataStoreException(createMessage(sqle), sqle);
  }

  public final static void regular(SQLException sqle) {
    throw new JDODataStoreException(createMessage(sqle), sqle);
  }
  
  /**
   * Always throws and never returns. A null failedObjects maps to a plain data store exception
   * without a failed object.
   */
  public final static void regular(BatchUpdateException bue, List failedObjects) {
    if (failedObjects == null) {
        regular((SQLException) bue);
    }
    final int updateCounts[] = bue.getUpdateCounts();

    // skip the leading statements that succeeded
    int updateIdx = 0;
    for(final int size = Math.min(updateCounts == null ? 0 : updateCounts.length, failedObjects.size());
        updateCounts != null && updateIdx < size;) {
        if (updateCounts[updateIdx] > 0 || updateCounts[updateIdx] == Statement.SUCCESS_NO_INFO) {
            updateIdx++;
        } else {
            break;
        }
    }
    // If every object succeeded, the first object is blamed. For example, counts {1,1,1}
    // with three objects give index 0, and {1,0} gives index 1.
    if (updateIdx == failedObjects.size()) {
        updateIdx = 0;
    }
    final JDODataStoreException jdodse =
            new JDODataStoreException(createMessage(bue),
                    (SQLException) bue,
                    failedObjects.get(updateIdx));
    throw jdodse;
  }
  
  /**
   * Produces "SQLException: <message>; SQLState: <state>; vendor code: <code>" for any
   * SQLException.
   */
  public final static String createMessage(SQLException sqlexception) {
    return "SQLException: " +
      sqlexception.getMessage() + "; SQLState: " + sqlexception.getSQLState() +
      "; vendor code: " + sqlexception.getErrorCode();
  }

}
