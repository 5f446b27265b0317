package com.pridevia.jcredo.core;

import com.pridevia.jcredo.pub.JCredoPersistenceManager;

import java.util.Set;

/**
 * An interface that can be set to listen to class modifications in a pm.
 */
public interface ClassModifyListener{
    /**
     * When called from ClassModifyNotifier, register and unregister calls made inside this method
     * take effect only after the round ends.
     */
    public void classesModified(JCredoPersistenceManager jpm,Set classes);
}
