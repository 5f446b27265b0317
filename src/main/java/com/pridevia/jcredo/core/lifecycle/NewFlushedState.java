package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;

/**
 * The insert has been flushed, so later changes are written as OP_UPDATE rather than a second
 * insert.
 */
class NewFlushedState extends NewState {

    /**
     * Replaces NewState's markDirtyAndStore.
     */
    public void initManager(StateManagerImpl manager) {
        manager.wrapSCOForceAll();
    }
    
    /**
     * A later flush wraps the collections again too, so their trackers start from what was written.
     */
    public State flush(StateManagerImpl manager) {
        initManager(manager);
        return this;
    }

    public boolean isFlushed() {
        return true;
    }

    public void preFlush(StateManagerImpl manager) {
        manager.preFlush();
    }

    /**
     * Deletion now has to remove the flushed row, so it uses a state that reports OP_DELETE.
     */
    public State delete(StateManagerImpl manager) {
        return PERSISTENT_NEW_FLUSHED_DELETED;
    }
    
    public int getStoreOperation() {
        return OP_UPDATE;
    }

    
}
