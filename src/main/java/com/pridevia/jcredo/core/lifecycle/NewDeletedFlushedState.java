/*
 * Made persistent and deleted in one transaction, then flushed. Entry calls clear(false) on the
 * manager and nothing is left to store. Commit and rollback follow NewDeletedState.
 */
package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;

class NewDeletedFlushedState extends NewDeletedState {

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
