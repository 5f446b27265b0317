/*
 * Gives executors access to the owning service. dispose is a hook called when a client closes.
 */
package com.pridevia.lyra;

public class ExecutionContext{
    private final AutoDiscoveryService service;

    public ExecutionContext(AutoDiscoveryService service){
        this.service = service;
    }
    
    public AutoDiscoveryService getService() {
        return service;
    }

    public void dispose(){}    
}
