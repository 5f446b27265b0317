/*
 * Lifecycle state for a persistent instance held outside a transaction. Entry clears the stored
 * values, resets the dirty flag and wraps the collections. A store makes it dirty, a load may make
 * it clean, and evict or transient requests move it to hollow or transient.
 */
package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;

class NonTransactionalState extends State {

    public boolean isPersistent() {
        return true;

    }

    public void initManager(StateManagerImpl manager) {
        manager.clearStored();
        manager.setDirty(false);

        manager.wrapSCO();
    }

    public State preStore(StateManagerImpl manager) {
        // Unless an optimistic transaction is active, the manager stores and then calls
        // clear(false) first; either way the result is PERSISTENT_DIRTY.
        if (!isOptimisticActive(manager)) {
            manager.store();
            manager.clear(false);
        }
        return PERSISTENT_DIRTY;
    }

    public State delete(StateManagerImpl manager) {
        return PERSISTENT_DELETED;
    }

    public State preLoad(StateManagerImpl manager) {
        // This branch also runs with no transaction active at all, since isOptimisticActive is
        // then false: the manager is cleared and the instance becomes clean.
        if (!isOptimisticActive(manager)) {
            manager.clear();
            return transactional(manager);
        }
        return this;
    }

    public State evict(StateManagerImpl manager) {
        return HOLLOW;
    }

    public State transient_(StateManagerImpl manager) {
        return TRANSIENT;
    }

    public State transactional(StateManagerImpl manager) {
        return PERSISTENT_CLEAN;
    }

}
