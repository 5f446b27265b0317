/*
 * Encodes messages to bytes with one reusable stream. The header from sendInit is written once in
 * the constructor. Each call then writes the command, the optional payload and every item, and
 * returns the buffer's bytes. Calls must not overlap, because every call reuses the same buffer
 * and stream.
 */
package com.pridevia.lyra;

import com.pridevia.io.ByteBufStream;
import com.pridevia.io.ProtoOutpuStream;

import java.io.IOException;
import java.io.NotSerializableException;
import java.util.Iterator;

public class MessageSerializer{
    private final ProtoOutpuStream out;
    private final ByteBufStream buffer;
    
    public MessageSerializer(){
        this.buffer = new ByteBufStream(4000);
        out = new ProtoOutpuStream(buffer);
        
        try{
            out.sendInit();
        }catch(IOException e){
            e.printStackTrace();
        }
    }
    
    public byte[] serializeMessage(Message msg) throws NotSerializableException{
        try{
            buffer.recycle();
            out.writeCommand(msg.command);
            
            if(null != msg.payload)            
                out.writeObject(msg.payload);
            
            for(Iterator it = msg.itemIterator();it.hasNext();)
                out.writeUnwind(it.next());
            
            out.finish();
            
            return buffer.toByteArray();
        }catch(IOException e){
            // NotSerializableException reaches the caller as is. Other I/O failures become
            // unchecked.
            if(e instanceof NotSerializableException)
                throw (NotSerializableException)e;
            
            throw new RuntimeException(e);
        }        
    }    
}
