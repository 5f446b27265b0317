/*
 * Per-command handler, cloned from a prototype for each client and disposed on close.
 */
package com.pridevia.lyra;

import java.util.Iterator;

public interface Executor extends Cloneable{   
    Object execute(Iterator data);
    
    void setExecutionContext(ExecutionContext ctx);
    void setOwner(Client owner);
    
    void dispose();
    
    Object clone();
}
