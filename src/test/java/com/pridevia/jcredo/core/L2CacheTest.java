/*
 * Tests the level-2 cache that a persistence-manager factory creates when it starts. start builds
 * the factory from properties, opens and closes one manager so the factory starts, and returns the
 * factory's cache. read loads a Note's text through a fresh manager, and assertSizes checks the
 * cache statistics. The tests cover the strong-reference bound and class policies, rolled-back
 * changes, a disabled cache, and writes made by a second database user. A bare CacheImpl is driven
 * through begin, set, commit, rollback and closed, and ShareModeLock is exercised on its own.
 */
package com.pridevia.jcredo.core;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.After;
import org.junit.Test;

import com.pridevia.jcredo.cache.Cache;
import com.pridevia.jcredo.cache.CacheImpl;
import com.pridevia.jcredo.cache.EvictKey;
import com.pridevia.jcredo.cache.NoCache;
import com.pridevia.jcredo.cache.model.Note;
import com.pridevia.jcredo.cache.model.PinnedNote;
import com.pridevia.jcredo.cache.model.TimedNote;
import com.pridevia.jcredo.excp.CacheTransactionRequiredException;
import com.pridevia.jcredo.pub.CacheKey;
import com.pridevia.jcredo.pub.JCredoHelper;
import com.pridevia.jcredo.pub.JCredoPersistenceManager;
import com.pridevia.jcredo.runtime.RuntimeTestSupport;
import com.pridevia.jcredo.util.ShareModeLock;

/** The level-2 cache a factory makes at its start, its variants and policies. */
public class L2CacheTest {
	/**
	 * Set only by start; JUnit makes a new instance for each test, so it stays null in tests that
	 * build their cache directly.
	 */
	private PersistenceManagerFactory pmf;

	@After
	public void closeFactory() {
		// The null check covers the tests that never call start.
		if (pmf != null)
			pmf.close();
	}

	private Cache start(Properties p) {
		pmf = JDOHelper.getPersistenceManagerFactory(p);
		// Opening a manager starts the factory, so the cache read on the next line exists.
		pmf.getPersistenceManager().close();
		return ((PersistenceManagerFactoryImpl) pmf).getCache();
	}

	private String read(Object id) {
		PersistenceManager pm = pmf.getPersistenceManager();
		// The true argument asks getObjectById to validate the object against the datastore.
		String text = ((Note) pm.getObjectById(id, true)).getText();
		pm.close();
		return text;
	}

	private static void assertSizes(Cache cache, int size, int recent) {
		Cache.CacheStatistics stats = cache.getStatsInfo();
		// The statistics' toString is the failure message, so a failed check shows every counter.
		assertEquals(stats.toString(), size, stats.size);
		assertEquals(stats.toString(), recent, stats.recentSize);
	}

	@Test
	public void defaultCacheKeepsTheRecentValuesStrongAndAppliesTheClassPolicies() throws Exception {
		Properties p = RuntimeTestSupport.properties("l2");
		// A bound of 2 is why the recent count below never passes 2, even with five values in the
		// map.
		p.setProperty("com.pridevia.jcredo.config.cache.maxStrongReferencesInCache", "2");
		Cache cache = start(p);
		assertTrue(cache instanceof CacheImpl);
		PersistenceManager pm = pmf.getPersistenceManager();
		Object p1 = RuntimeTestSupport.store(pm, new PinnedNote("p1"));
		RuntimeTestSupport.store(pm, new PinnedNote("p2"));
		// pinned values are held by the map itself, not among the recent ones
		assertSizes(cache, 2, 0);
		// Unpinning the class turns its two values into ordinary ones: the map size stays 2 and
		// both now count as recent.
		JCredoHelper.getL2Cache(pm).unpin(CacheKey.getInstance(PinnedNote.class));
		assertSizes(cache, 2, 2);

		Object note = RuntimeTestSupport.store(pm, new Note("n1"));
		RuntimeTestSupport.store(pm, new Note("n2"));
		Object timed = RuntimeTestSupport.store(pm, new TimedNote("t"));
		// Two notes and a timed note bring the map to 5 entries, but only 2 are kept as recent.
		assertSizes(cache, 5, 2);
		assertNotNull(cache.get(timed));
		Thread.sleep(400); // cache-policy.max-ms is 300
		// The timed value has passed its age limit, so get returns null and drops it: 5 entries
		// become the 4 checked below.
		assertNull(cache.get(timed));
		assertNotNull(cache.get(note));
		assertNotNull(cache.get(p1)); // a read keeps the bound on strong references too
		assertSizes(cache, 4, 2);
		pm.close();
	}

	@Test
	public void rolledBackChangeNeverReachesTheCache() {
		Cache cache = start(RuntimeTestSupport.properties("l2rb"));
		JCredoPersistenceManager pm = (JCredoPersistenceManager) pmf.getPersistenceManager();
		Note note = new Note("one");
		Object id = RuntimeTestSupport.store(pm, note);
		pm.currentTransaction().begin();
		note.setText("two");
		// flushAll writes "two" to the database inside the transaction, so the rollback has a
		// written change to undo.
		pm.flushAll();
		pm.currentTransaction().rollback();
		// Storing another note commits a later transaction, so the cached "one" is checked after
		// more cache traffic.
		RuntimeTestSupport.store(pm, new Note("other"));
		pm.close();
		assertNotNull(cache.get(id));
		assertEquals("one", read(id));
	}

