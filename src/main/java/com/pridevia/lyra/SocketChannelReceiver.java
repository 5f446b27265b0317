package com.pridevia.lyra;

import java.io.IOException;
import java.nio.channels.Channel;
import java.nio.channels.SocketChannel;

public class SocketChannelReceiver extends ChannelReceiver{
    protected boolean doReceive(Channel channel) throws IOException{
        final SocketChannel sock = (SocketChannel)channel;
        return sock.read(rcvBuffer) > 0;
    }    
}
