/*
 * Declares the backing store operations: transaction begin, commit, rollback and flush, loading
 * and initialising state managers, creating ids, extents and objects, reading versions, and
 * caching query results.
 */
package com.pridevia.jcredo.core;

import com.pridevia.jcredo.core.lifecycle.State;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;

import javax.jdo.Extent;

public interface Store {

    /**
     * transaction
     */
    void begin(boolean optimistic);

    void rollback();

    void close();

    void reopen();

    /**
     * commit, flush and postTwoPhaseCommit return problems as Throwable arrays.
     */
    Throwable[] commit(Collection sms);

    /**
     * resource management
     */
    boolean load(StateManagerImpl stateManager, ClassMetaData classMetaData);

    void loadLazy(StateManagerImpl stateManager, Collection fields);

    boolean exists(Object oid, ClassMetaData classMetaData);

    boolean init(StateManagerImpl stateManager, Object oid, State state, ClassMetaData classMetaData);

    IDKey createId(ClassMetaData classMetaData);

    Extent getExtent(ClassMetaData classMetaData, boolean subclasses);

    Comparable getVersion(ClassMetaData classMetaData, Object oid);

    Object createObject(String className, Object oid);

    /**
     * query
     */
    Date getTransactionTime();

    void cacheQuery(Object queryKey, Collection result, boolean empty);

    Object getCacheResult(Object queryKey);

    /**
     * Unlike the other calls, this one declares SQLException, and postTwoPhaseCommit takes the
     * outcome flag.
     */
    void preTwoPhaseCommit(Collection sms) throws SQLException;

    Throwable[] postTwoPhaseCommit(boolean success);

    Throwable[] flush(Collection sms);

    boolean canFlush();

    Collection createResultCollection(Object queryKey);
}
