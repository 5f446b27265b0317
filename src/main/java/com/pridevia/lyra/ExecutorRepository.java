/*
 * Stores prototype executors and hands each client fresh clones keyed by command.
 */
package com.pridevia.lyra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExecutorRepository{
    private final Collection pairs = new ArrayList();
    
    public void addExecutor(ExecutorPair exec){
        pairs.add(exec);
    }
    
    public Map createExecutors(){
        final HashMap execs = new HashMap(pairs.size());
        
        for(Iterator it=pairs.iterator();it.hasNext();){
            final ExecutorPair pair = (ExecutorPair)it.next();
            final Executor exec = (Executor)pair.executor.clone();
            // A later pair with the same command replaces the earlier one in the map.
            execs.put(pair.cmd, exec);
        }
        
        return execs;
    }
}
