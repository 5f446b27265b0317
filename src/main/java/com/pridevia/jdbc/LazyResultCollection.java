/*
 * Presents a JDBC ResultSet as a read-only collection whose elements a subclass builds on demand
 * in loadAt, keeping them in an index-addressed cache list. The iterator drives the cursor.
 * hasNext consults a one-element lookahead, then the cache, then the outcome of moving the cursor
 * with next(). The iterator's next loads and caches the element for the new index. The nextResult
 * flag carries the cursor outcome between these calls and is cleared after each load, so the
 * following hasNext moves the cursor again. Size is counted once by scrolling the result set and
 * then kept, and serialization writes a plain list snapshot instead.
 */
package com.pridevia.jdbc;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract 
class LazyResultCollection 
    extends AbstractCollection
    implements SizedCloseableCollection,
               Serializable {
  
  /**
   * knownSize starts at -1, meaning the row count has not been computed yet; isSizeKnown tests for
   * a non-negative value.
   */
  public LazyResultCollection(ResultSet resultSet) {
    this.resultSet = resultSet;
    this.knownSize = -1;
  }
  //-------------------------------------------------------------------------
  //                 cache methods
  //-------------------------------------------------------------------------
  protected final ArrayList newBuffer() {
    if (isSizeKnown()) {
      return new ArrayList(size());
    }
    else {
      return new ArrayList(256);
    }
  }
  
  /**
   * Returns null both for an index past the cache end and for a slot padded with null, so callers
   * also compare against cache.size() to tell a cached null from a missing entry.
   */
  protected Object getCached(int indexAt) {
    return cache != null && cache.size() > indexAt
         ? cache.get(indexAt)
         : null;
  }
  
  /**
   * Indices past the end are reached by padding: with 2 cached entries, putCached(5, v) appends
   * null at 2, 3 and 4 and then v at index 5.
   */
  protected void putCached(int indexAt, Object value) {
    if (cache == null)
      cache = newBuffer();
    
    int sz = cache.size();
    if (indexAt < sz)
      cache.set(indexAt, value);
    else if (indexAt == sz)
      cache.add(value);
    else {
      for (; sz < indexAt; sz++) {
        cache.add(null);
      }
      cache.add(value);
    }
  }
  
  protected void setKnownSize(int knownSize) {
    this.knownSize = knownSize;
  }
  //-------------------------------------------------------------------------
  protected abstract Object loadAt(int index) throws SQLException;
  
  /**
   * Counts by jumping to the last row and back, so the result set must be scrollable.
   */
  protected int fetchCount() throws SQLException {
    return ResultSets.countRows(resultSet);
  }
  
  protected final void onAdvance() throws SQLException {
    
  }
  
  protected final void failClosed() {
    throw new RuntimeException("closed");
  }
  //-------------------------------------------------------------------------
  //          Collection implementation
  //-------------------------------------------------------------------------
  public final int size() {
    if (isSizeKnown()) {
      return knownSize;
    }
    else {
      try {
        return knownSize = fetchCount();
      }
      catch (SQLException ex) {
        handleError(ex);
        return 0;
      }
    }
  }
  //---------------------------------------------------------------------------
  protected final boolean advance() throws SQLException {
    this.checkOpen();
    nextResult = resultSet.next();
    onAdvance();
    
    return nextResult;
  }
  //---------------------------------------------------------------------------
  public final Iterator iterator() {
    return new ObjectIterator();
  }
  //---------------------------------------------------------------------------
  //                 SizedCloseableCollection impl
  //---------------------------------------------------------------------------
  /**
   * override to configure exceptions policy
   */
  protected void handleError(SQLException ex) {
    throw new RuntimeException(ex);
  }
  //---------------------------------------------------------------------------
  public void close() throws SQLException {
    closed = true;
  }

  public final boolean isClosed() {
    return closed;
  }
  
  /**
   * After close, moving the cursor throws RuntimeException("closed"), while elements already
   * cached stay reachable through the iterator.
   */
  public final void checkOpen() {
    if (isClosed()) {
      failClosed(); 
    }
  }
  
  public final boolean isSizeKnown() {
    return knownSize >= 0;
  }
  //---------------------------------------------------------------------------
  protected class ObjectIterator implements Iterator {
    private final LazyResultCollection owner = LazyResultCollection.this;
    int index;
    Object buf;
    
    protected ObjectIterator() {
      // Starting at -1 makes the first lookup target index 0.
      index = -1;
    }
    
    public final boolean hasNext() {
      try {
        if (buf != null) {
          return true;
        }
      
        // Looks ahead one index in the cache; the size comparison also accepts a cached entry that
        // is null.
        buf = owner.getCached(index + 1);
        if (buf != null || (cache != null && cache.size() > index + 1)) {
          return true;
        }
      
        // A null flag means the cursor has not been moved for this element yet, so advance runs
        // once; otherwise the stored outcome is reused.
        return nextResult == null ? advance()
                                  : nextResult;
      } 
      catch (SQLException ex) {
        handleError(ex); 
        return false;
      }
    }

    public final Object next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      
      try {
        index++;
        Object buf;
        
        // goto next buffered obj
        buf = this.buf;
        this.buf = null;
        
        // An element already in the cache is returned without calling loadAt.
        if (buf != null || (cache != null && cache.size() > index))
          return buf; 
        
        // lazy load object
        buf = loadAt(index);
        putCached(index, buf);
        
        // Clearing the flag makes the next hasNext advance the cursor for the following row.
        nextResult = null;
        this.buf = null;
        return buf;
      } 
      catch (SQLException ex) {
        handleError(ex);
      }
      
      return null;
    }
    
    public final void remove() {
      throw new UnsupportedOperationException();
    }
  }
  //---------------------------------------------------------------------------
  public final Object writeReplace()
      throws ObjectStreamException {
    return ResultSets.snapshot(this);
  }
  //-------------------------------------------------------------------------
  static final Boolean nextResultOf(LazyResultCollection instance) {
    return instance.nextResult;
  }
  
  static final Boolean setNextResult(LazyResultCollection instance, 
                                     Boolean nextResult) {
    return instance.nextResult = nextResult;
  }
  //---------------------------------------------------------------------------
  protected ArrayList cache;
  protected final ResultSet resultSet;
  
  private Boolean nextResult;
  
  private int knownSize;
  
  protected volatile boolean closed;
}
