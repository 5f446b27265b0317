/*
 * Lifecycle state for a transient instance enrolled in a transaction with no changes. Entry resets
 * dirty, marks it loaded, clears the stored values and wraps the collections. persist makes it
 * new, nonTransactional makes it plain transient, and delete throws InvalidAction.
 */
package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;

class TransientCleanState extends State {

    public void initManager(StateManagerImpl manager) {
        manager.setDirty(false);
        manager.setLoaded(true);
        manager.clearStored();
        manager.wrapSCO();
    }

    public State persist(StateManagerImpl manager) {
        return PERSISTENT_NEW;
    }

    public State nonTransactional(StateManagerImpl manager) {
        return TRANSIENT;
    }
    
    public State preStore(StateManagerImpl manager) {
        // Only a write inside an active transaction marks it TRANSIENT_DIRTY; outside one it stays
        // clean.
        return isActiveTransaction(manager) ? 
                TRANSIENT_DIRTY : 
                this;
    }
    
    public State delete(StateManagerImpl manager) {
        return invalidTransition();
    }

    public boolean isTransactional() {
        return true;
    }

}
