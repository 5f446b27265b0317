/*
 * Implements a JDO Transaction on top of a PersistenceManagerImpl. Most public methods run between
 * enter() and leave() on the manager. markClosed stores a ClosedException and drops the manager,
 * so later getImpl or enter calls throw its user exception. commit runs preCommit,
 * beforeCompletion, the manager's commit, a rollback on failure, afterCompletion with the outcome,
 * and postCommit; the committing flag is set throughout.
 */
package com.pridevia.jcredo.core;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.excp.ClosedException;
import com.pridevia.jcredo.excp.TransactionViolatedException;

import javax.jdo.JDOException;
import javax.jdo.JDOFatalException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Transaction;
import javax.transaction.Synchronization;

public class TransactionImpl implements Transaction {

    /**
     * These are passed to afterCompletion and equal the javax.transaction.Status committed and
     * rolled-back values.
     */
    protected static final int COMMIT = 3;
    protected static final int ROLLBACK = 4;
    private PersistenceManagerImpl manager;
    private Synchronization synchronization;
    private boolean restoreValues;
    private boolean retainValues;
    private boolean nontransactionalRead;
    private boolean nontransactionalWrite;
    /**
     * Set by markClosed. Being volatile, it is seen by getImpl on other threads.
     */
    private volatile ClosedException closedException;
    private boolean optimistic;
    private boolean committing;

    public TransactionImpl(PersistenceManagerImpl manager) {
        this.manager = manager;
    }

    protected PersistenceManagerImpl getImpl() {
        if (closedException != null)
            throw closedException.getUserException();
        return manager;
    }

    void markClosed(ClosedException ce) {
        closedException = ce;
        manager = null;
    }

    void applyConfiguration(Configuration configuration) {
        setOptimistic(configuration.getOptimistic());
        setNontransactionalRead(configuration.getNontransactionalRead());
        setNontransactionalWrite(configuration.getNontransactionalWrite());
        setRestoreValues(configuration.getRestoreValues());
        setRetainValues(configuration.getRetainValues());
    }

    /**
     * A NullPointerException here, for example from a manager already nulled, is reported as the
     * stored closed exception. When none is stored, a fresh ClosedException's user exception is
     * thrown.
     */
    protected void enter() {
        try {
            getImpl().enter();
        }
        catch(NullPointerException npe) {
            throw (closedException != null) ? closedException.getUserException() : new ClosedException().getUserException();
        }
    }

    /**
     * Uses the field directly, so it must follow a successful enter. Every caller does so in a
     * finally block.
     */
    protected void leave() {
        manager.leave();
    }

    public void begin() {
        enter();
        try {
            // The optimistic flag in effect at begin is passed to the manager.
            getImpl().beginTransaction(optimistic);
        } finally {
            leave();
        }
    }

    protected void preCommit() {
        // The transaction is checked before the flag is set, so a call outside a transaction
        // leaves committing false.
        manager.requiresTransaction();
        committing = true;
    }

    protected void postCommit() {
        committing = false;
    }

    protected boolean isCommiting() {
        return committing;
    }

    /**
     * A RuntimeException from beforeCompletion becomes a JDOException. In commit this is thrown
     * before commitTransaction and outside the afterCompletion finally block, so neither runs.
     */
    protected void fireBeforeCompletion() {
        try {
            if (synchronization != null)
                synchronization.beforeCompletion();
        } catch (RuntimeException e) {
            throw new JDOException("beforeCompletion() throws exception; commit aborted", e);
        }
    }

    /**
     * On commit, a failing afterCompletion is wrapped in a JDOException. On rollback its exception
     * propagates unchanged.
     */
    protected void fireAfterCompletion(boolean commit) {
        if (synchronization == null)
            return;
        if (commit) {
            try {
                synchronization.afterCompletion(COMMIT);
            } catch (RuntimeException e) {
                throw new JDOException("After completion failed but commit was successful", e);
            }
        } else {
            synchronization.afterCompletion(ROLLBACK);
        }
    }