	@Test
	public void noCacheWhenTheConfigTurnsTheLevel2CacheOff() throws Exception {
		// The core config block sets useL2Cache to false.
		Cache cache = start(RuntimeTestSupport.properties("l2off", "<JCredoCore><class>"
				+ "com.pridevia.jcredo.config.JCredoCore</class><useL2Cache>false</useL2Cache></JCredoCore>"));
		// With the cache off, the factory uses the shared NoCache.instance rather than a
		// CacheImpl.
		assertSame(NoCache.instance, cache);
		PersistenceManager pm = pmf.getPersistenceManager();
		Object id = RuntimeTestSupport.store(pm, new Note("one"));
		pm.close();
		assertEquals("one", read(id));
	}

	@Test
	public void managersOfAnotherUserOnlyEvictFromTheSharedCache() throws Exception {
		Properties p = RuntimeTestSupport.properties("l2user");
		// Creates the second database user over a plain JDBC connection before the factory starts;
		// ADMIN lets that user update the note's table.
		Connection c = DriverManager.getConnection(p.getProperty("javax.jdo.option.ConnectionURL"), "sa", "");
		c.createStatement().execute("CREATE USER \"bob\" PASSWORD 'pw' ADMIN");
		c.close();
		Cache cache = start(p);
		PersistenceManager pm = pmf.getPersistenceManager();
		Note note = new Note("one");
		Object id = RuntimeTestSupport.store(pm, note);
		pm.close();
		assertNotNull(cache.get(id));

		// A manager for another user than the factory's default.
		pm = pmf.getPersistenceManager("bob", "pw");
		pm.currentTransaction().begin();
		((Note) pm.getObjectById(id, true)).setText("two");
		pm.currentTransaction().commit();
		pm.close();
		// That user's commit removed the entry from the shared cache instead of caching "two".
		assertNull(cache.get(id));
		// The default user's read misses the cache and loads "two" from the database.
		assertEquals("two", read(id));
	}

	@Test
	public void transactionsBufferTheirWritesAndLockTheirKeys() throws Exception {
		final CacheImpl cache = new CacheImpl();
		// Attaches the cache with a null factory argument, since no factory exists in this test.
		cache.addedToPMF(null);
		// Bounds the wait of a write on a key that another open transaction holds; the blocked
		// write of k below ends in JDOUserException.
		cache.setMaxWaitInUpdate(200);
		// Writes with a null transaction id need no begin and are visible at once, as the get of
		// q1 shows.
		cache.set("q1", "a", null);
		cache.set("q2", "b", null);
		cache.set("keep", "c", null);
		try {
			// A transaction id that was never begun is refused.
			cache.set("k", "v", "none");
			fail("a write needs a begun transaction");
		} catch (CacheTransactionRequiredException expected) {
		}

		cache.begin("t1");
		cache.set("k", "t1", "t1");
		// Writing null under an EvictKey buffers the eviction of every cached key it matches: here
		// q1 and q2, but not keep.
		cache.set(new EvictKey() {
			public boolean matches(Object oid) {
				return oid.toString().startsWith("q");
			}
		}, null, "t1");
		// t1's writes stay buffered until commit: k is still absent and q1 still present.
		assertNull(cache.get("k"));
		assertEquals("a", cache.get("q1"));
		cache.begin("t2");
		try {
			cache.set("k", "t2", "t2");
			fail("a key written by another open transaction stays locked");
		} catch (JDOUserException expected) {
		}
		// Commit applies the buffered writes: k becomes "t1", the q keys go, and keep stays.
		cache.commit("t1");
		assertEquals("t1", cache.get("k"));
		assertNull(cache.get("q1"));
		assertNull(cache.get("q2"));
		assertEquals("c", cache.get("keep"));

		cache.set("k", "t2", "t2"); // released by the commit
		// Rollback discards t2's value and frees k.
		cache.rollback("t2");
		cache.begin("t3");
		cache.set("k", "t3", "t3"); // released by the rollback
		// Closing t3 without a commit discards its write too, so k still reads "t1".
		cache.closed("t3");
		assertEquals("t1", cache.get("k"));
		cache.begin("t4");
		cache.set("k", "t4", "t4"); // released by the close
	}

	/** The caches' lock: tryEnter takes it only when no one holds it, and exit releases it. */
	@Test
	public void lockTryEnterIsExclusive() throws Exception {
		// tryEnter takes the lock exclusively, while shareEnter takes a shared hold.
		ShareModeLock lock = new ShareModeLock();
		assertTrue(lock.tryEnter());
		lock.exit();
		lock.shareEnter();
		// A shared holder is enough to make tryEnter fail.
		assertFalse(lock.tryEnter());
		lock.exit();
		// One exit releases the single shared hold, leaving the lock free.
		assertFalse(lock.isLocked());
	}
}
