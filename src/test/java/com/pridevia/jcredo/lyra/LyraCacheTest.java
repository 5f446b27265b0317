/*
 * Starts two LyraCache nodes on loopback in one realm and waits until each counts the other as a
 * peer. Writes, rollbacks, pins, evictions and clears are then made on one node, and the other
 * node's view is checked. Each check comes after a later commit, because that commit's reply shows
 * the earlier messages were handled. The second test gives each node its own persistence manager
 * factory, so one peer must resolve data for a class its factory has not used. Every started cache
 * is recorded in caches and closed after each test.
 */
package com.pridevia.jcredo.lyra;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

import org.junit.After;
import org.junit.Test;

import com.pridevia.jcredo.cache.CacheImpl;
import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.lyra.model.Memo;
import com.pridevia.jcredo.pub.CacheKey;
import com.pridevia.jcredo.runtime.RuntimeTestSupport;
import com.pridevia.lyra.AutoDiscoveryServiceTest;

/** Two cluster-replicated caches on loopback keep each other up to date. */
public class LyraCacheTest {
	/**
	 * Holds every cache that startNode opened, for closeCaches to close. A test that closes a
	 * cache itself removes it from here first, so the cache is not closed twice.
	 */
	private final List caches = new ArrayList();

	@After
	public void closeCaches() {
		for (Iterator it = caches.iterator(); it.hasNext();)
			((LyraCache) it.next()).close();
	}

	/**
	 * Binds port 0 on loopback so the system picks an unused port, closes the socket, and returns
	 * the number it was bound to.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		s.close();
		return s.getLocalPort();
	}

	/**
	 * Sets up the service for TCP on loopback with a fresh port in the given realm, and asserts
	 * that it broadcasts there. Then it wires a new CacheImpl-backed LyraCache to the service and
	 * to pmf, which is null in the first test. The cache is registered before returning, so a
	 * later failed assertion still gets it closed.
	 */
	private LyraCache startNode(LyraServiceImpl service, String realm, JcredoPersistenceManagerFactory pmf)
			throws Exception {
		service.setTcpHost("127.0.0.1");
		service.setSubnetMask("255.0.0.0");
		service.setTcpPort(freePort());
		service.setRealmName(realm);
		AutoDiscoveryServiceTest.assertBroadcastsOnLoopback(service);
		LyraCache cache = new LyraCache();
		cache.setCacheImpl(new CacheImpl());
		cache.setLyraService(service);
		cache.addedToPMF(pmf);
		caches.add(cache);
		return cache;
	}

	/**
	 * Commits one write. A commit waits for the peer's reply, and the peer runs messages in order,
	 * so what was posted before has reached the peer when this returns.
	 */
	private static void commit(LyraCache cache, Object key, Object value) {
		Object ctx = new Object();
		cache.begin(ctx);
		cache.set(key, value, ctx);
		cache.commit(ctx);
		cache.closed(ctx);
	}

