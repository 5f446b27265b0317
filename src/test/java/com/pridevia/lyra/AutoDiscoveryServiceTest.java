/*
 * AutoDiscoveryServiceTest starts two AutoDiscoveryService nodes that broadcast on loopback and
 * listen on different TCP ports. It waits until each holds one connection to the other. It then
 * sends a one-way "note" message, whose items land in a shared queue, and an "echo" request that
 * must come back as a reply. A second test uses plain socket channels to make ClientIO hold back a
 * write and finish it later with continueWrite. After each test, every started node is stopped.
 */
package com.pridevia.lyra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

public class AutoDiscoveryServiceTest {
	/**
	 * The queue is static and thread-safe because Note runs inside a node while the test thread
	 * polls with a timeout. This lets the test wait for delivery rather than sleep.
	 */
	static final BlockingQueue received = new LinkedBlockingQueue();

	/** Records the items a peer posted. */
	static class Note extends AbstractExecutor {
		public Object execute(Iterator data) {
			List items = new ArrayList();
			// All items are copied in order, nulls included, so the test can compare the whole
			// sequence.
			while (data.hasNext())
				items.add(data.next());
			received.add(items);
			return null;
		}
	}

	/** Answers with the item it got. */
	static class Echo extends AbstractExecutor {
		public Object execute(Iterator data) {
			// Only the first item is returned. With no items, Iterator.next throws
			// NoSuchElementException.
			return data.next();
		}
	}

	private final List nodes = new ArrayList();

	@After
	public void stopNodes() throws Exception {
		// A node is added to the list only after its start() returned, so only running nodes are
		// stopped here.
		for (Iterator it = nodes.iterator(); it.hasNext();)
			((AutoDiscoveryService) it.next()).stop();
	}

	private static Broadcaster loopbackCaster(int tcpPort) {
		Broadcaster caster = new Broadcaster();
		caster.setTcpHost("127.0.0.1");
		caster.setSubnetMask("255.0.0.0");
		caster.setTcpPort(tcpPort);
		return caster;
	}

	/** Connects the node's caster once and checks that its broadcasts stay on loopback. */
	public static void assertBroadcastsOnLoopback(AutoDiscoveryService node) throws IOException {
		final List logged = new ArrayList();
		// An anonymous logger with parent handlers turned off sends records only into the list, so
		// nothing reaches the console.
		Logger logger = Logger.getAnonymousLogger();
		logger.setUseParentHandlers(false);
		logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
		node.caster.setLogger(logger);
		// The caster is connected and closed here only so that it logs its broadcast address.
		// startNode calls this check before start().
		node.caster.connect();
		node.caster.close();
		// The failure message shows every logged message. If nothing was logged, get(0) throws
		// IndexOutOfBoundsException instead.
		assertTrue(String.valueOf(logged), logged.get(0).toString().contains(
				"broadcast address: /127.255.255.255:" + node.caster.getPort() + ";"));
	}

	private AutoDiscoveryService startNode(int tcpPort) throws Exception {
		AutoDiscoveryService node = new AutoDiscoveryService();
		node.caster = loopbackCaster(tcpPort);
		ExecutorRepository repository = new ExecutorRepository();
		repository.addExecutor(new ExecutorPair("note", new Note()));
		repository.addExecutor(new ExecutorPair("echo", new Echo()));
		node.setExecutorRepository(repository);
		assertBroadcastsOnLoopback(node);
		node.start();
		nodes.add(node);
		return node;
	}

	/** Waits until the node holds the given number of peer connections. */
	public static void awaitPeers(AutoDiscoveryService node, int peers) throws InterruptedException {
		// The loop polls every 50 ms for up to 20 s, then asserts the exact count, so a timeout
		// fails showing the expected and actual counts.
		for (long end = System.currentTimeMillis() + 20000; node.connections.size() != peers
				&& System.currentTimeMillis() < end;)
			Thread.sleep(50);
		assertEquals(peers, node.connections.size());
	}

	@Test
	public void messagesReachThePeerAndRepliesComeBack() throws Exception {
		AutoDiscoveryService a = startNode(Broadcaster.DEFAULT_TCP_PORT);
		// The second node takes another port so both nodes can listen on the same host.
		AutoDiscoveryService b = startNode(Broadcaster.DEFAULT_TCP_PORT + 2);
		awaitPeers(a, 1);
		awaitPeers(b, 1);

		Message posted = new Message("note");
		posted.addItem("hello");
		// A null item is posted between two others to check that it keeps its place on the way
		// through.
		posted.addItem(null);
		posted.addItem(Integer.valueOf(7));
		// Posting does not wait for the peer. Instead, the queue is polled for up to 5 seconds,
		// and an empty queue yields null there, which fails the comparison.
		posted.post(a);
		assertEquals(Arrays.asList(new Object[] { "hello", null, Integer.valueOf(7) }),
				received.poll(5, TimeUnit.SECONDS));

		Message asked = new Message("echo");
		asked.addItem("ping me");
		// waitFor blocks for at most 5000 until the echo reply arrives.
		asked.waitFor(b, 5000);
		// The result is copied into an ArrayList because List.equals only matches another List.
		assertEquals(Collections.singletonList("ping me"), new ArrayList(asked.getResult()));
		// Once the reply has arrived, b must no longer hold the message among those awaiting a
		// reply.
		assertTrue(b.waitingReply.isEmpty());
	}

	/** A message the socket takes only in part is finished by continueWrite once the peer reads. */
	@Test
	public void continueWriteSendsWhatTheSocketDidNotTake() throws Exception {
		ServerSocketChannel server = ServerSocketChannel.open();
		// Port 0 lets the system choose any free port.
		server.socket().bind(new InetSocketAddress("127.0.0.1", 0));
		SocketChannel out = SocketChannel.open(server.socket().getLocalSocketAddress());
		SocketChannel in = server.accept();
		try {
			// In non-blocking mode, write returns 0 instead of blocking once the socket buffers
			// are full.
			out.configureBlocking(false);
			long sent = 0;
			ByteBuffer filler = ByteBuffer.allocate(1 << 16);
			// The same 64 KiB buffer is written again and again until the socket takes nothing
			// more. sent counts every byte so the reader can drain exactly that many.
			for (int n; (n = out.write(filler)) > 0; filler.clear())
				sent += n;
			ClientIO io = new ClientIO(out, null);
			// The socket takes none of the 3 bytes now, so write reports false and ClientIO keeps
			// them for continueWrite.
			assertFalse(io.write(new byte[] { 1, 2, 3 }));
			ByteBuffer got = ByteBuffer.allocate(1 << 16);
			for (; sent > 0; got.clear()) {
				// The limit stops each read at the remaining filler bytes, so the 3 message bytes
				// are never consumed here. e.g. with 70000 bytes sent, reads take 65536 and then
				// 4464.
				got.limit((int) Math.min(got.capacity(), sent));
				sent -= in.read(got);
			}
			// continueWrite is retried up to 100 times, 10 ms apart, until it reports that
			// everything was sent.
			for (int i = 0; !io.continueWrite() && i < 100; i++)
				Thread.sleep(10);
			// got was cleared after the last drain step, so its position counts only message
			// bytes. The non-blocking reads stop at 3 bytes or after 100 tries.
			in.configureBlocking(false);
			for (int i = 0; got.position() < 3 && i < 100; i++) {
				in.read(got);
				Thread.sleep(10);
			}
			assertEquals(3, got.position());
		} finally {
			in.close();
			out.close();
			server.close();
		}
	}
}
