/*
 * Inserted, flushed, deleted and flushed again. Entry calls clear(false) on the manager, preFlush
 * does nothing and no store operation remains. Flush and commit keep their inherited behaviour.
 */
package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;

class NewFlushedDeletedFlushedState extends NewFlushedDeletedState {

    public void initManager(StateManagerImpl manager) {
        manager.clear(false);
    }

    public State preCommit(StateManagerImpl manager) {
        return this;
    }

    public void preFlush(StateManagerImpl manager) {
    }

    public int getStoreOperation() {
        return OP_NONE;
    }

}
