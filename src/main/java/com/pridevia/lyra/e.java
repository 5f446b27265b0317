/*
 * Gives each instance a sequence number, unique in this process and starting at 1; equality and
 * hashing use that number alone.
 */
package com.pridevia.lyra;

import java.io.Serializable;

/**
 * Id of a message that awaits replies. A copy that comes back with a reply equals the original.
 */
public class e implements Serializable{
    private static long last;
    
    private final long id;
    
    public e(){
        synchronized(e.class){
            // The class lock stops two threads from getting the same number.
            id = ++last;
        }
    }
    
    @Override
    public int hashCode(){
        // Folds the high 32 bits into the low ones, the same mix that Long.hashCode uses.
        return (int)(id ^ (id >>> 32));
    }
    
    @Override
    public boolean equals(Object o){
        return o == this || (o instanceof e && ((e)o).id == id);
    }
    
    @Override
    public String toString(){
        return "e["+id+"]";
    }
}
