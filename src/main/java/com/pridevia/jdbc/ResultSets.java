/*
 * Static helpers. snapshot copies a lazy row collection into an ordinary list. countRows counts
 * the rows of a scrollable result set and puts the cursor back where it was.
 */
package com.pridevia.jdbc;

import java.io.ObjectStreamException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.RandomAccess;

public class ResultSets {
  private ResultSets() {}
  
  /**
   * A known size lets the ArrayList copy take the size directly. For random-access collections one
   * pass counts the elements and a second fills an exactly sized ArrayList. Otherwise a single
   * pass fills a LinkedList.
   */
  public static final Object snapshot(SizedCloseableCollection col)
                                      throws ObjectStreamException {
    if (col.isSizeKnown())
      return new ArrayList(col);
    
    if (col instanceof RandomAccess) {
      int i = 0;
      for (Iterator it = col.iterator(); it.hasNext(); it.next(), i++);
      
      ArrayList ret = new ArrayList(i);
      for (Iterator it = col.iterator(); it.hasNext(); ret.add(it.next()));
      
      return ret;
    }

    LinkedList list = new LinkedList();
    for (Iterator it = col.iterator(); it.hasNext(); list.add(it.next()));
    
    return list;
  }
  
  /**
   * @param rs a result set, cursor can be anywhere.
   * 
   * @force SQLException on error
   */
  public static final int countRows(ResultSet rs) throws SQLException {
    // The cursor is saved as a row number plus an after-last flag, because getRow() returns 0 both
    // before the first row and after the last.
    int pos = rs.getRow();
    boolean afterLast = rs.isAfterLast();
    int nrows = 0;
    rs.last();
    try {
      nrows = rs.getRow();
    }
    finally {
      // The finally block restores the cursor even when getRow fails.
      if (afterLast)
        rs.afterLast();
      else if (pos == 0)
        rs.beforeFirst();
      else
        rs.absolute(pos);
    }
    // For an empty result set last() finds no row and getRow gives 0.
    return Math.max(nrows, 0);
  }
}