    public void commit() {
        enter();
        try {
            preCommit();
            try {
                boolean success = false;
                fireBeforeCompletion();
                try {
                    manager.commitTransaction();
                    success = true;
                } catch (JDOFatalException e) {
                    // A fatal error triggers a full rollback whose own errors are swallowed, so
                    // the original fatal exception is the one rethrown.
                    try {
                        manager.rollbackTransaction();
                    } catch (Exception e2) {
                    }
                    throw e;
                } catch (JDOException e) {
                    // Any other JDOException rolls back only the data store.
                    manager.getDataStore().rollback();
                    throw e;
                } finally {
                    // This runs on every exit from the commit attempt. An exception thrown here
                    // replaces one already propagating.
                    fireAfterCompletion(success);
                }
            } finally {
                // Clears committing even after a failed commit, so setSynchronization is allowed
                // again.
                postCommit();
            }
        } finally {
            leave();
        }
    }

    public void rollback() {
        enter();
        try {
            manager.requiresTransaction();
            manager.rollbackTransaction();
            fireAfterCompletion(false);
        } catch(RuntimeException e) {
            // Non-JDO runtime exceptions are wrapped as JDOUserException. afterCompletion(false)
            // fires only after rollbackTransaction returned normally.
            throw (e instanceof JDOException) ? e : new JDOUserException("rollback error", e);
        } finally {
            leave();
        }
    }

    public boolean isActive() {
        // Unlike the option setters, this does not enter or leave the manager.
        return getImpl().isInTransaction();
    }

    public void setNontransactionalRead(boolean nontransactionalRead) {
        enter();
        try {
            this.nontransactionalRead = nontransactionalRead;
        } finally {
            leave();
        }
    }

    public boolean getNontransactionalRead() {
        enter();
        try {
            return nontransactionalRead;
        } finally {
            leave();
        }
    }

    public void setNontransactionalWrite(boolean nontransactionalWrite) {
        enter();
        try {
            this.nontransactionalWrite = nontransactionalWrite;
        } finally {
            leave();
        }
    }

    public boolean getNontransactionalWrite() {
        enter();
        try {
            return nontransactionalWrite;
        } finally {
            leave();
        }
    }

    public void setRetainValues(boolean retainValues) {
        enter();
        try {
            // If this check throws, retainValues keeps its old value; the same holds for
            // restoreValues and optimistic.
            manager.assertNotInTransaction();
            this.retainValues = retainValues;
        } finally {
            leave();
        }
    }

    public boolean getRetainValues() {
        // Read without enter, so it still answers after close.
        return retainValues;
    }

    public void setRestoreValues(boolean restoreValues) {
        enter();
        try {
            manager.assertNotInTransaction();
            this.restoreValues = restoreValues;
        } finally {
            leave();
        }
    }

    public boolean getRestoreValues() {
        return restoreValues;
    }

    public void setOptimistic(boolean optimistic) {
        enter();
        try {
            manager.assertNotInTransaction();
            this.optimistic = optimistic;
        } finally {
            leave();
        }
    }

    public boolean getOptimistic() {
        return optimistic;
    }

    public void setSynchronization(Synchronization synchronization) {
        enter();
        try {
            manager.checkClosed();
            // A synchronization cannot be replaced between preCommit and postCommit.
            if (committing)
                throw new TransactionViolatedException();
            this.synchronization = synchronization;
        } finally {
            leave();
        }
    }

    public Synchronization getSynchronization() {
        enter();
        try {
            return synchronization;
        } finally {
            leave();
        }
    }

    public PersistenceManager getPersistenceManager() {
        // Uses the manager field directly, skipping the closed check in getImpl.
        return manager.getFacade();
    }

    public void flush() {
        enter();
        try {
            getImpl().flushAll();
        } finally {
            leave();
        }
    }

}
