/*
 * Exposes a JDBC ResultSet as a read-only random-access List whose element i is built by a
 * subclass's loadCurrent after moving the cursor to row i+1. Loaded elements go into a SoftCache
 * keyed by 1-based row number, and null values are stored as a sentinel so a cached null differs
 * from a missing entry. A cache miss in get loads the requested row, then prefetches the rows that
 * follow it. moveTo keeps the highest possible row in lastIndex and records the list size when
 * stepping forward hits the end.
 */
package com.pridevia.jdbc;

import com.pridevia.util.IntegerProvider;
import com.pridevia.util.SoftCache;

import java.io.ObjectStreamException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

public abstract 
class LazyResultList 
    extends AbstractList
    implements ResultSetList, // meaning read-only
               RandomAccess {
  private static final Object NULL_SENTINEL = new Object();
  //-------------------------------------------------------------------------
  public LazyResultList(ResultSet rs) throws SQLException {
    this(rs, -1); // negative => prefetch size is the result set's fetch size
  }
  
  public LazyResultList(ResultSet rs, int prefetchSize) throws SQLException {
    this.resultSet = rs;
    this.cache = new SoftCache(7);
    
    // A resulting size of 0 leaves prefetchBuffer null, and get then skips prefetching.
    this.prefetchSize = Math.max(0, prefetchSize < 0 
                                  ? rs.getFetchSize() 
                                  : prefetchSize);
    
    if (this.prefetchSize > 0)
      this.prefetchBuffer = new Object[this.prefetchSize];
    else
      this.prefetchBuffer = null;
    
    this.knownSize = -1;
    // Integer.MAX_VALUE means no upper bound on row numbers is known yet; moveTo lowers it when a
    // move fails.
    this.lastIndex = Integer.MAX_VALUE;
  }
  //---------------------------------------------------------------------------
  public final int size() {
    if (knownSize >= 0) return knownSize;
    
    try {
      int sz = countRows();
      setKnownSize(sz);
      return sz;
    }
    catch (SQLException e) {
      onSQLException(e);
      return -1;
    }
  }

  /**
   * An index beyond the last row surfaces as IndexOutOfBoundsException from checkIndex.
   */
  public final Object get(int rowNo) {
    checkReopen();
    
    Object ret;
    // List indices are 0-based while JDBC rows start at 1, so index 0 reads row 1.
    rowNo++;
    
    Integer row = IntegerProvider.get(rowNo);
    ret = cache.get(row);
    
    // A miss loads the row and then prefetches the rows after it; a hit skips both.
    if (ret == null) {
      ret = loadElement(row);
      
      if (prefetchSize > 0) {
        try {
          prefetch(rowNo);
        } 
        catch (SQLException e) {
          onSQLException(e);
        }
      }
    }
    
    // Turns the sentinel back into the null that loadCurrent returned.
    ret = ret == NULL_SENTINEL ? null : ret;
    onElementLoaded(row, ret);
    return ret;
  }
  
  /**
   * With a known size, rows are prefetched only when the next row is not cached. For size 10,
   * rowNo 8 and prefetchSize 5, len is min(5, 2), so rows 9 and 10 load. With an unknown size,
   * rows are visited forward until prefetchSize of them are loaded or moveTo reports no further
   * row. loadElement also stores each prefetched row in the cache.
   */
  protected final void prefetch(int rowNo)
                         throws SQLException {
    Arrays.fill(prefetchBuffer, null);
    if (knownSize >= 0) {
      int len = 0;
      
      // check if following rows doesn't exist
      // in cache
      boolean cond = cache.get(IntegerProvider.get(rowNo + 1)) == null;
      if (cond) {
        // size is known, so the number of remaining rows is known too
        len = Math.min(prefetchSize, size() - rowNo);
      }
      
      // rowNo now names the first row after the one just requested.
      rowNo++;
      for (int i = 0; i < len; i++)
        prefetchBuffer[i] = loadElement(IntegerProvider.get(rowNo + i));
    }
    else {
      int i = 0;
      int row = rowNo + 1;
      for (; i < prefetchSize; row++) {
        boolean isNext = moveTo(row);
        if (isNext) 
          prefetchBuffer[i++] = loadElement(IntegerProvider.get(row));
        else
          break;
      }
    }
  }
  //---------------------------------------------------------------------------
  protected void onElementLoaded(Integer rowIndex, Object value) {}
  protected void onSQLException(SQLException e) {}
  //---------------------------------------------------------------------------
  protected abstract Object loadCurrent() throws SQLException;
  //---------------------------------------------------------------------------
  private final void checkIndex(int rowNo) throws SQLException {
    if (!moveTo(rowNo))
      throw new IndexOutOfBoundsException(String.valueOf(rowNo));
  }

  /**
   * Positions the cursor on a 1-based row and reports whether it exists, and row 0 is never a
   * valid row. A step of exactly one row forward uses next(), and any other move uses absolute().
   * A failed move lowers lastIndex to rowNo-1, so later requests beyond it return false without
   * touching the cursor. When the failure came from next(), the last row is known exactly and
   * becomes the size.
   */
  private final boolean moveTo(int rowNo) throws SQLException {
    if (rowNo > lastIndex)
      return false;
    
    int pos = resultSet.getRow();
    if (pos == rowNo) return rowNo != 0;
    
    boolean ret;
    // getRow() also reports 0 after the last row, where next() cannot reach row 1.
    boolean onlyNext = (rowNo == pos + 1) && !(pos == 0 && resultSet.isAfterLast());
    ret = onlyNext 
            ? resultSet.next()
            : resultSet.absolute(rowNo);
    
    if (!ret) {
      lastIndex = rowNo - 1;
      if (onlyNext) 
        setKnownSize(lastIndex);
    }
        
    return ret;
  }

  /**
   * Returns the stored value, which is the sentinel for a null row. An SQL failure goes to
   * onSQLException and yields null. Any other exception from loadCurrent is rethrown wrapped in
   * RuntimeException. A missing row lets IndexOutOfBoundsException from checkIndex propagate.
   */
  private final Object loadElement(Integer row) {
    Object v;
    try {
      checkIndex(row);
      try {
        v = loadCurrent();
        v = v == null ? NULL_SENTINEL : v;
        
        cache.put(row, v);
        return v;
      }
      catch (SQLException e) {
        onSQLException(e);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    catch (SQLException e) {
      onSQLException(e);
    }
    
    return null;
  }
  
  protected abstract void reopen();
  
  /**
   * Whenever the closed flag is set, the subclass's reopen runs before an element is read or rows
   * are counted.
   */
  public final void checkReopen() {
    if (closed) reopen();
  }
  //---------------------------------------------------------------------------
  public final boolean isSizeKnown() {
    return knownSize >= 0;
  }
  
  /**
   * Also sets lastIndex, so moveTo refuses rows past the size without moving the cursor.
   */
  protected void setKnownSize(int knownSize) {
    this.knownSize = knownSize;
    this.lastIndex = knownSize;
  }

  protected int countRows() throws SQLException {
    checkReopen();
    return ResultSets.countRows(resultSet);
  }

  public final Iterator iterator() {
    return new Iter();
  }
  
  protected void closeResultSet() throws SQLException {
    resultSet.close();
  }
  
  class Iter implements Iterator {
    int pos;
    private final LazyResultList owner = LazyResultList.this;

    Iter() {}
    
    /**
     * pos is the 0-based index handed to get; an IndexOutOfBoundsException for a missing row
     * becomes NoSuchElementException, keeping it as the cause.
     */
    public final Object next() {
      try {
        return owner.get(pos++);
      } catch (IndexOutOfBoundsException ex) {
        throw (NoSuchElementException)
                new NoSuchElementException().initCause(ex);
      }
    }

    /**
     * With a known size the answer is pos < size. Otherwise it checks the cache for row pos+1, the
     * 1-based row of the next element, and failing that tries to move the cursor there, which may
     * also fix the size.
     */
    public final boolean hasNext() {
      boolean ret;
      
      if (LazyResultList.knownSizeOf(owner) >= 0) {
        ret = owner.size() > pos;
      }
      else {
        try {
          int cursor = pos + 1;
          ret = owner.cache.get(IntegerProvider.get(cursor)) != null 
                || LazyResultList.seekTo(owner, cursor);
        } 
        catch (SQLException ex) {
          owner.onSQLException(ex);
          ret = false;
        }
      }
      return ret;
    }

    public final void remove() {
      throw new UnsupportedOperationException(
                  "collection is not modifiable");
    }
  }
  //-------------------------------------------------------------------------
  public void close() throws SQLException {
    closed = true;
    cache.clear();
    if (prefetchBuffer != null)
      Arrays.fill(prefetchBuffer, null);
    
    closeResultSet();
  }

  public final boolean isClosed() {
    return closed;
  }
  
  /**
   * Serialization writes the list built by ResultSets.snapshot in place of this object.
   */
  public final Object writeReplace() 
                      throws ObjectStreamException {
    return ResultSets.snapshot(this);
  }
  //-------------------------------------------------------------------------
  static final int knownSizeOf(LazyResultList l) {
    return l.knownSize;
  }
  
  static final boolean seekTo(LazyResultList l, int index) 
                               throws SQLException {
    return l.moveTo(index);
  }
  //-------------------------------------------------------------------------
  protected final ResultSet resultSet;
  protected final SoftCache cache;
  
  protected final int prefetchSize;
  private final Object[] prefetchBuffer;
  
  private int lastIndex;
  private int knownSize;
  protected volatile boolean closed;
}
