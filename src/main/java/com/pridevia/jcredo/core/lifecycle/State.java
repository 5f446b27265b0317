/*
 * Base of the lifecycle state machine. Each state is one shared object, and each transition method
 * takes the instance's StateManagerImpl and returns the next state, by default the current one.
 * Subclasses override only the flags and transitions that differ. They use the final helpers here
 * to read the manager's javax.jdo Transaction settings or to reject a transition with
 * InvalidAction. initManager adjusts the manager for a state, and getStoreOperation tells which
 * write, if any, is due.
 */
package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;
import com.pridevia.jcredo.excp.InvalidAction;

import javax.jdo.Transaction;

public class State {

    /**
     * Each state is a single shared object, so any per-instance data lives in the StateManagerImpl
     * passed to each call.
     */
    public static final State PERSISTENT_NEW = new NewState();

    public static final State PERSISTENT_CLEAN = new CleanState();
    
    public static final State PERSISTENT_DIRTY = new DirtyState();

    public static final State PERSISTENT_DELETED = new DeletedState();

    public static final State PERSISTENT_NEW_DELETED = new NewDeletedState();

    public static final State PERSISTENT_NON_TRANSACTIONAL = new NonTransactionalState();
    
    public static final State TRANSIENT = new TransientState();
    
    public static final State TRANSIENT_CLEAN = new TransientCleanState();
    
    public static final State TRANSIENT_DIRTY = new TransientDirtyState();
    
    public static final State HOLLOW = new HollowState();
    
    public static final State PERSISTENT_NEW_FLUSHED = new NewFlushedState();
    
    public static final State PERSISTENT_NEW_FLUSHED_DELETED = new NewFlushedDeletedState();
    
    public static final State PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED = new NewFlushedDeletedFlushedState();
    
    public static final State PERSISTENT_NEW_DELETED_FLUSHED = new NewDeletedFlushedState();
    
    public static final State PERSISTENT_DELETED_FLUSHED = new DeletedFlushedState();
    
    
    /**
     * Codes returned by getStoreOperation: nothing to write, an update, an insert or a delete.
     */
    public static final int OP_NONE   = 0;
    public static final int OP_UPDATE = 1;
    public static final int OP_INSERT = 2;
    public static final int OP_DELETE = 3;
    
    
    /**
     * The constructor is package-private, so only classes in this package can define states.
     */
    State() {
    }

    /**
     * Hook for setting up the manager for this state; it does nothing by default.
     */
    public void initManager(StateManagerImpl manager) {
    }

    public boolean isTransactional() {
        return false;
    }
    
    public boolean isDeleted() {
       return false;
    }

    public boolean isNew() {
        return false;
    }

    public boolean isDirty() {
        return false;
    }

    public boolean isPersistent() {
        return false;
    }

    public boolean isFlushed() {
        return false;
    }
  
    public int getStoreOperation() {
        return OP_NONE;
    }
    
    /**
     * Default transitions keep the current state, so a subclass overrides only the events that
     * move it.
     */
    public State preCommit(StateManagerImpl manager) {
        return this;
    }

    public State commit(StateManagerImpl manager) {
        return this;
    }

    public State rollback(StateManagerImpl manager) {
        return this;
    }

    public State persist(StateManagerImpl manager) {
        return this;
    }

    public State delete(StateManagerImpl manager) {
        return this;
    }

    public State evict(StateManagerImpl manager) {
        return this;
    }

    public State transactional(StateManagerImpl manager) {
        return this;
    }

    public State nonTransactional(StateManagerImpl manager) {
        return this;
    }

    public State transient_(StateManagerImpl manager) {
        return this;
    }

    public State refresh(StateManagerImpl manager) {
        return this;
    }

    public State flush(StateManagerImpl manager) {
        return this;
    }

    public State beforeCommit(StateManagerImpl manager) {
        return this;
    }
    
    public State preStore(StateManagerImpl manager) {
        return this;
    }

    public State preLoad(StateManagerImpl manager) {
        return this;
    }
    
    public void preFlush(StateManagerImpl manager) {
        
    }

    // FACADE

    private Transaction getTransaction(StateManagerImpl manager) {
        return manager.getTransaction();
    }
    
    /**
     * Loaded and dirty are set before store, so the manager already sees a loaded, dirty instance
     * when it stores.
     */
    final void markDirtyAndStore(StateManagerImpl manager) {
        manager.setLoaded(true);
        manager.setDirty(true);
        manager.store();
    }
    
    final boolean isRetainValues(StateManagerImpl manager) {
        return getTransaction(manager).getRetainValues();
    }

    final boolean isRestoreValues(StateManagerImpl manager) {
        return getTransaction(manager).getRestoreValues();
    }

    /**
     * True only when the transaction is both active and optimistic; an inactive optimistic
     * transaction gives false.
     */
    final boolean isOptimisticActive(StateManagerImpl manager) {
        Transaction transaction = getTransaction(manager);
        return transaction.isActive() && transaction.getOptimistic();
    }
    
    final boolean isActiveTransaction(StateManagerImpl manager) {
        return getTransaction(manager).isActive();
    }
    
    /**
     * Declared to return State so callers can write return invalidTransition(); it never returns,
     * because it always throws InvalidAction.
     */
    final State invalidTransition() {
        throw new InvalidAction();
    }
    
}
