/*
 * Tests the Coherence-backed TangosolCache against one cluster member started inside this JVM. The
 * class setup writes the Coherence system properties before any cache is started, so the member
 * runs on loopback with local storage. The teardown shuts Coherence down and clears those
 * properties again, so later test classes see none of them. Each test builds its cache through
 * start, then drives it with begin, set, commit and rollback calls or with pin calls.
 */
package com.pridevia.jcredo.cache;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pridevia.jcredo.pub.CacheKey;
import com.tangosol.net.CacheFactory;

/** The cache over Coherence, one member with local storage on loopback. */
public class TangosolCacheTest {
	/**
	 * The cluster name ends in System.nanoTime(), so each run forms a cluster of its own rather
	 * than joining one left by another run on the same host.
	 */
	private static final String[][] SETTINGS = { { "coherence.wka", "127.0.0.1" },
			{ "coherence.localhost", "127.0.0.1" }, { "coherence.ttl", "0" },
			{ "coherence.distributed.localstorage", "true" }, { "coherence.join.timeout", "1000" },
			{ "coherence.cluster", "jcredo-test-" + System.nanoTime() }, { "coherence.log.level", "2" },
			{ "coherence.cacheconfig", "com/pridevia/jcredo/cache/coherence-cache-config.xml" } };

	@BeforeClass
	public static void loopbackMember() {
		for (int i = 0; i < SETTINGS.length; i++)
			System.setProperty(SETTINGS[i][0], SETTINGS[i][1]);
	}

	@AfterClass
	public static void shutdown() {
		CacheFactory.shutdown();
		for (int i = 0; i < SETTINGS.length; i++)
			System.clearProperty(SETTINGS[i][0]);
	}

	/**
	 * Sets the name and the pin flag first, then calls addedToPMF with a null factory, which is
	 * the call these tests use to start the cache.
	 */
	private static TangosolCache start(String name, boolean pin) {
		TangosolCache cache = new TangosolCache();
		cache.setName(name);
		cache.setPinEnabled(pin);
		cache.addedToPMF(null);
		return cache;
	}

	@Test
	public void distributedCacheTakesCommittedWritesOnly() {
		TangosolCache cache = start("jcredo-test", false);
		cache.set("plain", "p", null);
		cache.begin("t");
		cache.set("k", "v", "t");
		cache.set("plain", null, "t");
		// A write made under transaction t stays invisible until its commit, while the earlier
		// write with a null transaction went in at once.
		assertNull(cache.get("k"));
		cache.commit("t");
		assertEquals("v", cache.get("k"));
		// Setting null under the transaction removes plain once the commit is done.
		assertNull(cache.get("plain"));
		cache.begin("r");
		cache.set("k", "lost", "r");
		cache.rollback("r");
		assertEquals("v", cache.get("k"));

		// the class filter runs where the data is stored; plain values are of no persistent class
		cache.evict(CacheKey.getInstance(String.class));
		assertEquals("v", cache.get("k"));
		// Evicting by the entry's own key does remove it.
		cache.evict(CacheKey.getInstance("k"));
		assertNull(cache.get("k"));
		cache.close();
	}

	@Test
	public void pinnedEntriesOfAPinnableLocalCacheArePrunedLast() {
		TangosolCache cache = start("jcredo-pinnable", true);
		for (int i = 0; i < 10; i++)
			cache.set("k" + i, "v" + i, null);
		// Pins by a key over a list; the absent entry in the list raises nothing, and k1 is
		// unpinned again at once, so only k0 stays pinned.
		cache.pin(CacheKey.getInstance(Arrays.asList(new Object[] { "k0", "k1", "absent" })));
		cache.unpin(CacheKey.getInstance("k1"));
		// Three rounds of reads give k2 to k9 more value than k0 and k1, which are never read, so
		// pruning by value alone would drop those two first.
		for (int n = 0; n < 3; n++)
			for (int i = 2; i < 10; i++)
				cache.get("k" + i);
		cache.set("k10", "v10", null); // over the 10 units of the cache: the least valued go
		// k0 survives only because it is pinned, while k1, just as unread but unpinned, is pruned.
		assertEquals("v0", cache.get("k0"));
		assertNull(cache.get("k1"));
		cache.close();
	}
}
