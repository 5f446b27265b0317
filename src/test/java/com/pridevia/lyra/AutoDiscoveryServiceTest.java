package com.pridevia.lyra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
	static final BlockingQueue received = new LinkedBlockingQueue();

	/** Records the items a peer posted. */
	static class Note extends AbstractExecutor {
		public Object execute(Iterator data) {
			List items = new ArrayList();
			while (data.hasNext())
				items.add(data.next());
			received.add(items);
			return null;
		}
	}

	/** Answers with the item it got. */
	static class Echo extends AbstractExecutor {
		public Object execute(Iterator data) {
			return data.next();
		}
	}

	private final List nodes = new ArrayList();

	@After
	public void stopNodes() throws Exception {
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

	private AutoDiscoveryService startNode(int tcpPort) throws Exception {
		AutoDiscoveryService node = new AutoDiscoveryService();
		node.caster = loopbackCaster(tcpPort);
		ExecutorRepository repository = new ExecutorRepository();
		repository.addExecutor(new ExecutorPair("note", new Note()));
		repository.addExecutor(new ExecutorPair("echo", new Echo()));
		node.setExecutorRepository(repository);
		node.start();
		nodes.add(node);
		return node;
	}

	private static void awaitPeer(AutoDiscoveryService node) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; node.connections.isEmpty()
				&& System.currentTimeMillis() < end;)
			Thread.sleep(50);
		assertEquals(1, node.connections.size());
	}

	@Test
	public void messagesReachThePeerAndRepliesComeBack() throws Exception {
		// discovery must stay on loopback: the target comes from tcpHost and the mask
		final List logged = new ArrayList();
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
		Broadcaster probe = loopbackCaster(Broadcaster.DEFAULT_TCP_PORT);
		probe.setLogger(logger);
		probe.connect();
		probe.close();
		assertTrue(String.valueOf(logged), logged.get(0).toString().contains(
				"broadcast address: /127.255.255.255:" + Broadcaster.DEFAULT_PORT + ";"));

		AutoDiscoveryService a = startNode(Broadcaster.DEFAULT_TCP_PORT);
		AutoDiscoveryService b = startNode(Broadcaster.DEFAULT_TCP_PORT + 2);
		awaitPeer(a);
		awaitPeer(b);

		Message posted = new Message("note");
		posted.addItem("hello");
		posted.addItem(null);
		posted.addItem(Integer.valueOf(7));
		posted.post(a);
		assertEquals(Arrays.asList(new Object[] { "hello", null, Integer.valueOf(7) }),
				received.poll(5, TimeUnit.SECONDS));

		Message asked = new Message("echo");
		asked.addItem("ping me");
		asked.waitFor(b, 5000);
		assertEquals(Collections.singletonList("ping me"), new ArrayList(asked.getResult()));
		assertTrue(b.waitingReply.isEmpty());
	}
}
