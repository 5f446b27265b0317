/*
 * Reads from a socket straight into rcvBuffer. An end of stream raises EOFException, and the
 * return value says whether any bytes arrived.
 */
package com.pridevia.lyra;

import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.Channel;
import java.nio.channels.SocketChannel;

public class SocketChannelReceiver extends ChannelReceiver{
    protected boolean doReceive(Channel channel) throws IOException{
        final SocketChannel sock = (SocketChannel)channel;
        final int read = sock.read(rcvBuffer);
        if(read < 0) throw new EOFException("Connection closed by peer");
        return read > 0;
    }    
}
