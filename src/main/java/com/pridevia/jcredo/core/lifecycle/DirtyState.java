/*
 * Lifecycle state for a persistent instance changed inside a transaction. Entry calls the
 * manager's store, the manager's preStore runs before commit, and each flush rewraps the
 * collections while the state stays dirty. Commit ends non-transactional or hollow depending on
 * the retain setting. Rollback does the same by the restore setting, and refresh makes the
 * instance clean or non-transactional.
 */
package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;

final class DirtyState extends State {

    public void initManager(StateManagerImpl manager) {
        manager.store();
    }

    public State preCommit(StateManagerImpl manager) {
        // The state stays dirty here; only commit or rollback picks what follows.
        manager.preStore();
        return this;
    }
    
    public void preFlush(StateManagerImpl manager) {
        manager.preFlush();
    }

    /**
     * The collections are wrapped again, so their trackers start from what the flush wrote.
     */
    public State flush(StateManagerImpl manager) {
        manager.wrapSCOForceAll();
        return this;
    }

    public State commit(StateManagerImpl manager) {
        return isRetainValues(manager) ? 
                PERSISTENT_NON_TRANSACTIONAL : 
                HOLLOW;
    }

    public State nonTransactional(StateManagerImpl manager) {
        return invalidTransition();
    }

    public State transient_(StateManagerImpl manager) {
        return invalidTransition();
    }

    public State rollback(StateManagerImpl manager) {
        // Values are always rolled back, whatever the restore setting; that setting only picks the
        // next state, so restore on gives PERSISTENT_NON_TRANSACTIONAL.
        manager.rollback();
        return isRestoreValues(manager) ? 
                PERSISTENT_NON_TRANSACTIONAL : 
                HOLLOW;
    }

    public State delete(StateManagerImpl manager) {
        return PERSISTENT_DELETED;
    }
    
    public State refresh(StateManagerImpl manager) {
        // Under an active optimistic transaction, a refreshed instance leaves the transaction as
        // non-transactional; otherwise it stays transactional as clean.
        return isOptimisticActive(manager) ? 
                PERSISTENT_NON_TRANSACTIONAL : 
                PERSISTENT_CLEAN;
    }
    
    public boolean isTransactional() {
        return true;
    }
    
    public boolean isPersistent() {
        return true;
    }

    public boolean isDirty() {
        return true;
    }
    
    public int getStoreOperation() {
        // Every flush of a dirty instance reports an update.
        return OP_UPDATE;
    }

}
