/*
 * Lifecycle state for an instance made persistent in the current transaction and not yet flushed.
 * Entry marks it loaded and dirty and stores its values, and the manager's preStore runs before
 * commit. Flush moves it to the flushed new state, and commit ends non-transactional or hollow
 * depending on the retain setting. Evict is ignored, and transient or non-transactional requests
 * throw InvalidAction.
 */
package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;

class NewState extends State {

    public void initManager(StateManagerImpl manager) {
        markDirtyAndStore(manager);
    }

    public boolean isNew() {
        return true;
    }

    public boolean isDirty() {
        return true;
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

    public State commit(StateManagerImpl manager) {
        // Retain values on gives PERSISTENT_NON_TRANSACTIONAL after commit; off gives HOLLOW.
        return isRetainValues(manager) ? 
                PERSISTENT_NON_TRANSACTIONAL : 
                HOLLOW;
    }

    public State rollback(StateManagerImpl manager) {
        // The restore setting is ignored: after the manager rolls back, the result is always
        // TRANSIENT.
        manager.rollback();
        return TRANSIENT;
    }

    public State delete(StateManagerImpl manager) {
        return PERSISTENT_NEW_DELETED;
    }

    public State transient_(StateManagerImpl manager) {
        return invalidTransition();
    }

    public State evict(StateManagerImpl manager) {
        return this; // Ignore
    }

    public State preCommit(StateManagerImpl manager) {
        manager.preStore();
        return this;
    }
    
    public void preFlush(StateManagerImpl manager) {
        manager.preFlush();
    }
    
    public State flush(StateManagerImpl manager) {
        // Only the first flush reports an insert; the flushed state reports OP_UPDATE on later
        // flushes.
        return PERSISTENT_NEW_FLUSHED;
    }
    
    public int getStoreOperation() {
        return OP_INSERT;
    }

}
