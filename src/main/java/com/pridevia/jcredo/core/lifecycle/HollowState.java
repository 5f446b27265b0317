/*
 * Lifecycle state for a persistent instance with no loaded fields. Entry clears the manager, and a
 * load, store or transactional request brings the instance back into use.
 */
package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;

final class HollowState extends State {

    public void initManager(StateManagerImpl manager) {
        manager.clear();
    }

    public boolean isPersistent() {
        return true;
    }

    public State preStore(StateManagerImpl manager) {
        // A write inside an active transaction makes the instance dirty; with no active
        // transaction it becomes non-transactional instead.
        return isActiveTransaction(manager) ? 
                PERSISTENT_DIRTY : 
                PERSISTENT_NON_TRANSACTIONAL;
    }
    
    public State delete(StateManagerImpl manager) {
        return PERSISTENT_DELETED;
    }

    public State preLoad(StateManagerImpl manager) {
        // Only an active pessimistic transaction makes a load clean; an optimistic transaction or
        // none at all gives non-transactional.
        return isActiveTransaction(manager) && !isOptimisticActive(manager) ? 
                PERSISTENT_CLEAN : 
                PERSISTENT_NON_TRANSACTIONAL;
    }
    
    public State transactional(StateManagerImpl manager) {
        return PERSISTENT_CLEAN;
    }
    
    public State transient_(StateManagerImpl manager) {
        return TRANSIENT;
    }
    
}