	@Test
	public void commitsAndCacheOperationsReachThePeerUntilItStops() throws Exception {
		// The realm name carries a freshly picked port number, so each run gets a realm of its
		// own.
		String realm = "jcredo-test-" + freePort();
		LyraServiceImpl serviceA = new LyraServiceImpl(), serviceB = new LyraServiceImpl();
		LyraCache a = startNode(serviceA, realm, null), b = startNode(serviceB, realm, null);
		// Both nodes must count one peer before the first write, so the commit below has a
		// receiver.
		AutoDiscoveryServiceTest.awaitPeers(serviceA, 1);
		AutoDiscoveryServiceTest.awaitPeers(serviceB, 1);

		Object ctx = new Object();
		a.begin(ctx);
		a.set("k1", "v1", ctx);
		a.set("k2", "v2", ctx);
		a.set("k3", null, ctx);
		a.commit(ctx);
		a.closed(ctx);
		// Commit waits for b, so k1 and k2 are already there, with no polling needed.
		assertEquals("v1", b.get("k1"));
		assertEquals("v2", b.get("k2"));
		// Replication runs both ways: a commit on b replaces k1 on a.
		commit(b, "k1", "from b");
		assertEquals("from b", a.get("k1"));
		ctx = new Object();
		a.begin(ctx);
		a.set("k2", "rolled back", ctx);
		// The rolled-back set of k2 must not reach b. The commit of k3 that follows forces all
		// earlier messages through before the check.
		a.rollback(ctx);
		a.closed(ctx);
		commit(a, "k3", null);
		assertEquals("v2", b.get("k2"));

		// b's recent list holds the two values it received, k1 and k2.
		assertEquals(2, b.getStatsInfo().recentSize);
		// The pin made on a is replayed on b and drops b's recent count to 1, and unpin raises it
		// back to 2. Each change is followed by a commit so that b has applied it before the count
		// is read.
		a.pin(CacheKey.getInstance("k1"));
		commit(a, "k3", null);
		assertEquals(1, b.getStatsInfo().recentSize); // a pinned value is held by the map
		a.unpin(CacheKey.getInstance("k1"));
		commit(a, "k3", null);
		assertEquals(2, b.getStatsInfo().recentSize);
		// Evict and clear travel as separate messages. The commit after each one makes sure b
		// applied it before the assertion.
		a.evict(CacheKey.getInstance("k2"));
		commit(a, "k3", null);
		assertNull(b.get("k2"));
		assertEquals("from b", b.get("k1"));
		a.clear();
		commit(a, "k3", null);
		assertNull(b.get("k1"));

		// b leaves caches before it is closed, so closeCaches does not close it again. Node a must
		// then count zero peers.
		caches.remove(b);
		b.close();
		AutoDiscoveryServiceTest.awaitPeers(serviceA, 0);
	}

	@Test
	public void persistentDataReachesAPeerThatHasNotUsedItsClass() throws Exception {
		// Factory A comes from the "lyra" properties, and its manager stores the Memo below.
		Properties p = RuntimeTestSupport.properties("lyra");
		JcredoPersistenceManagerFactory pmfA, pmfB;
		pmfA = (JcredoPersistenceManagerFactory) JDOHelper.getPersistenceManagerFactory(p);
		PersistenceManager pm = pmfA.getPersistenceManager();
		p.remove("com.pridevia.jcredo.config.sql.syncSchema"); // else the same factory comes back
		// B's factory only opens and closes one manager, so Memo has not been used through it when
		// the message arrives.
		pmfB = (JcredoPersistenceManagerFactory) JDOHelper.getPersistenceManagerFactory(p);
		pmfB.getPersistenceManager().close();
		String realm = "jcredo-test-" + freePort();
		LyraServiceImpl serviceA = new LyraServiceImpl(), serviceB = new LyraServiceImpl();
		LyraCache a = startNode(serviceA, realm, pmfA), b = startNode(serviceB, realm, pmfB);
		AutoDiscoveryServiceTest.awaitPeers(serviceA, 1);
		AutoDiscoveryServiceTest.awaitPeers(serviceB, 1);

		Memo memo = new Memo("m"); // not Serializable, and new to B's factory
		Object id = RuntimeTestSupport.store(pm, memo);
		// The cached value is OriginData built from A's Memo metadata and the id. A non-null b.get
		// shows that B rebuilt it.
		commit(a, id, new OriginData(pmfA.getMetaData(Memo.class, null), id));
		assertNotNull(b.get(id));
		// This eviction is keyed by the object itself, yet it must remove the entry b holds under
		// id.
		a.evict(CacheKey.getInstance(memo));
		a.evict(CacheKey.getInstance(new Object())); // a message that fails to serialize
		// The commit after the message that cannot be serialized shows the channel still works. b
		// receives k, and the eviction sent before it has been applied.
		commit(a, "k", "v");
		assertNull(b.get(id));
		assertEquals("v", b.get("k"));
		pm.close();
		pmfA.close();
		pmfB.close();
	}
}
