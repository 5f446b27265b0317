package com.pridevia.lyra;

import com.pridevia.util.Equals;
import com.pridevia.util.IntegerProvider;

import java.net.InetSocketAddress;

public class Host{
    public final String host;
        
    public final Integer port;
    
    public Host(String host, Integer port){
        this.host = host;
        this.port = port;
    }
    
    public Host(InetSocketAddress sockAddr){
        this(sockAddr.getAddress().getHostAddress(), IntegerProvider.get(sockAddr.getPort()));
    }
    
    @Override
    public int hashCode(){
        // Hashes the same two fields that equals compares, keeping HashMap lookups consistent.
        return Equals.hashCode(host, port, null);
    }
    
    @Override
    public boolean equals(Object o){
        if(o == this) return true;
        if(!(o instanceof Host)) return false;
        
        Host other = (Host)o;
        return Equals.equals(host, other.host) && Equals.equals(port, other.port);
    }
    
    public InetSocketAddress toSocketAddres(){
        return new InetSocketAddress(host, port.intValue());
    }
    
    @Override
    public String toString(){
        return "Host ["+host+':'+port+"]";
    }
}
