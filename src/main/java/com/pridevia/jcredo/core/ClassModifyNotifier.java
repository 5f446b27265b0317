/*
 * Delivers sets of modified class names from a persistence manager to registered listeners,
 * dropping entries that come back null. Register and unregister calls made during the notification
 * loop, such as from a listener callback, are queued as flag and listener pairs and applied after
 * the loop, so the listener collection is not changed while iterated.
 */
package com.pridevia.jcredo.core;

import com.pridevia.util.Pair;
import com.pridevia.util.WeakList;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * a class for notifying any modifications in a given pm objects
 * 
 */
public class ClassModifyNotifier{
    private final Collection listeners=new WeakList(16,false);

    private boolean notifying;

    private final Collection pendingChanges=new LinkedList();

    ClassModifyNotifier(){
    }

    public final void notifyClassModified(PersistenceManagerImpl jpm){
        notifyClassModified(jpm,jpm.getModifiedClasses());
    }

    public synchronized void notifyClassModified(PersistenceManagerImpl jpm,Set modifiedClassesNames){
        // Applies changes left queued by earlier calls; notifying is false here, so they take
        // effect directly.
        drainPendingChanges();
        notifying=true;
        try{
            for(Iterator it=listeners.iterator();it.hasNext();){
                ClassModifyListener l=(ClassModifyListener)it.next();
                if(l==null){
                    // no longer valid listener
                    it.remove();
                } else{
                    l.classesModified(jpm,modifiedClassesNames);
                }
            }
        } finally{
            // Reset in finally so an exception from a listener does not leave every later change
            // queued.
            notifying=false;
        }
        // apply post-notify changes.
        drainPendingChanges();
    }

    private void drainPendingChanges(){
        if(!pendingChanges.isEmpty()){
            for(Iterator it=pendingChanges.iterator();it.hasNext();){
                Pair p=(Pair)it.next();
                applyListenerChange((Boolean)p.first,p.second);
            }
            pendingChanges.clear();
        }
    }

    private void applyListenerChange(Boolean yes,Object l){
        if(notifying){
            pendingChanges.add(new Pair(yes,l));
        } else if(yes.booleanValue()){
            // Duplicates are skipped, so registering a listener twice still gives one callback per
            // notification.
            if(!listeners.contains(l)){
                listeners.add(l);
            }
        } else{
            // remove
            listeners.remove(l);
        }
    }

    public synchronized void registerModifyClassListener(ClassModifyListener l){
        applyListenerChange(Boolean.TRUE,l);
    }

    public synchronized void unregisterModifyClassListener(ClassModifyListener l){
        applyListenerChange(Boolean.FALSE,l);
    }
}
