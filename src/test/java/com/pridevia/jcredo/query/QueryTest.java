/*
 * One factory serves the whole class and holds the fixture stored in store. Each test opens and
 * closes its own manager, and tests that change data roll back, so every test sees the same rows.
 * range builds the shared age-window query ordered by descending age, and names turns a result
 * into a list of names for comparison. The tests cover parameters, variables, named queries,
 * in-memory evaluation, flushing before a query, literal SQL, arithmetic grouping, invalid queries
 * and cache keys.
 */
package com.pridevia.jcredo.query;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pridevia.jcredo.core.CloseSupport;
import com.pridevia.jcredo.excp.NamedQueryException;
import com.pridevia.jcredo.pub.JCredoHelper;
import com.pridevia.jcredo.pub.JCredoPersistenceManager;
import com.pridevia.jcredo.pub.QueryOpt;
import com.pridevia.jcredo.query.cache.CacheQueryEvictKey;
import com.pridevia.jcredo.query.cache.CacheQueryKey;
import com.pridevia.jcredo.query.model.Boss;
import com.pridevia.jcredo.query.model.Dept;
import com.pridevia.jcredo.query.model.Emp;
import com.pridevia.jcredo.runtime.RuntimeTestSupport;

public class QueryTest {
	/**
	 * The window is half-open: min counts and max does not, so 25..40 gives bob, cid and dan but
	 * not eve.
	 */
	private static final String RANGE = "age >= min && age < max";
	private static PersistenceManagerFactory pmf;

	/** dev: ann 20, bob 25, cid 30; ops: dan 35, eve 40, fay 45 and the Boss gus 50. */
	@BeforeClass
	public static void store() {
		pmf = RuntimeTestSupport.factory("query");
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Dept dev = new Dept("dev"), ops = new Dept("ops");
		String[] names = { "ann", "bob", "cid", "dan", "eve", "fay" };
		for (int i = 0; i < names.length; i++) {
			new Emp(names[i], 20 + i * 5, i < 3 ? dev : ops);
		}
		new Boss("gus", 50, ops);
		// Only the two depts are made persistent. The people are stored because they are reachable
		// from them.
		pm.makePersistent(dev);
		pm.makePersistent(ops);
		pm.currentTransaction().commit();
		pm.close();
	}

	@AfterClass
	public static void close() {
		pmf.close();
	}

	/**
	 * Every element must be a Dept or an Emp. Anything else fails the cast.
	 */
	private static String names(Object result) {
		List l = new ArrayList();
		for (Iterator i = ((Collection) result).iterator(); i.hasNext();) {
			Object o = i.next();
			l.add(o instanceof Dept ? ((Dept) o).getName() : ((Emp) o).getName());
		}
		return l.toString();
	}

	/**
	 * options is appended to the parameter list, so a caller can add a QueryOptionsImpl after min
	 * and max.
	 */
	private static Query range(Query q, String options) {
		q.setFilter(RANGE);
		q.declareParameters("int min, int max" + options);
		q.setOrdering("age descending");
		return q;
	}

	@Test
	public void filtersWithParametersAndOrdering() {
		PersistenceManager pm = pmf.getPersistenceManager();
		Query q = range(pm.newQuery(Emp.class), "");
		// From 25 up to but not including 40, in descending age: dan 35, cid 30, bob 25.
		assertEquals("[dan, cid, bob]", names(q.execute(new Integer(25), new Integer(40))));
		Map m = new HashMap();
		m.put("min", new Integer(40));
		m.put("max", new Integer(60));
		// The query on Emp.class leaves gus out. Only the extent with subclasses below brings him
		// in.
		assertEquals("[fay, eve]", names(q.executeWithMap(m)));
		// an extent with subclasses brings the Boss in
		q = range(pm.newQuery(pm.getExtent(Emp.class, true)), "");
		assertEquals("[gus, fay, eve]", names(q.executeWithMap(m)));

		// closeAll closes every result the query returned, and this one is checked through
		// CloseSupport.
		Object result = q.executeWithMap(m);
		q.closeAll();
		assertTrue(((CloseSupport) result).isClosed());
		// without large result sets the rows are read eagerly; a second pass reads them back
		JCredoHelper.getJDBCFetchManager(pm).setLargeResultSetSupportEnabled(false);
		result = range(pm.newQuery(Emp.class), "").execute(new Integer(25), new Integer(40));
		assertEquals("[dan, cid, bob]", names(result));
		// Reading the same result twice must give the same rows.
		assertEquals("[dan, cid, bob]", names(result));
		pm.close();
	}

