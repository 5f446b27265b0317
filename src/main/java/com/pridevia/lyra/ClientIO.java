/*
 * Handles socket I/O for one client. receive hands the channel to the ChannelReceiver. write
 * appends whole messages to a queue, and each writeChunk call copies at most one slice of the head
 * message into super.d and writes it, keeping the position inside that message in offset. A caller
 * keeps calling continueWrite until it returns true.
 */
package com.pridevia.lyra;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import rts.d;

public class ClientIO extends d{
    ChannelReceiver receiver;
    private final LinkedList messages;
    private int offset;
    
    public ClientIO(SocketChannel ch, ChannelReceiver rcv){
        super(ch);
        this.receiver = rcv;
        messages = new LinkedList();
    }
    
    public boolean receive() throws IOException{
        return receiver.receive(a());
    }
    
    public boolean write(byte[] data) throws IOException{
        if(super.d == null) n(4096);
        
        if(data != null)
            messages.add(data);
        
        return continueWrite();
    }
    
    public final boolean continueWrite() throws IOException{
        return writeChunk();
    }    
    
    private boolean writeChunk() throws IOException{
        // With no queued messages, only bytes left over from an earlier partial write are sent.
        // The call reports true when nothing is pending.
        if(messages.isEmpty()){
            if(super.d == null || super.d.position() == 0)
                return true;
            super.d.flip();
            a().write(super.d);
            final boolean flushed = !super.d.hasRemaining();
            if(flushed)
                super.d.clear();
            else
                super.d.compact();
            return flushed;
        }
        
        final byte[] data = (byte[])messages.getFirst(); 
        // For example, with 4096 bytes free and a 10000-byte message, three full writes send 4096,
        // 4096 and 1808 bytes. Offset then returns to 0 and the message is dropped.
        final int size = Math.min(super.d.remaining(), data.length - offset);
        
        super.d.put(data, offset, size);
        super.d.flip();
        
        if(AutoDiscoveryService.DEBUG)
            System.err.println("___DEBUG___ sending "+super.d.remaining()+" bytes to "+
                    a().socket().getRemoteSocketAddress()+" len="+size+"; data.length="+data.length+
                    " currentOffset="+offset+" msgs.size="+messages.size());
        
        offset += size;
        
        if(offset == data.length){
            offset = 0;
            messages.removeFirst();
        }
        
        a().write(super.d);
        final boolean finished = !super.d.hasRemaining();
        
        if(finished)
            super.d.clear();
        else
            super.d.compact();
        
        return finished && messages.isEmpty();
    }
}
