/*
 * Finds peers by UDP broadcast, links to each over a non-blocking TCP socket, and runs commands
 * between them on a single service thread. start connects the broadcaster and opens the selectors
 * before that thread starts. Each pass of run connects to hosts heard in broadcasts, accepts
 * sockets and resolves them by the host info they send first, reads commands and replies, pings
 * idle peers and retries unfinished writes. Callers queue messages in the MailSlot, dispatchMail
 * sends them to every connection, and waitingReply gathers replies until the caller is answered.
 * Once stop ends the loop, run posts a closed notice and closes all channels.
 */
package com.pridevia.lyra;

import com.pridevia.synch.MailSlot;
import com.pridevia.util.ClassResolverInterface;

import java.io.IOException;
import java.io.NotSerializableException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoDiscoveryService implements Runnable {

  /**
   * When true, dispatchMail still serializes messages that no connection receives and prints any
   * NotSerializableException.
   */
  public static boolean DEBUG = false; // true for debug info

  /**
   * RESULT, CLOSED and PING are handled in processClientMessage and HOST_INFO in resolveClients;
   * any other command read from a connection goes to cl.exec.
   */
  static final String RESULT_COMMAND = "$result";
  static final String CLOSED_COMMAND = "$closed";
  static final String PING_COMMAND = "$ping";
  static final String HOST_INFO_COMMAND = "$host_info";

  /**
   * Queue of outgoing messages: postMessage fills it and wakes the selector, dispatchMail and
   * flushMail take from it on the service thread, and replyToCaller answers through it.
   */
  protected final MailSlot mail = new MailSlot();

  protected Broadcaster caster;
  /**
   * Milliseconds, compared with differences of System.currentTimeMillis: how long initialDiscovery
   * listens before the loop, the least gap between broadcasts, and the idle time before a ping.
   */
  protected int initialDalay = 3500;
  protected int broadcastPeriod = 2000;
  protected int pingPeriod = 2000;

  /**
   * Insertion-ordered maps: pendingClients holds outgoing connects still in progress by Host,
   * connections holds linked clients by Host, and waitingReply maps the payload key set by
   * registerReply to its message.
   */
  protected final Map pendingClients;
  protected final Map connections;
  protected final Map waitingReply;

  protected final MessageSerializer msgSerializer = new MessageSerializer();
  /**
   * clientSelector watches connections for reads and is the one postMessage, waitForMessage and
   * stop wake; clientWriteSelector holds clients whose last write came up short.
   */
  protected Selector clientSelector;
  protected Selector clientWriteSelector;
  /**
   * Sockets taken by acceptSockets that have not yet sent their host info.
   */
  protected final Collection unresolvedClients = new LinkedList();
  /**
   * Read once at the start of each pass, so pings, broadcasts and write stamps within a pass share
   * one clock value.
   */
  protected long now;

  protected ServerSocketChannel serverChannel;

  protected ExecutorRepository execReg;

  /**
   * -1 makes readFromClients poll without waiting; 20 lets it block up to 20 ms.
   */
  private int selectTimeout;
  /**
   * Volatile so that a change made by stop on another thread is seen by the loop; true from
   * construction until start.
   */
  protected volatile boolean stopped;
  private Thread thread;


  public AutoDiscoveryService() {
    pendingClients = new LinkedHashMap();
    connections = new LinkedHashMap();
    waitingReply = new LinkedHashMap();
    // Reads poll until the first updateSelectTimeout call.
    selectTimeout = -1;
    stopped = true;
  }

  public void run() {
    // Listening for initialDalay ms before the loop lets this node first connect to peers already
    // announcing themselves, before it broadcasts on its own.
    initialDiscovery();

    while (!stopped) {
      try {
        now = System.currentTimeMillis();
          
        // Each accepted broadcast starts one connect; draining stops at the first call that starts
        // none.
        while (!stopped && receiveBroadcast()) {
          ; // clean up receive registered broadcasts
        }

        // Pending connects finish before mail is dispatched, so a message can reach a peer whose
        // connect just completed; readFromClients then waits according to the timeout that
        // writePendingMessages has just set.
        processPendingClients();
        dispatchMail();
        writePendingMessages();
        readFromClients();
        pingClients();
        sendBroadcast();
        acceptSockets();
        resolveClients();
        additionalService();
      }
      catch (Exception ex) {
        handleException(ex);
      }

    }

    // Reached once stop has ended the loop: queued mail is drained and a closed notice sent, then
    // everything is closed.
    flushMail();

    closeAll();
  }

  private void flushMail() {
      try {
        // Queued messages are discarded; a failing receive just ends the draining.
        for (;;) {
          if(mail.isInboxEmpty()){
            break;
          }
          mail.receive();
        }
      }
      catch (Exception ignore) {
      }

      new Message(CLOSED_COMMAND).post(this);
      // dispatchMail runs only while stopped is false, so the flag is lowered for this one call
      // and restored in finally even if it throws.
      stopped = false;
      try {
        dispatchMail();
      }
      finally {
        stopped = true;
      }

  }

  /**
   * Closes the broadcaster, both selectors and the server socket, then every client in the three
   * collections, which closeClients empties.
   */
  private void closeAll() {
    try {
      caster.close();
      clientSelector.close();
      clientWriteSelector.close();
      if (serverChannel != null) {
        serverChannel.close();
      }

      closeClients(connections.values());
      closeClients(pendingClients.values());
      closeClients(unresolvedClients);
    }
    catch (IOException ignore) {
    }
    getLogger().info(getDesciption() +"  stopped.");

  }

  /**
   * Each client's IOException is ignored so the remaining ones are still closed; the collection is
   * then cleared.
   */
  private void closeClients(Collection col) {
    for (Iterator it = col.iterator(); it.hasNext(); ) {
      try {
        ( (Client)it.next()).close();
      }
      catch (IOException ignore) {
      }
    }
    col.clear();
  }

  /**
   * Hook called at the end of every loop pass; does nothing here.
   */
  protected void additionalService() {
  }

  /**
   * Default reporting for loop errors: prints the stack trace.
   */
  protected void handleException(Throwable ex) {
    ex.printStackTrace();
  }

  protected ExecutionContext createExecutionContext() {
    return new ExecutionContext(this);
  }

  /**
   * The failing client is closed first, completing its share of waiting replies, and the error is
   * reported after.
   */
  protected void handleException(IOException ecx, Client cl) {

    closeClient(cl);
    handleException( (Throwable) ecx);
  }

  /**
   * Pings each connection that has sent nothing for more than pingPeriod: with now 10000 and
   * lastMessageSentAt 7500, 2500 > 2000, so a ping goes out. A write error closes that client,
   * which the snapshot iterator permits.
   */
  protected void pingClients() throws IOException {

    for (Iterator it = connectionIterator(); it.hasNext(); ) {
      Client cl = (Client) it.next();
      if (now - cl.lastMessageSentAt > pingPeriod) {
        try {
          writeToClient(cl, new Message(PING_COMMAND));
        }
        catch (IOException ex) {
          handleException(ex, cl);
        }
      }
    }

  }

  protected boolean writeToClient(Client cl, byte[] buffer) throws IOException {
    boolean written = cl.write(buffer, now);
    // When cl.write returns false, the object from cl.io.a() is registered for OP_WRITE on
    // clientWriteSelector with the client attached, so writePendingMessages can finish the write
    // later.
    if(!written){
      // Registering while a cancelled key is still held would throw CancelledKeyException, hence
      // the selectNow below.
      SelectionKey oldKey = cl.io.a().keyFor(clientWriteSelector);
      if (oldKey != null && !oldKey.isValid()) {
        clientWriteSelector.selectNow(); // deregisters the cancelled key
        clientWriteSelector.selectedKeys().clear(); // ready keys are selected again on the next pass
      }
      cl.io.a().register(clientWriteSelector, SelectionKey.OP_WRITE, cl);
    }
    return written;
  }

  /**
   * Serializing through prepareMessage means an unserializable message fails with
   * NotSerializableException before anything is written.
   */
  protected final boolean writeToClient(Client cl, Message msg) throws IOException {
    return writeToClient(cl, prepareMessage(msg));
  }

  protected void closeClient(Client cl) {

    connections.values().remove(cl);
    // Each waiting message gets a null result from this client, so a request that counted on it
    // can still complete; the loop runs over a copy because completeReply removes finished entries
    // from waitingReply.
    for (Iterator it = new ArrayList(waitingReply.values()).iterator(); it.hasNext(); ) {
      Message m = (Message) it.next();
      completeReply(cl, m.payload, null);
    }

    // Close errors are ignored, since the client has already left connections.
    try {
      cl.close();
    }
    catch (Exception ignore) {
    }

  }

  /**
   * Opens a non-blocking listening socket on the broadcaster's TCP host and port whenever none is
   * open; acceptSockets calls this on each pass.
   */
  protected void ensureServerChannel() throws IOException {
    if (serverChannel == null || ! serverChannel.isOpen()) {
      serverChannel = ServerSocketChannel.open();
      serverChannel.configureBlocking(false);
      try {
        serverChannel.socket().bind(new InetSocketAddress(getTcpBindAddress(), caster.getTcpPort()));
      }
      catch (IOException ex) {
        serverChannel.close(); // a closed channel is opened and bound again on the next pass
        throw ex;
      }
    }
  }

  /**
   * Resolved again on each bind; after start has run Broadcaster.connect, this holds a numeric
   * address.
   */
  protected InetAddress getTcpBindAddress() throws IOException {
    return InetAddress.getByName(caster.getTcpHost());
  }

  protected void acceptSockets() throws IOException {

    ensureServerChannel();

    while (!stopped) {
      // On the non-blocking channel, accept returns null once no connection is waiting, which ends
      // the loop.
      SocketChannel clientChannel = serverChannel.accept();
      if (clientChannel == null) {
        break;
      }
      clientChannel.configureBlocking(false);

      // Keyed by the remote socket address here; the peer's own host and port arrive later in its
      // host info.
      Host host = new Host((InetSocketAddress) clientChannel.socket().getRemoteSocketAddress());
      Client cl = createClient(host, clientChannel);
      // A socket from a host already in connections is closed at once; the others wait in
      // unresolvedClients.
      if(!connections.containsKey(host)){
        unresolvedClients.add(cl);
      }
      else {
        cl.close();
      }

    }
  }

  protected void resolveClients() throws IOException {
    if (unresolvedClients.isEmpty()) {
      return;
    }

    // Removes each accepted socket whose first message has arrived and keeps the rest for a later
    // pass. A peer sending anything other than host info is closed. Otherwise a new Client is
    // built on the same channel under the announced host and port and registered like an outgoing
    // connection, unless that host is already linked.
    for (Iterator it = unresolvedClients.iterator(); !stopped && it.hasNext(); ) {
      Client cl = (Client)it.next();
      ClientIO io = cl.io;
      try {
        if (!io.receive()) {
          continue;
        }
      }
      catch (IOException ex) {
        // closed before it sent its host info
        it.remove();
        cl.close();
        continue;
      }
      it.remove();

      if (!HOST_INFO_COMMAND.equals(io.receiver.getCommand())) {
        cl.close();
        continue;
      }
      Iterator data = io.receiver.getData();
      // Host info carries a String host followed by an Integer port, the order in which
      // sendHostInfo writes them.
      String host = (String) data.next();
      Integer port = (Integer) data.next();

      Host h = new Host(host, port);
      Client client = createClient(h, cl.io.a());
      client.io.receiver = cl.io.receiver; // keeps what was read after the host info
      if(!connections.containsKey(h)){
         // pending is set true only here, marking clients that connected in to this node;
         // onClientConnected logs it.
         client.pending = true;
         onClientConnected(client);
       }
       else {
         client.close();
       }

    }

  }

  protected Client createClient(Host h, SocketChannel channel){
    return new Client(h, channel, this);
  }

  /**
   * Each client gets its own receiver, so a message read in part stays with the client it came from.
   */
  protected ChannelReceiver createReceiver(){
    ChannelReceiver receiver = new SocketChannelReceiver();
    receiver.setLogger(getLogger());
    receiver.setResolver(getClassResolver());
    return receiver;
  }

  private Iterator connectionIterator(){
    // a snapshot, so that closeClient may remove connections while they are iterated
    return new ArrayList(connections.values()).iterator();
  }

  /**
   * Serializes the message at most once, and only when a connection exists, then writes the same
   * bytes to each peer. An unserializable message is reported and sent to no one. The combined
   * write result sets the next select timeout; with no connections it stays true, giving 20.
   */
  protected void postToAll(Message msg) {
    byte[] buff = null;
    boolean allWritten = true;
    for (Iterator it = connectionIterator(); it.hasNext(); ) {

      if (buff == null) {
        try {
          buff = prepareMessage(msg);
          if (getLogger().isLoggable(Level.FINE)) {
            getLogger().fine("sending to all message [msg: " + msg+"]");
          }
        }
        catch(NotSerializableException nse){
          handleException(nse);
          return;
        }

      }
      Client cl = (Client) it.next();
      try {
        // Non-short-circuit & so that every client is still written after one comes up short.
        allWritten = allWritten & writeToClient(cl, buff);
      }
      catch (IOException ex) {
        handleException(ex, cl);
      }
    }
    updateSelectTimeout(allWritten);
  }

  /**
   * Resumes writes for clients whose sockets are ready again. A client whose write then returns
   * true has its key cancelled, so it is not selected again; either way its lastMessageSentAt
   * moves to now, which holds off pings. When no key is ready, everything counts as written only
   * if no client is registered at all.
   */
  protected void writePendingMessages() throws IOException {
    boolean allWritten = true;
    int result ;

    if((result = clientWriteSelector.selectNow()) > 0) {
      for(Iterator it = clientWriteSelector.selectedKeys().iterator(); it.hasNext();) {
        SelectionKey key = (SelectionKey)it.next();
        it.remove();
        Client cl = (Client)key.attachment();
        try {
          boolean written = cl.write(null, now);
          if(written) {
            key.cancel();
          }
          cl.lastMessageSentAt = now;
          allWritten = allWritten & written;
        }
        catch (IOException ex) {
          handleException(ex, cl);
        }
      }
    }
    else {
      allWritten = clientWriteSelector.keys().isEmpty();
    }

    updateSelectTimeout(allWritten);
  }

  /**
   * With everything written, readFromClients may block for 20 ms; while output is pending it only
   * polls, so the loop returns to writePendingMessages at once.
   */
  private void updateSelectTimeout(boolean allWritten) {
      selectTimeout = (allWritten ? 20 : -1);
  }

  /**
   * A StackOverflowError raised while serializing is rethrown as NotSerializableException with the
   * error as cause, so callers treat it like any message that cannot be sent.
   */
  protected byte[] prepareMessage(Message msg) throws NotSerializableException {
      try {
          return msgSerializer.serializeMessage(msg);
      }
      catch(StackOverflowError err){
          throw (NotSerializableException)new NotSerializableException("Unknown").initCause(err);
      }
  }

  protected void readFromClients() throws IOException {

    // After a pass with unfinished writes, selectTimeout is -1 and selectNow returns at once;
    // after a clean pass, select waits up to 20 ms unless postMessage, waitForMessage or stop
    // wakes it.
    int result = selectTimeout < 0
        ? clientSelector.selectNow()
        : clientSelector.select(selectTimeout);

    if (result == 0) {
      return;
    }

    // Keys are removed from the selected set by hand, since the selector does not remove them.
    for (Iterator it = clientSelector.selectedKeys().iterator(); it.hasNext(); ) {
      SelectionKey key = (SelectionKey) it.next();
      it.remove();

      try {
        processClientRead(key);
      }
      catch (IOException ex) {
        // Cancelling the key stops further read selection for the failed client before it is
        // closed.
        key.cancel();
        handleException(ex, (Client)key.attachment());
      }
    }
  }

  protected void processClientRead(SelectionKey key) throws IOException {

    Client cl = (Client) key.attachment();
    // one read may bring several messages: each one buffered is handled
    while (!cl.isClosed() && processClientMessage(cl)) {
    }
  }

  /**
   * Handles one complete message, returning false when cl.io.receive reports none is ready. A
   * leading data item of type e is taken as msgID; any other first item is stepped back over with
   * previous, so the command gets its data intact.
   */
  private boolean processClientMessage(Client cl) throws IOException {
    if (! cl.io.receive()) {
      return false;
    }

    String command = cl.io.receiver.getCommand();
    ListIterator data = cl.io.receiver.getData();
    e msgID = null;
    if (data.hasNext()) {
      Object next = data.next();
      if(next instanceof e){
          msgID = (e)next;
      }
      else {
          data.previous();
      }
    }
    if (getLogger().isLoggable(Level.FINE)) {
      getLogger().fine("Command received [client:"+
                                   cl.host + ", command:" + command + ", data:" + cl.io.receiver.copyData() +"]");
    }

    if (RESULT_COMMAND.equals(command)) {
      // Without msgID the IOException goes to readFromClients, which closes this client.
      if(msgID == null) {
        throw new IOException("Missing message ID in reply!");
      }
      // The next data item is this client's answer to the waiting message.
      completeReply(cl, msgID, data.next());
    }
    else if (CLOSED_COMMAND.equals(command)) {
      // The peer is leaving: it is dropped by host, then its waiting replies are completed and its
      // socket closed.
      connections.remove(cl.host);
      closeClient(cl);
    }
    else if (PING_COMMAND.equals(command)) {
      // pings need no handling
    }
    else {
      // A result goes back only when the sender attached msgID.
      Object result = cl.exec(command, data);
      if (msgID != null) {
        sendResult(cl, msgID, result);
      }
    }
    // true lets processClientRead try for another buffered message.
    return true;
  }

  /**
   * The reply carries the request's msgID as payload, so the sender's completeReply can find the
   * waiting message.
   */
  private void sendResult(Client cl, e msgID, Object result) throws IOException{
    Message reply = new Message(RESULT_COMMAND);
    reply.payload = msgID;
    reply.addItem(result);
    writeToClient(cl, reply);
  }

  /**
   * Ignores a null ID or one not in waitingReply, such as an answer arriving after the request was
   * already completed. addResult returning true is taken as the last expected answer, so the entry
   * is removed and the caller answered.
   */
  private void completeReply(Client cl, e msgID, Object result) {
    if(msgID != null) {
      Message m = (Message) waitingReply.get(msgID);
      if (m != null) {
        if (m.addResult(cl, result)) {
          waitingReply.remove(msgID);
          replyToCaller(m);
        }
      }
    }
  }

  /**
   * A fresh e becomes the payload key, and every connection present now is recorded as a
   * recipient, so answers are expected only from peers linked at the time of sending.
   */
  private void registerReply(Message m){
    m.payload = new e();
    for (Iterator it = connectionIterator(); it.hasNext(); ) {
      m.addRecipient(it.next());
    }
    waitingReply.put(m.payload, m);
  }

  private void replyToCaller(Message msg){
    mail.reply(msg, msg.getResult());
  }

  private void dispatchMail() {
    // single threaded mail handling
    while (!stopped && !mail.isInboxEmpty()) {
      try {
        Message msg = (Message)mail.receive();
        // With no peers, a message whose isPosted is false is answered at once with whatever
        // getResult gives, and any other message is dropped.
        if(connections.isEmpty()){
          // check that the message is serializable even though no client gets it
          if(DEBUG) {
              try {
                prepareMessage(msg);
              }
              catch (NotSerializableException ex) {
                  ex.printStackTrace();
              }
          }
          if(!msg.isPosted()){
            replyToCaller(msg);
          }
          continue;
        }

        // Only messages with isPosted false are registered to wait for replies.
        if(!msg.isPosted()) {
          registerReply(msg);
        }
        postToAll(msg);
      }
      catch (InterruptedException ex1) {
        // An interrupt while receiving ends this round; the loop calls dispatchMail again on the
        // next pass.
        return;
      }
    }
  }

  /**
   * Polls for broadcasts every 20 ms until initialDalay has passed, so 3500 ms allow at most about
   * 175 polls, connecting to each new host heard; an interrupt ends it early.
   */
  private void initialDiscovery() {
    for (long start = System.currentTimeMillis();
         System.currentTimeMillis() < start + initialDalay;) {
      receiveBroadcast();
      try {
        Thread.currentThread().sleep(20);
      }
      catch (InterruptedException ex) {
          return;
      }
    }
  }

  /**
   * Waking clientSelector ends any 20 ms wait, so the message is dispatched on the next pass
   * without delay.
   */
  protected void postMessage(Message m){
    mail.post(m);
    clientSelector.wakeup();
  }

  /**
   * Wakes the service thread first, then waits on mail.waitFor for msg up to timeout.
   */
  protected void waitForMessage(Message msg, long timeout) throws InterruptedException {
    clientSelector.wakeup();
    mail.waitFor(msg, timeout);
  }

  protected final void log(String msg) {
    log(msg, null);
  }

  /**
   * Messages with an error are logged as warnings together with the throwable; plain messages are
   * logged at info.
   */
  protected void log(String msg, Throwable error) {
    if (error != null) {
      getLogger().log(Level.WARNING, msg, error);
    }
    else {
      getLogger().info(msg);
    }
  }

  /**
   * One logger per concrete class name, so a subclass logs under its own name.
   */
  protected Logger getLogger(){
    return Logger.getLogger(getClass().getName());
  }

  /**
   * Starts a non-blocking connect; if it completes at once, host info is sent right away,
   * otherwise the client waits in pendingClients for processPendingClients to finish it.
   */
  protected void connectTo(Host host) throws IOException {
    SocketChannel channel = SocketChannel.open();

    channel.configureBlocking(false);

    boolean connected = channel.connect(host.toSocketAddres());
    Client cl = createClient(host, channel);
    if(connected) {
      sendHostInfo(cl);
    }
    else {
      pendingClients.put(host, cl);
    }
  }

  /**
   * Sends this node's own host and port as the first message, which resolveClients on the peer
   * expects before anything else, then registers the client for reads.
   */
  protected void sendHostInfo(Client cl) throws IOException {
    Message msg = new Message(HOST_INFO_COMMAND);
    Host h = caster.getLocalHost();
    msg.addItem(h.host);
    msg.addItem(h.port);
    cl.io.write(prepareMessage(msg));
    onClientConnected(cl);
  }

  protected void processPendingClients() {
    if(pendingClients.isEmpty()) {
      return;
    }
    for (Iterator it = pendingClients.values().iterator(); it.hasNext(); ) {
      Client cl = (Client) it.next();
      // finishConnect returns false while the connect is still in progress, which leaves the
      // client for a later pass; success sends host info, and a failure drops the client and logs
      // the error.
      try {
        if (cl.io.a().finishConnect()) {
          it.remove();
          sendHostInfo(cl);
        }
      }
      catch (IOException e) {
        it.remove();
        log("Error connection to " + cl.host, e);
      }

    }
  }

  /**
   * Registers for reads with the client attached, which readFromClients reads back as the key's
   * attachment, and maps it by host, so a second client for the same host replaces the first in
   * connections.
   */
  protected void onClientConnected(Client cl) throws IOException {
    cl.io.a().register(clientSelector, SelectionKey.OP_READ, cl);
    log("Client connected host: " + cl.host+" server:"+cl.pending);
    connections.put(cl.host, cl);
  }

  /**
   * Returns true only when a new connect was started, which keeps run draining; no packet, a known
   * or pending host, or an error all return false.
   */
  protected boolean receiveBroadcast() {
    try {
      Host host = caster.receive();
      if (host == null) {
        return false;
      }
      if (connections.containsKey(host)) {
        return false;
      }
      if (pendingClients.containsKey(host)) {
        return false;
      }

      connectTo(host);
    }
    catch (IOException ex) {
      log("receiveBroadcast err", ex);
      return false;
    }
    return true;
  }

  /**
   * The broadcaster's tag holds the time of the last broadcast: with tag 10000 and now 12100, the
   * gap of 2100 exceeds 2000 and a new broadcast goes out, and the first pass, with no tag, always
   * broadcasts. A failed send leaves the tag unchanged, so it is retried on the next pass.
   */
  protected void sendBroadcast() {

    Number tag = (Number) caster.getTag();
    if (tag == null || now - tag.longValue() > broadcastPeriod) {
      try {
        caster.broadcast();
        caster.setTag(new Long(now));
      }
      catch (IOException ex) {
        log("sendBroadcast err", ex);
        return;
      }
    }

  }

  /**
   * Used by start only when no broadcaster is set yet.
   */
  protected Broadcaster createCaster() {
    return new Broadcaster();
  }

  /**
   * Can be set only once; a second call throws IllegalStateException.
   */
  public void setExecutorRepository(ExecutorRepository execReg){
    if(this.execReg != null){
      throw new IllegalStateException();
    }
    this.execReg = execReg;
  }

  public ExecutorRepository getExecutorRepository(){
    return execReg;
  }

  /**
   * The broadcaster is bound and both selectors opened before the thread exists, and stopped is
   * cleared before the thread starts so that run enters its loop.
   */
  public void start() throws IOException {
    if (caster == null) {
      caster = createCaster();
    }

    caster.setLogger(getLogger());
    caster.connect();

    getLogger().info(getDesciption() + " starting...");

    clientSelector = Selector.open();
    clientWriteSelector = Selector.open();

    stopped = false;
    thread = createThread();
    thread.start();
    getLogger().info(getDesciption() + " started");
  }

  protected String getDesciption() {
    return "Lyra Service for " + caster.getLocalHost();
  }

  /**
   * Returns at once when already stopped, which includes a service never started. Otherwise it
   * sets the flag, wakes a blocked select, and waits up to one second for run to close everything.
   */
  public void stop() throws IOException {
    if (stopped) {
      return;
    }
    stopped = true;
    getLogger().info("Stopping " + getDesciption() + "...");

    clientSelector.wakeup();
    if (thread != null && thread.isAlive()) {
      try {
        thread.join(1000);
      }
      catch (InterruptedException ex) {
      }
    }
  }

  /**
   * null unless overridden; createReceiver hands it to every receiver.
   */
  protected ClassResolverInterface getClassResolver() {
      return null;
  }

  /**
   * Thread priority 3, below Thread.NORM_PRIORITY of 5.
   */
  protected int getPriority() {
    return 3;
  }

  /**
   * A daemon thread, so the service does not keep the JVM alive.
   */
  protected Thread createThread() {
    Thread t = new Thread(this, getDesciption());
    t.setDaemon(true);
    t.setPriority(getPriority());
    return t;
  }


}
