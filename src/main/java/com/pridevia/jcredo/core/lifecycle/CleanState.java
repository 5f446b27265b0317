/*
 * Lifecycle state for a persistent instance that is transactional but not dirty. Entering it
 * resets the manager's dirty flag. A store request makes it dirty, delete moves it to deleted and
 * evict makes it hollow. Commit and rollback end it non-transactional or hollow, depending on the
 * transaction's retain and restore settings.
 */
package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;

final class CleanState extends State {

    public void initManager(StateManagerImpl manager) {
        manager.setDirty(false);
    }

    public boolean isTransactional() {
        return true;
    }

    public boolean isPersistent() {
        return true;
    }

    public State delete(StateManagerImpl manager) {
        return PERSISTENT_DELETED;
    }

    public State evict(StateManagerImpl manager) {
        return HOLLOW;
    }

    public State nonTransactional(StateManagerImpl manager) {
        return PERSISTENT_NON_TRANSACTIONAL;
    }

    public State preCommit(StateManagerImpl manager) {
        // The clean check runs only under an active optimistic transaction; otherwise nothing is
        // verified and the state stays clean.
        if (isOptimisticActive(manager)) {
            manager.checkOptimisticClean();
        }
        return this;
    }

    public State commit(StateManagerImpl manager) {
        // With retain values on, the instance keeps its values as non-transactional; otherwise it
        // goes hollow.
        return isRetainValues(manager) ? 
                PERSISTENT_NON_TRANSACTIONAL : 
                HOLLOW;
    }

    public State rollback(StateManagerImpl manager) {
        return isRestoreValues(manager) ? 
                PERSISTENT_NON_TRANSACTIONAL : 
                HOLLOW;
    }

    public State transient_(StateManagerImpl manager) {
        return TRANSIENT;
    }

    public State preStore(StateManagerImpl manager) {
        return PERSISTENT_DIRTY;
    }
    
}
