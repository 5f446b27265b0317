/*
 * Deleted state after the delete has been flushed. Entry calls clear(false) on the manager and no
 * store operation is left. The inherited flush returns this same state, so a second flush writes
 * nothing.
 */
package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;

class DeletedFlushedState extends DeletedState {

    public void initManager(StateManagerImpl manager) {
        manager.clear(false);
    }

    public boolean isFlushed() {
        return true;
    }

    public int getStoreOperation() {
        return OP_NONE;
    }

}
