/*
 * Represents one connected peer. It wraps the socket in a ClientIO using the service's receiver
 * and holds its own execution context. It also keeps a map from command to executor, cloned from
 * the service's repository and bound to this client before use. exec dispatches a received command
 * to its executor, and write records the send time before queuing or flushing output. close tears
 * everything down once.
 */
package com.pridevia.lyra;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

public class Client {
    protected final ClientIO io;
    protected final Host host;
    
    protected final ExecutionContext ctx;
    protected final Map executors;
    
    protected boolean closed;
    protected long lastMessageSentAt;
    
    boolean pending;
    
    public Client(Host host, SocketChannel sockCh, AutoDiscoveryService service){
        this.io = new ClientIO(sockCh, service.createReceiver());
        this.host = host;
        this.ctx = service.createExecutionContext();
        this.executors = new HashMap();
        
        // Executors must exist before initExecutors can give them the context and owner.
        createExecutors();
        initExecutors();
    }
        
    protected void createExecutors(){
        executors.putAll(ctx.getService().getExecutorRepository().createExecutors());
    }
        
    protected void initExecutor(Executor exec){
        exec.setExecutionContext(ctx);
        exec.setOwner(this);
    }
    
    private void initExecutors(){  
        for(Iterator it = executors.values().iterator();it.hasNext();)
            initExecutor((Executor)it.next());
    }
    
    protected Executor getExecutor(String cmd){
        return (Executor)executors.get(cmd);
    }
    
    /**
     * Returns null both when the client is closed and when no executor is registered for the
     * command.
     */
    protected Object exec(String cmd, Iterator data){
        if(isClosed())
            return null;
        
        final Executor exec = getExecutor(cmd);
        
        if(null != exec)
            return exec.execute(data);
        else
            return null;
    }
   
    public boolean isClosed(){
        return closed;        
    }
  
    /**
     * A null msg only continues flushing earlier output. The result is ClientIO's answer, which is
     * true once everything queued has been written.
     */
    public boolean write(byte[] msg, long nanoTime) throws IOException{
        lastMessageSentAt = nanoTime;
        if(msg != null)
            return io.write(msg);
        else
            return io.continueWrite();
    }

    protected final Logger getLogger(){
        return ctx.getService().getLogger();
    }
    
    public void close() throws IOException{
        if(isClosed())
            return;
        
        // Setting the flag first makes any repeated close return at once.
        closed = true;
        
        for(Iterator it = executors.values().iterator();it.hasNext();)
            ((Executor)it.next()).dispose();     
       
        io.p();
        getLogger().info("Client "+host+" closed.");
        
        ctx.dispose();
    }
}
