/*
 * Lifecycle state for a transient transactional instance changed in the current transaction. Entry
 * marks it loaded and dirty and stores its values. Commit and rollback both return it to transient
 * clean, persist makes it new, and delete or nonTransactional throw InvalidAction.
 */
package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;

class TransientDirtyState extends State {

    public State commit(StateManagerImpl manager) {
        return TRANSIENT_CLEAN;
    }

    public void initManager(StateManagerImpl manager) {
        markDirtyAndStore(manager);
    }

    public State rollback(StateManagerImpl manager) {
        // Unlike commit, rollback first has the manager roll back the values before the instance
        // is clean again.
        manager.rollback();
        return TRANSIENT_CLEAN;
    }

    public State persist(StateManagerImpl manager) {
        return PERSISTENT_NEW;
    }

    public State nonTransactional(StateManagerImpl manager) {
        return invalidTransition();
    }

    public State delete(StateManagerImpl manager) {
        return invalidTransition();
    }

    public boolean isTransactional() {
        return true;
    }

    public boolean isDirty() {
        return true;
    }

}
