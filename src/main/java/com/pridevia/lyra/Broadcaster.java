/*
 * Announces this node over UDP and hears the announcements of others. connect binds a non-blocking
 * datagram socket, turns the TCP host into a numeric address and works out the subnet broadcast
 * address. broadcast then sends one cached packet naming the realm, TCP host and TCP port. receive
 * turns an incoming packet into the Host of another node in the same realm, or null for anything
 * else.
 */
package com.pridevia.lyra;

import com.pridevia.io.ProtoBase;
import com.pridevia.util.Equals;
import com.pridevia.util.IntegerProvider;
import com.pridevia.util.StringParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.util.Iterator;
import java.util.logging.Logger;

public class Broadcaster {

  /**
   * Defaults: the TCP port announced for peer connections and the UDP port for broadcasts; packets
   * from another realm are ignored.
   */
  static final int DEFAULT_TCP_PORT = 30711;
  static final int DEFAULT_PORT = 30712;
  static final String DEFAULT_REALM = "Lyra";

  static final String BROADCAST_COMMAND = "Lyra-Broadcast";

  private int port = DEFAULT_PORT;
  /**
   * Dotted string with one number per address byte; null means 255.255.255.0.
   */
  private String subnetMask;
  private String realmName = DEFAULT_REALM;
  private String tcpHost;
  private int tcpPort = DEFAULT_TCP_PORT;

  private DatagramChannel channel;
  private InetSocketAddress broadcastAddress;

  private transient ByteBuffer buffer;
  private transient Receiver receiver;
  private transient Host localHost;
  /**
   * Stored and returned for callers; Broadcaster never reads it.
   */
  private transient Object tag;
  private transient Logger logger;

  public Broadcaster() {
  }

  public void setLogger(Logger value) {
    logger = value;
  }

  public void connect() throws IOException {
    // Dropped so that the next broadcast rebuilds the packet from the current realm, host and
    // port.
    buffer = null;

    if (channel != null) {
      channel.close();
    }
    channel = DatagramChannel.open();
    channel.configureBlocking(false);
    channel.socket().setReuseAddress(true); // lets nodes on one host share the port
    // Bound to every local address on the broadcast port, so subnet broadcasts sent to that port
    // arrive here.
    channel.socket().bind(new InetSocketAddress(port));
    channel.socket().setBroadcast(true);

    // the broadcast target is derived from the configured TCP host, else from the local host
    InetSocketAddress localAddress = new InetSocketAddress(
        tcpHost != null ? InetAddress.getByName(tcpHost) : InetAddress.getLocalHost(), port);

    // tcpHost is kept as a numeric address so that the Host in this node's own packets equals
    // localHost, letting receive drop them.
    if (tcpHost == null) {
      tcpHost = localAddress.getAddress().getHostAddress();
    }
    else {
      tcpHost = InetAddress.getByName(tcpHost).getHostAddress();
    }
    localHost = new Host(tcpHost, IntegerProvider.get(tcpPort));

    setupTarget(localAddress);

    log("Broadcaster inited: broadcast address: " + broadcastAddress + "; TCP address: " + getLocalHost());
  }

  public void setTag(Object tag) {
    this.tag = tag;
  }

  public Object getTag() {
    return tag;
  }

  protected void log(String msg) {
    if (logger != null) {
      logger.info(msg);
    }
    else {
      System.out.println(msg);
    }
  }

  Host getLocalHost() {
    return localHost;
  }

  protected void setupTarget(InetSocketAddress localAddress) throws java.io.IOException {
    byte[] ip = localAddress.getAddress().getAddress();
    byte[] longIP = new byte[ip.length];

    int[] mask;
    if (subnetMask == null) {
      mask = new int[] {
          255, 255, 255, 0};
    }
    else {
      mask = new int[ip.length];
      int cnt = 0;
      StringParser st = new StringParser(subnetMask, '.');
      while (st.hasMoreElements()) {
        mask[cnt] = Integer.parseInt(st.nextElement());
        cnt++;
      }

      // Fewer parts than address bytes, four for IPv4, raise IllegalArgumentException.
      if (cnt != mask.length) {
        throw new IllegalArgumentException("Subnet mask [" + subnetMask + "] is not valid  for local ip: " +
                                           localAddress.getAddress().getCanonicalHostName());
      }
    }

    for (int i = 0; i < longIP.length; i++) {
      int netPart = ip[i] & mask[i];
      int broadCast = (0xFF & ~mask[i]);
      longIP[i] = (byte) (netPart | broadCast);
    }

    broadcastAddress = new InetSocketAddress(InetAddress.getByAddress(longIP), port);
  }

  public void broadcast() throws IOException {
    ByteBuffer buf = getBuf();
    channel.send(buf, broadcastAddress);
  }

  /**
   * On first use, ProtoBase writes the command, realm, TCP host and port, and the done override
   * here wraps buf's first len bytes as buffer; later calls rewind it, so the whole packet is sent
   * again after send has consumed it.
   */
  protected ByteBuffer getBuf() throws IOException {
    if (buffer == null) {
      ProtoBase base = new ProtoBase() {
        protected void done() {
          buffer = ByteBuffer.wrap(buf, 0, len);
        }
      };

      base.writeCommand(BROADCAST_COMMAND);
      base.writeString(realmName);
      base.writeString(tcpHost);
      base.writeInt(tcpPort);
      base.finish();
    }
    else {
      buffer.rewind();
    }
    return buffer;
  }

  /**
   * Returns null when no datagram is waiting, the command or realm differs, the host or port
   * fields are missing or of the wrong type, or the packet is this node's own.
   */
  public Host receive() throws IOException {
    if (receiver == null) {
      receiver = new Receiver();
      receiver.setLogger(logger);
    }
    if (!receiver.receive(channel)) {
      return null;
    }

    if (!BROADCAST_COMMAND.equals(receiver.getCommand())) {
      return null;
    }

    Iterator it = receiver.getData();
    if (!realmName.equals(it.next())) {
      return null;
    }

    try {
      String tcpHost = (String) it.next();
      Integer tcpPort = (Integer) it.next();

      Host h = new Host(tcpHost, tcpPort);
      // A node can hear its own broadcast, since it listens on the port it sends to; comparing
      // with localHost drops it.
      if (Equals.equals(localHost, h)) {
        return null;
      }
      return h;
    }
    catch (Exception ex) {
    }
    return null;
  }

  public void close() throws IOException {
    channel.close();
  }

  public void setPort(int value) {
    port = value;
  }

  public void setSubnetMask(String mask) {
    subnetMask = mask;
  }

  public String getSubnetMask() {
    return subnetMask;
  }

  public String getTcpHost() {
    return tcpHost;
  }

  public int getTcpPort() {
    return tcpPort;
  }

  public void setTcpPort(int value) {
    tcpPort = value;
  }

  public void setTcpHost(String value) {
    tcpHost = value;
  }

  public void setRealmName(String value) {
    realmName = value;
  }

  public String getRealmName() {
    return realmName;
  }

  public int getPort() {
    return port;
  }

  private static class Receiver extends ChannelReceiver {

    protected boolean doReceive(Channel ch) throws IOException {
      DatagramChannel channel = (DatagramChannel)ch;
      SocketAddress addr = channel.receive(rcvBuffer);
      // A null source address means no datagram was waiting on the non-blocking channel.
      if (addr == null) {
        return false;
      }
      return true;
    }

    protected void handleEndOfData() {
      // Each datagram holds one whole message, so the buffer is cleared and the state reset before
      // the next one.
      rcvBuffer.clear();
      super.reset();
    }

  }

}
