/*
 * Exercises the factory-wide level-2 cache: every read goes through a fresh manager from the same
 * factory, while raw JDBC updates change the row without the cache seeing them. A stale age proves
 * the value came from the cache, and the new value after an evict or clear proves the entry was
 * dropped. The second test stores a card with an embedded badge and reads the label back through
 * two separate managers.
 */
package com.pridevia.jcredo.runtime;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Test;

import com.pridevia.jcredo.pub.Cache;
import com.pridevia.jcredo.pub.CacheKey;
import com.pridevia.jcredo.pub.JCredoHelper;
import com.pridevia.jcredo.runtime.model.Badge;
import com.pridevia.jcredo.runtime.model.Card;
import com.pridevia.jcredo.runtime.model.Person;

/** The level-2 cache through JCredoHelper.getL2Cache and pub.Cache. */
public class CacheTest {
	@Test
	public void secondManagerReadsFromTheCacheUntilEvicted() throws Exception {
		Properties p = RuntimeTestSupport.properties("cache");
		PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(p);
		PersistenceManager pm = pmf.getPersistenceManager();
		Person ann = new Person("Ann", 30);
		Object id = RuntimeTestSupport.store(pm, ann);
		Cache cache = JCredoHelper.getL2Cache(pm);

		// Writes 40 straight to the table; the next read still returns 30, so it was served from
		// the cache.
		setAgeBehindTheCache(p, 40);
		assertEquals("cached", 30, ageIn(pmf, id));
		// After pin, an evict by a key built from an array holding the person, and unpin, the next
		// read returns 40, so the entry is gone by then.
		cache.pin(CacheKey.getInstance(ann));
		cache.evict(CacheKey.getInstance(new Object[] { ann }));
		cache.unpin(CacheKey.getInstance(ann));
		assertEquals(40, ageIn(pmf, id));
		setAgeBehindTheCache(p, 50);
		assertEquals("cached", 40, ageIn(pmf, id));
		// A key built from the Person extent, with subclasses, evicts the cached person, so the
		// row's 50 is read.
		cache.evict(CacheKey.getInstance(pm.getExtent(Person.class, true)));
		assertEquals(50, ageIn(pmf, id));
		setAgeBehindTheCache(p, 60);
		// clear empties the whole cache while pm stays open, so the next read returns 60.
		cache.clear();
		assertEquals(60, ageIn(pmf, id));
		pm.close();
		pmf.close();
	}

	@Test
	public void embeddedObjectIsReadBackFromTheCache() {
		PersistenceManagerFactory pmf = RuntimeTestSupport.factory("cacheembedded");
		PersistenceManager pm = pmf.getPersistenceManager();
		Object id = RuntimeTestSupport.store(pm, new Card(new Badge("gold")));
		pm.close();
		for (int i = 0; i < 2; i++) {
			pm = pmf.getPersistenceManager();
			assertEquals("gold", ((Card) pm.getObjectById(id, true)).getBadge().getLabel());
			pm.close();
		}
		pmf.close();
	}

	/**
	 * Each call uses a new manager, so only the factory's cache can make the age stale; the
	 * finally block closes the manager even when the lookup throws.
	 */
	private static int ageIn(PersistenceManagerFactory pmf, Object id) {
		PersistenceManager pm = pmf.getPersistenceManager();
		try {
			return ((Person) pm.getObjectById(id, true)).getAge();
		} finally {
			pm.close();
		}
	}

	/**
	 * Updates every R_PERSON row over a plain JDBC connection on the factory's URL as user sa,
	 * bypassing the managers and their cache; JDBC connections autocommit by default, so the
	 * change is visible at once.
	 */
	private static void setAgeBehindTheCache(Properties p, int age) throws Exception {
		Connection c = DriverManager.getConnection(p.getProperty("javax.jdo.option.ConnectionURL"), "sa", "");
		c.createStatement().executeUpdate("UPDATE R_PERSON SET R_AGE = " + age);
		c.close();
	}
}
