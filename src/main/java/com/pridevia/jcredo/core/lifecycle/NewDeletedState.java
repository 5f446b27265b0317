/*
 * Lifecycle state for an instance made persistent and deleted in the same transaction. Entry runs
 * preDelete and marks the instance unloaded, and no store operation is reported. Commit clears the
 * manager and rollback rolls it back, and both end transient. Store and load requests throw
 * InvalidAction.
 */
package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;

class NewDeletedState extends NewState {

    public boolean isDeleted() {
        return true;
    }

    public void initManager(StateManagerImpl manager) {
        manager.preDelete();
        manager.setLoaded(false);
    }
    
    /**
     * Overrides NewState so that the manager's preFlush is not called for this state.
     */
    public void preFlush(StateManagerImpl manager) {

    }
    
    public State flush(StateManagerImpl manager) {
        return PERSISTENT_NEW_DELETED_FLUSHED;
    }
    
    public State commit(StateManagerImpl manager) {
        // Unlike NewState, commit ends transient, and it clears the manager first.
        manager.clear();
        return TRANSIENT;
    }

    public State rollback(StateManagerImpl manager) {
        // Restore values is not consulted: the manager always rolls back and the result is always
        // TRANSIENT.
        manager.rollback();
        return TRANSIENT;
    }

    public State preStore(StateManagerImpl manager) {
        return invalidTransition();
    }

    public State preLoad(StateManagerImpl manager) {
        return invalidTransition();
    }
    
    public int getStoreOperation() {
        return OP_NONE;
    }
    
}
