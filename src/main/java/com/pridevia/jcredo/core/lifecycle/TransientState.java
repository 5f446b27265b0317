/*
 * State of an instance outside persistence: entry unbinds the manager, persist makes the instance
 * new and transactional makes it transient clean, while every other transition keeps it transient.
 */
package com.pridevia.jcredo.core.lifecycle;

import com.pridevia.jcredo.core.StateManagerImpl;

final class TransientState extends State {

    public void initManager(StateManagerImpl manager) {
        manager.unbind();
    }

    public State persist(StateManagerImpl manager) {
        return PERSISTENT_NEW;
    }

    public State transactional(StateManagerImpl manager) {
        return TRANSIENT_CLEAN;
    }

}
