package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;

/**
 * Deleted state for a new instance that was already flushed, so a delete operation is reported.
 * The next flush moves it to the fully flushed state, and commit and rollback end transient as in
 * NewDeletedState.
 */
class NewFlushedDeletedState extends NewDeletedState {

    public boolean isFlushed() {
        return true;
    }

    public State flush(StateManagerImpl manager) {
        return PERSISTENT_NEW_FLUSHED_DELETED_FLUSHED;
    }

    public int getStoreOperation() {
        return OP_DELETE;
    }

}