	@Test
	public void containsOverACollectionWithAVariable() {
		PersistenceManager pm = pmf.getPersistenceManager();
		// e ranges over each dept's emps, and only dev has someone under 25: ann at 20.
		Query q = pm.newQuery(Dept.class, "emps.contains(e) && e.age < max");
		q.declareVariables("Emp e");
		q.declareParameters("int max");
		assertEquals("[dev]", names(q.execute(new Integer(25))));
		pm.close();
	}

	@Test
	public void namedQueryFromMetadata() {
		PersistenceManager pm = pmf.getPersistenceManager();
		Query q = JCredoHelper.createNamedQuery(pm, "olderThan");
		// The arguments are an age and a collection of dept names. For Emp this gives the ops
		// staff above 30.
		assertEquals("[fay, eve, dan]", names(q.execute(new Integer(30), Collections.singleton("ops"))));
		q = ((JCredoPersistenceManager) pm).createNamedQuery("olderThan", Boss.class);
		assertEquals("[cid]", names(q.execute(new Integer(25), Collections.singleton("dev"))));
		try {
			JCredoHelper.createNamedQuery(pm, "olderThan", Dept.class);
			fail();
		} catch (NamedQueryException expected) {
		}
		pm.close();
	}

	@Test
	public void evaluatesInMemory() {
		PersistenceManager pm = pmf.getPersistenceManager();
		Query q = pm.newQuery(Emp.class, "age > 20");
		q.setOrdering("age ascending");
		// "age > 20" in ascending order gives bob, cid, dan, eve, fay. Removing index 1 drops cid,
		// so the 25..40 window over this list yields dan and bob.
		List some = new ArrayList((Collection) q.execute());
		some.remove(1);
		q = range(pm.newQuery(Emp.class, some), "");
		assertEquals("[dan, bob]", names(q.execute(new Integer(25), new Integer(40))));

		pm.currentTransaction().begin();
		Emp bob = (Emp) ((List) pm.newQuery(Emp.class, "name == \"bob\"").execute()).get(0);
		// bob becomes 38 only in this transaction. With the cache ignored the database still has
		// 25, so 30..40 gives dan and cid. Forced memory evaluation sees 38 and adds bob first.
		bob.setAge(38);
		q = range(pm.newQuery(Emp.class), ", com.pridevia.jcredo.query.QueryOptionsImpl o");
		q.setIgnoreCache(true);
		QueryOpt mem = QueryOpt.getInstance();
		assertEquals("[dan, cid]", names(q.execute(new Integer(30), new Integer(40), mem)));
		mem.setForceMem(true);
		assertEquals("[bob, dan, cid]", names(q.execute(new Integer(30), new Integer(40), mem)));
		// dirty objects that may not be flushed send the query to memory
		JCredoHelper.getJDBCFetchManager(pm).setAutoFlushForQueriesEnabled(false);
		q = range(pm.newQuery(Emp.class), "");
		assertEquals("[bob, dan, cid]", names(q.execute(new Integer(30), new Integer(40))));
		// The rollback brings bob back to 25 for the tests that follow.
		pm.currentTransaction().rollback();
		q = pm.newQuery(Emp.class, "age >= a || age <= a");
		q.declareParameters("Integer a, com.pridevia.jcredo.query.QueryOptionsImpl o");
		assertEquals("a null never compares", "[]", names(q.execute(null, mem)));
		pm.close();
	}

	@Test
	public void flushesADeletionBeforeQuerying() {
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Query q = range(pm.newQuery(Emp.class), "");
		// 25..30 excludes 30, so the first result, and the one deleted, is bob.
		pm.deletePersistent(((List) q.execute(new Integer(25), new Integer(30))).get(0));
		// Six Emps minus the deleted bob; the Boss is not in Emp.class results.
		assertEquals("without a filter too", 5, ((Collection) pm.newQuery(Emp.class).execute()).size());
		// With bob deleted and 35 excluded, only cid remains.
		assertEquals("[cid]", names(q.execute(new Integer(25), new Integer(35))));
		// a hollow dept whose collection changed is flushed; its name still loads afterwards
		Dept dev = (Dept) ((List) pm.newQuery(Dept.class, "name == \"dev\"").execute()).get(0);
		pm.evict(dev);
		// hal, aged 60, joins the evicted dev. Finding him by dept name shows the change reached
		// the database before the query.
		pm.makePersistent(new Emp("hal", 60, dev));
		assertEquals("[hal]", names(pm.newQuery(Emp.class, "dept.name == \"dev\" && age > 55").execute()));
		assertEquals("dev", dev.getName());
		pm.currentTransaction().rollback();
		pm.close();
	}

	@Test
	public void constantAndLiteralFilters() {
		PersistenceManager pm = pmf.getPersistenceManager();
		assertEquals("[]", names(pm.newQuery(Emp.class, "false").execute()));
		Query q = pm.newQuery(Emp.class, "name != \"o'x\" && age < 25");
		q.declareParameters("com.pridevia.jcredo.query.QueryOptionsImpl o");
		QueryOpt literals = QueryOpt.getInstance();
		// With parameters off, the literal containing a quote goes into the SQL text itself. ann
		// is the only one under 25.
		literals.setUseParams(false);
		assertEquals("[ann]", names(q.execute(literals)));
		pm.close();
	}

