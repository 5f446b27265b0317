/*
 * Turns bytes from a channel into protocol messages. A subclass fills rcvBuffer in doReceive, then
 * receive flips the buffer and runs the inherited parser, whose reads go through readByte and
 * readBytes. When the buffer runs dry, those reads throw a shared marker exception, and
 * processBuffer catches it to stop and wait for more input. The parsed command and items are
 * exposed through getCommand and getData. Classes that default deserialization cannot find are
 * looked up through the optional resolver.
 */
package com.pridevia.lyra;

import com.pridevia.io.ProtoBaseIn;
import com.pridevia.io.ProtoOutpuStream;
import com.pridevia.util.ClassResolverInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.util.Collection;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ChannelReceiver extends ProtoBaseIn{
    /**
     * A single shared instance, compared by identity in processBuffer, so running out of data can
     * be told apart from a genuine interruption.
     */
    private static final InterruptedIOException EOF = new InterruptedIOException();        
    /**
     * Field initializers run before the constructor body, so an override of createBuffer cannot
     * rely on subclass fields being set.
     */
    protected final ByteBuffer rcvBuffer = createBuffer(); 
    
    protected ClassResolverInterface resolver;
    protected Logger logger;
    
    public ChannelReceiver(){
        // Feeds the stream header that sendInit produces through the parser, so later channel data
        // is read as if the header had already arrived. The clear afterwards returns the flipped
        // buffer to fill mode for doReceive.
        initProtocol();
        rcvBuffer.clear();
    }
    
    void setResolver(ClassResolverInterface resolver){
        this.resolver = resolver;
    }
    
    public void setLogger(Logger logger){
        this.logger = logger;
    }
    
    private void initProtocol(){
        try{
            ByteArrayOutputStream out = new ByteArrayOutputStream(128);
            ProtoOutpuStream protoOut = new ProtoOutpuStream(out);
            protoOut.sendInit();
            rcvBuffer.put(out.toByteArray());
            processBuffer();
        }catch(IOException e){}
    }
    
    protected ByteBuffer createBuffer(){
        return ByteBuffer.allocateDirect(1024);
    }
    
    protected final void checkRemaining() throws IOException{
        // Clearing loses nothing here, because no unread bytes remain.
        if(!rcvBuffer.hasRemaining()){
            rcvBuffer.clear();
            throw EOF;
        }
    }
    
    protected byte readByte() throws IOException{
        checkRemaining();
        return rcvBuffer.get();
    }
    
    protected int readBytes(byte[] target, int offset, int len) throws IOException{
        checkRemaining();
        // Returns fewer bytes than asked when the buffer is short: asking for 100 with 40 left
        // copies 40 and returns 40. With 0 left the call throws instead of returning 0.
        len = Math.min(len, rcvBuffer.remaining());
        
        rcvBuffer.get(target, offset, len);
        
        return len;
    }
    
    protected void handleEndOfData(){}
    
    protected abstract boolean doReceive(Channel channel) throws IOException;
    
    /**
     * Returns true only when a message was parsed and all its classes resolved. False means more
     * data is needed or the message's classes were not found.
     */
    public final boolean receive(Channel channel) throws IOException{
        if(doReceive(channel) || rcvBuffer.hasRemaining())
            return processBuffer();
        else
            return false;
    }
    
    private boolean processBuffer() throws IOException{
        // Switches the buffer from filling to draining. It stays in that mode until afterReceive
        // or checkRemaining resets it for the next read.
        rcvBuffer.flip();
        try{            
            super.receive();
            
            if(classNotFound){
                // Resetting the flag before returning keeps a failure in one message from marking
                // the next.
                classNotFound = false;
                return false;
            }
            else
                return true;
        }catch(InterruptedIOException e){
            // Only the shared marker means the end of available data; any other
            // InterruptedIOException is rethrown unchanged.
            if(EOF == e){
                handleEndOfData();
                return false;
            }
            
            throw e;
        }
    }
    
    protected void log(Level level, String msg, Throwable e){
        if(null != logger) logger.log(level, msg, e);
    }
        
    private boolean classNotFound;
    /**
     * Records the failure instead of throwing, and processBuffer then reports false for this
     * message.
     */
    protected void handleClassNotFoundException(ClassNotFoundException e)  throws IOException{
        classNotFound = true; 
        log(Level.WARNING, e.getMessage(), e);
    }
    
    protected void afterReceive(){
        // compact moves unread bytes to the front, so a partly received message is completed by
        // the next channel read.
        if(rcvBuffer.hasRemaining())
            rcvBuffer.compact();
        else
            rcvBuffer.clear();
    }
    
    public String getCommand(){
        return cmd;
    }
    
    public ListIterator getData(){
        return data.listIterator();
    }
    
    Collection copyData(){
        return (Collection)data.clone();
    }
    
    protected ObjectInputStream createObjectInputStream(ByteArrayInputStream inp) throws IOException{
        return new ObjectInputStream(inp){
            private final ChannelReceiver receiver = ChannelReceiver.this;
            
            // When the default lookup fails, tries the receiver's resolver. If that also yields
            // null, the original exception is rethrown.
            protected Class resolveClass(ObjectStreamClass desc) throws ClassNotFoundException,IOException{
                try{
                    return super.resolveClass(desc);
                }catch(ClassNotFoundException e){
                    final String name = desc.getName();
                    Class cls = receiver.resolveClass(name);
                    if(null != cls)
                        return cls;
                    else
                        throw e;
                }
            }
        };
    }
    
    protected Class resolveClass(String name){
        // Null when no resolver is set, which makes deserialization fail with the original
        // exception.
        return (resolver != null)?resolver.forName(name):null;
    }
}
