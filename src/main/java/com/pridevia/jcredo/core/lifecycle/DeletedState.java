/*
 * Lifecycle state for a persistent instance deleted in the current transaction. Entry stores the
 * manager's values, runs preDelete and marks the instance unloaded. Flush moves it to the flushed
 * deleted state, and commit makes it transient. Load, store, transient and non-transactional
 * requests throw InvalidAction.
 */
package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;

class DeletedState extends State {

    public void initManager(StateManagerImpl manager) {
        // Order matters here: store and preDelete both run while the instance is still marked
        // loaded.
        manager.store();
        manager.preDelete();
        manager.setLoaded(false);
    }

    public State preCommit(StateManagerImpl manager) {
        return this;
    }

    public State flush(StateManagerImpl manager) {
        return PERSISTENT_DELETED_FLUSHED;
    }

    public State commit(StateManagerImpl manager) {
        return TRANSIENT;
    }

    public State rollback(StateManagerImpl manager) {
        // The setting is read once and used both to decide whether the manager rolls back and to
        // pick the next state, so the two always agree.
        boolean restoreValues = isRestoreValues(manager);
        if (restoreValues) {
            manager.rollback();
        }
        return restoreValues ? 
                PERSISTENT_NON_TRANSACTIONAL : 
                HOLLOW;
    }

    public State transient_(StateManagerImpl manager) {
        return invalidTransition();
    }

    public State nonTransactional(StateManagerImpl manager) {
        return invalidTransition();
    }

    public boolean isTransactional() {
        return true;
    }

    public boolean isPersistent() {
        return true;
    }

    public boolean isDeleted() {
        return true;
    }

    public boolean isDirty() {
        return true;
    }

    public State preLoad(StateManagerImpl manager) {
        return invalidTransition();
    }
    
    public State preStore(StateManagerImpl manager) {
        return invalidTransition();
    }

    /**
     * A delete is reported until the flush; DeletedFlushedState overrides this with OP_NONE.
     */
    public int getStoreOperation() {
        return OP_DELETE;
    }
    
}