	@Test
	public void startsWithTakesAQuote() {
		PersistenceManager pm = pmf.getPersistenceManager();
		// No name starts with this literal, so the result is empty and the query does not fail.
		assertEquals("[]", names(pm.newQuery(Emp.class, "name.startsWith(\"o'x\")").execute()));
		pm.close();
	}

	@Test
	public void arithmeticKeepsItsGroupingInSql() {
		PersistenceManager pm = pmf.getPersistenceManager();
		// (25 - 5) * 2 = 40 picks bob. For eve, 100 - (40 + 10) = 50 is not below 50, so only fay
		// passes. -(20 - 25) = 5 picks ann, and 25 + -5 = 20 picks bob.
		assertEquals("[bob]", names(pm.newQuery(Emp.class, "(age - 5) * 2 == 40").execute()));
		assertEquals("[fay]", names(pm.newQuery(Emp.class, "100 - (age + 10) < 50").execute()));
		assertEquals("[ann]", names(pm.newQuery(Emp.class, "-(age - 25) > 0").execute()));
		assertEquals("[bob]", names(pm.newQuery(Emp.class, "age + -5 == 20").execute()));
		pm.close();
	}

	@Test
	public void rejectsInvalidQueries() {
		PersistenceManager pm = pmf.getPersistenceManager();
		try {
			// In order: a malformed filter, a query with no candidate class, and an unsupported
			// query language.
			pm.newQuery(Emp.class, "age >= && 3").execute();
			fail();
		} catch (JDOUserException expected) {
		}
		try {
			pm.newQuery().execute();
			fail();
		} catch (JDOUserException expected) {
		}
		try {
			pm.newQuery("SQL", "select 1");
			fail();
		} catch (JDOUnsupportedOptionException expected) {
		}
		// a missing import fails the compile; declaring it lets the next compile through
		Query q = pm.newQuery(Emp.class, "age < max");
		// QueryOptionsImpl is named without its package, so compile fails until the import is
		// declared.
		q.declareParameters("int max, QueryOptionsImpl o");
		try {
			q.compile();
			fail();
		} catch (JDOUserException expected) {
		}
		q.declareImports("import com.pridevia.jcredo.query.QueryOptionsImpl");
		// Only ann is below the exclusive limit of 25.
		assertEquals("[ann]", names(q.execute(new Integer(25), QueryOpt.getInstance())));
		pm.close();
	}

	/** The query cache runs only with a licensed QueryCachePlugin, so its keys are made directly. */
	@Test
	public void cacheKeysCompareByValueAndMatchModifiedClasses() throws Exception {
		PersistenceManager pm = pmf.getPersistenceManager();
		Object ops = ((List) pm.newQuery(Dept.class, "name == \"ops\"").execute()).get(0);
		CacheQueryKey key = cacheKey(pm, 25, ops);
		// Keys from the same parameter values are equal and hash alike, and a different min gives
		// a different key. The key also survives a round trip through Java serialization.
		assertTrue(key.isCacheable());
		assertEquals(key, cacheKey(pm, 25, ops));
		assertEquals(key.hashCode(), cacheKey(pm, 25, ops).hashCode());
		assertFalse(key.equals(cacheKey(pm, 30, ops)));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(key);
		assertEquals(key, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());

		QueryImpl q = (QueryImpl) pm.newQuery(Emp.class);
		// An eviction key built from Emp metadata matches this key. One built from Dept metadata
		// does not, even though the query takes a Dept parameter.
		assertTrue(new CacheQueryEvictKey(Collections.singleton(q.persistenceManager.getMetaData(Emp.class))).matches(key));
		assertFalse(new CacheQueryEvictKey(Collections.singleton(q.persistenceManager.getMetaData(Dept.class))).matches(key));
		pm.close();
	}

	/**
	 * Compiles a query with min and dept parameters, creates its cached-result evaluator wired
	 * back to it, and asks newCacheKey for the key of these parameter values.
	 */
	private static CacheQueryKey cacheKey(PersistenceManager pm, int min, Object dept) {
		QueryImpl q = (QueryImpl) pm.newQuery(Emp.class, "age >= min && dept == d");
		q.declareParameters("int min, Dept d");
		q.setOrdering("age descending");
		q.compile();
		QueryEvaluator source = q.createCachedResultSource();
		source.setQuery(q);
		Map m = new HashMap();
		m.put("min", new Integer(min));
		m.put("d", dept);
		return q.newCacheKey(m, source);
	}
}
