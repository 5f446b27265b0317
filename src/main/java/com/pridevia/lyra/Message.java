/*
 * A command plus items to send, with per-recipient results. Items can be added only until post or
 * waitFor seals the message. Sealing happens once, so calling both throws IllegalStateException.
 * Equality is identity, which lets messages serve as distinct keys.
 */
package com.pridevia.lyra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Message{
    public final String command;
    
    private final Collection items;
    private boolean sealed, posted;
    
    private Map results;
    private int responded;
    
    e payload;
    
    public Message(String command){
        this.command = command;
        items = createData();
        // Stays the shared empty map until the first recipient, then becomes a LinkedHashMap that
        // keeps recipients in insertion order.
        results = Collections.EMPTY_MAP;
    }
    
    protected Collection createData(){
        return new ArrayList(8);
    }
    
    private void checkNotSealed(){
        if(sealed) throw new IllegalStateException();
    }
    
    public void addItem(Object obj){
        checkNotSealed();
        items.add(obj);
    }
    
    boolean addResult(Client client, Object obj){
        // Answers from clients that are not recipients are ignored, so the empty map is never
        // written. With 3 recipients, the third accepted answer returns true.
        if(!results.containsKey(client)) return false;        
        
        results.put(client, obj);
        return ++responded == results.size();
    }
    
    Iterator itemIterator(){
        return items.iterator();
    }
    
    void addRecipient(Object recipient){
        if(results.isEmpty()) results = new LinkedHashMap();
        
        results.put(recipient, null);
    }
    
    Set recipients(){
        return results.keySet();
    }
    
    private void seal(){
        checkNotSealed();
        sealed = true;
    }
    
    public void post(AutoDiscoveryService service){
        seal();        
        
        posted = true;
        
        service.postMessage(this);
    }
    
    public void waitFor(AutoDiscoveryService service, long timeout) throws InterruptedException{
        seal();
        service.waitForMessage(this, timeout);
    }
    
    public Collection getResult(){
        // A live view of the results; getResultMap returns a copy instead.
        return results.values();
    }
    
    public Map getResultMap(){
        return new HashMap(results);
    }
    
    public final boolean isPosted(){
        return posted;
    }
    
    @Override
    public final int hashCode(){
        return super.hashCode();
    }
    
    @Override
    public final boolean equals(Object obj){
        return this == obj;
    }
    
    @Override
    public String toString(){
        return "command: "+command+", posted: "+posted+", data: "+items;
    }
}
