/*
 * Each test builds a factory from named properties through RuntimeTestSupport and keeps the JDBC
 * URL, so it can inspect or change tables directly through DriverManager. begin opens a new
 * manager and transaction and loads the Assembly when given an id. commit commits and closes that
 * manager, so each phase reads through a fresh manager. The @After method rolls back and closes
 * whatever is still open, then closes the factory. rows reports which tables still hold data, for
 * checking what deletes left behind.
 */
package com.pridevia.jcredo.orm;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.jdo.JDOHelper;
import javax.jdo.JDOException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.After;
import org.junit.Test;

import com.pridevia.jcredo.core.FetchManager;
import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.dbschema.DBMetaData;
import com.pridevia.jcredo.dbschema.PostgreSQLDBDictionary;
import com.pridevia.jcredo.orm.model.Assembly;
import com.pridevia.jcredo.orm.model.Part;
import com.pridevia.jcredo.pub.JCredoHelper;
import com.pridevia.jcredo.runtime.RuntimeTestSupport;
import com.pridevia.jcredo.sql.ForeignKey;

/**
 * Stores, changes, reloads and deletes a class with a field of each mapping kind on HSQLDB,
 * started the way an application starts the runtime.
 */
public class FieldMappingTest {
	private PersistenceManagerFactory pmf;
	private String url;
	/**
	 * The manager opened by the last begin. close() rolls it back if a test stopped inside a
	 * transaction.
	 */
	private PersistenceManager pm;

	private void start(String name) {
		start(RuntimeTestSupport.properties(name));
	}

	private void start(Properties p) {
		// The URL is read from the same properties as the factory, so direct JDBC connections see
		// the same database.
		url = p.getProperty("javax.jdo.option.ConnectionURL");
		pmf = JDOHelper.getPersistenceManagerFactory(p);
	}

	@After
	public void close() {
		if (pm != null && !pm.isClosed()) {
			if (pm.currentTransaction().isActive())
				pm.currentTransaction().rollback();
			pm.close();
		}
		if (pmf != null)
			pmf.close();
	}

	/**
	 * Opens a new manager and starts its transaction. With an id, it loads the Assembly with
	 * validation and returns it. With null, it returns null, and the caller creates objects
	 * instead.
	 */
	private Assembly begin(Object id) {
		pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		return id == null ? null : (Assembly) pm.getObjectById(id, true);
	}

	/**
	 * Closing right after the commit means the next begin cannot reuse objects this manager
	 * already holds.
	 */
	private void commit() {
		pm.currentTransaction().commit();
		pm.close();
	}

	@Test
	public void storesChangesReloadsAndDeletesEachFieldKind() throws Exception {
		start("ormfields");
		begin(null);
		Assembly h = new Assembly();
		Part a = new Part("a"), b = new Part("b"), c = new Part("c");
		h.setNumber(7);
		h.setBoxed(null);
		h.setRatio(0.5);
		h.setFlag(true);
		h.setText("text");
		// 86400000 ms is one day after the epoch. The check on reload compares the raw millisecond
		// value, so no time zone enters.
		h.setWhen(new Date(86400000L));
		// Twenty digits is beyond the range of a long, so the value must come back as an exact
		// decimal.
		h.setAmount(new BigDecimal("12345678901234567890"));
		h.setLocale(Locale.GERMANY);
		h.setMemo("memo");
		h.setData(new byte[] { 1, 2, 3 });
		h.setRaw(new byte[] { 4, 5 });
		h.setAny("serialized");
		h.setMain(a);
		a.setOwner(h);
		b.setOwner(h);
		h.getParts().add(a);
		h.getParts().add(b);
		// b is in both parts and tags, and c only in tags. Each tagged part should see h in its
		// groups after reload.
		h.getTags().add(b);
		h.getTags().add(c);
		h.getList().addAll(Arrays.asList(new Part[] { a, b, c }));
		// names is a LinkedHashSet, so reload must keep the insertion order z, a, m rather than
		// sort it.
		h.getNames().addAll(Arrays.asList(new String[] { "z", "a", "m" }));
		h.getByName().put("first", a);
		h.getByName().put("second", b);
		h.getByPart().put(c, "of c");
		h.setWords(new String[] { "x", "y" });
		pm.makePersistent(h);
		pm.currentTransaction().commit();
		Object id = pm.getObjectId(h);
		pm.close();

		h = begin(id);
		assertEquals(7, h.getNumber());
		assertNull(h.getBoxed());
		assertEquals(0.5, h.getRatio(), 0);
		assertTrue(h.isFlag());
		assertEquals("text", h.getText());
		assertEquals(86400000L, h.getWhen().getTime());
		assertEquals(new BigDecimal("12345678901234567890"), h.getAmount());
		assertEquals(Locale.GERMANY, h.getLocale());
		assertEquals("memo", h.getMemo());
		assertArrayEquals(new byte[] { 1, 2, 3 }, h.getData());
		assertArrayEquals(new byte[] { 4, 5 }, h.getRaw());
		assertEquals("serialized", h.getAny());
		assertEquals("a", h.getMain().getName());
		assertSame(h, h.getMain().getOwner());
		// Sets and maps have no fixed iteration order, so they are compared through their sorted
		// names.
		assertEquals("[a, b]", sorted(h.getParts()));
		assertEquals("[b, c]", sorted(h.getTags()));
		assertEquals("[a, b, c]", h.getList().toString());
		assertEquals("[z, a, m]", h.getNames().toString());
		assertEquals("{first=a, second=b}", new TreeMap(h.getByName()).toString());
		assertEquals("{c=of c}", h.getByPart().toString());
		assertEquals("[x, y]", Arrays.asList(h.getWords()).toString());
		// Whichever tag comes first, its groups holds exactly h, the assembly that tags it.
		Collection groups = ((Part) h.getTags().iterator().next()).getGroups();
		assertEquals(1, groups.size());
		assertSame(h, groups.iterator().next());

		// change every field
		h.setNumber(8);
		h.setBoxed(new Integer(3));
		h.setText(null);
		h.setWhen(null);
		h.setMemo("other memo");
		h.setData(null);
		// list.get(2) is c, so any now holds a Part through the Serializable field instead of a
		// String.
		h.setAny((Part) h.getList().get(2));
		Part d = new Part("d");
		h.setMain(d);
		d.setOwner(h);
		h.getParts().add(d);
		// list.get(0) is a. Removing it from parts and clearing its owner keeps both sides of the
		// relation in step.
		Part gone = (Part) h.getList().get(0);
		h.getParts().remove(gone);
		gone.setOwner(null);
		// list.get(1) is b, so tags becomes {c, d} once d is added.
		h.getTags().remove(h.getList().get(1));
		h.getTags().add(d);
		// Inserting d at 1 gives [a, d, b, c]. Removing index 3 drops c, which leaves [a, d, b] as
		// checked after reload.
		h.getList().add(1, d);
		h.getList().remove(3);
		// In a LinkedHashSet, b is appended at the end, so [z, a, m] becomes [z, m, b].
		h.getNames().remove("a");
		h.getNames().add("b");
		h.getByName().remove("first");
		h.getByName().put("third", d);
		h.getByPart().put(d, "of d");
		// The array holds a null element, which must keep its position.
		h.setWords(new String[] { "w", null, "v" });
		commit();

		h = begin(id);
		assertEquals(8, h.getNumber());
		assertEquals(new Integer(3), h.getBoxed());
		assertNull(h.getText());
		assertNull(h.getWhen());
		assertEquals("other memo", h.getMemo());
		assertNull(h.getData());
		assertEquals("c", ((Part) h.getAny()).getName());
		assertEquals("d", h.getMain().getName());
		assertEquals("[b, d]", sorted(h.getParts()));
		assertEquals("[c, d]", sorted(h.getTags()));
		assertEquals("[a, d, b]", h.getList().toString());
		assertEquals("[z, m, b]", h.getNames().toString());
		assertEquals("{second=b, third=d}", new TreeMap(h.getByName()).toString());
		// byPart is keyed by Part objects, so the keys are turned into names before sorting.
		assertEquals("{c=of c, d=of d}", new TreeMap(names(h.getByPart())).toString());
		assertEquals("[w, null, v]", Arrays.asList(h.getWords()).toString());

		pm.deletePersistent(h);
		commit();
		begin(null);
		try {
			// The object is gone, so loading it with validation must throw.
			pm.getObjectById(id, true);
			fail("deleted");
		} catch (JDOException expected) {
		}
		commit();
		// "{}" means no table whose name starts with R_ASSEMBLY, link tables included, holds a
		// row.
		assertEquals("{}", rows("R_ASSEMBLY"));
	}

	@Test
	public void listChangesInTheMiddleAreWrittenStepByStep() throws Exception {
		start("ormlist");
		begin(null);
		Assembly h = new Assembly();
		List expected = new ArrayList();
		// The list starts as p0..p5. expected records every change as plain strings.
		for (int i = 0; i < 6; i++) {
			h.getList().add(new Part("p" + i));
			expected.add("p" + i);
		}
		pm.makePersistent(h);
		pm.currentTransaction().commit();
		Object id = pm.getObjectId(h);
		pm.close();

		// each step: {position to remove or -1, position to insert at or -1}, committed apart
		int[][] steps = { { -1, 3 }, { 2, -1 }, { -1, 0 }, { 6, -1 }, { 0, 4 }, { -1, 6 }, { 3, 3 }, { 1, -1 } };
		// Trace: step 0 inserts n0 at 3, giving [p0, p1, p2, n0, p3, p4, p5], and step 1 removes
		// index 2, which is p2. {6, -1} later removes the last element, and {-1, 6} appends.
		for (int i = 0; i < steps.length; i++) {
			h = begin(id);
			List list = h.getList();
			if (steps[i][0] >= 0) {
				list.remove(steps[i][0]);
				expected.remove(steps[i][0]);
			}
			if (steps[i][1] >= 0) {
				list.add(steps[i][1], new Part("n" + i));
				expected.add(steps[i][1], "n" + i);
			}
			commit();
			// Each step is reloaded in a new manager, so a wrongly written row position shows up
			// at the step that caused it.
			h = begin(id);
			assertEquals("step " + i, expected.toString(), h.getList().toString());
			commit();
		}
		// One assembly row, and one list row per remaining element: 5 after the eight steps.
		assertEquals("{R_ASSEMBLY=1, R_ASSEMBLY_LIST=" + expected.size() + "}", rows("R_ASSEMBLY"));
	}

	/**
	 * In eager fetch mode an extent reads the collections of a fetch group with selects of their
	 * own while it reads the owners: removing the link rows afterwards changes nothing.
	 */
	@Test
	public void extentFetchesCollectionsOfAFetchGroupEagerly() throws Exception {
		start("ormeager");
		begin(null);
		// Assembly i gets i list parts, i names and i map entries, plus one word. Assembly 0
		// checks that empty collections load as empty.
		for (int i = 0; i < 3; i++) {
			Assembly h = new Assembly();
			h.setNumber(i);
			for (int j = 0; j < i; j++) {
				h.getList().add(new Part(i + "." + j));
				h.getNames().add("n" + j);
				h.getByName().put("k" + j, new Part("v" + j));
			}
			h.setWords(new String[] { "w" + i });
			pm.makePersistent(h);
		}
		commit();

		begin(null);
		// Fetch group "all" with multi eager mode makes iterating the extent also load these
		// collections.
		JCredoHelper.getJDBCFetchManager(pm).addFetchGroup(Assembly.class, "all");
		JCredoHelper.getJDBCFetchManager(pm).setEagerFetchMode(FetchManager.EAGER_FETCH_MODE_MULTI);
		// Keyed by number, so the assemblies print in the order 0, 1, 2 whatever order the extent
		// returns.
		Map assemblies = new TreeMap();
		for (Iterator i = pm.getExtent(Assembly.class, false).iterator(); i.hasNext();) {
			Assembly h = (Assembly) i.next();
			assemblies.put(new Integer(h.getNumber()), h);
		}
		// This is a separate JDBC connection, which auto-commits by default, so the link rows are
		// gone before any collection below is touched.
		Connection con = DriverManager.getConnection(url, "sa", "");
		con.createStatement().execute("DELETE FROM R_ASSEMBLY_LIST");
		con.createStatement().execute("DELETE FROM R_ASSEMBLY_NAMES");
		con.createStatement().execute("DELETE FROM R_ASSEMBLY_BYNAME");
		con.createStatement().execute("DELETE FROM R_ASSEMBLY_WORDS");
		con.close();
		StringBuffer read = new StringBuffer();
		for (Iterator i = assemblies.values().iterator(); i.hasNext();) {
			Assembly h = (Assembly) i.next();
			read.append(h.getList()).append(h.getNames()).append(new TreeMap(h.getByName()))
					.append(Arrays.asList(h.getWords())).append(";");
		}
		// Part names are "i.j", so assembly 2 lists 2.0 and 2.1, and assembly 0 shows every
		// collection empty.
		assertEquals("[][]{}[w0];[1.0][n0]{k0=v0}[w1];[2.0, 2.1][n0, n1]{k0=v0, k1=v1}[w2];",
				read.toString());
		commit();
	}

	/**
	 * With foreign keys in the schema the statements of a flush must come in order: rows before
	 * the rows and link rows that refer to them, and the other way round when deleting.
	 */
	@Test
	public void foreignKeysOrderTheFlushAndCarryTheirRules() throws Exception {
		// The properties add a DBSchema block that turns on foreign key creation.
		start(RuntimeTestSupport.properties("ormfk", "<DBSchema><class>com.pridevia.jcredo.config.DBSchema</class>"
				+ "<createForeignKeys>true</createForeignKeys></DBSchema>"));
		begin(null);
		Assembly h = new Assembly();
		Part main = new Part("main"), a = new Part("a"), b = new Part("b");
		h.setMain(main);
		a.setOwner(h);
		b.setOwner(h);
		h.getParts().add(a);
		h.getParts().add(b);
		h.getTags().add(a);
		h.getList().add(b);
		h.getList().add(main);
		pm.makePersistent(h);
		pm.currentTransaction().commit();
		Object id = pm.getObjectId(h);
		pm.close();

		h = begin(id);
		// A new part is added to the list and another to tags in one flush. Their rows must be
		// written before the link rows that refer to them.
		h.getList().add(1, new Part("c"));
		h.getTags().add(new Part("d"));
		commit();
		h = begin(id);
		assertEquals("[b, c, main]", h.getList().toString());
		assertEquals("[a, d]", sorted(h.getTags()));
		commit();

		// Part.owner: fk-delete-action cascade, fk-update-action restrict
		Connection con = DriverManager.getConnection(url, "sa", "");
		try {
			// Imported keys of R_PART in schema PUBLIC. The first one must be the owner key.
			ResultSet keys = con.getMetaData().getImportedKeys(null, "PUBLIC", "R_PART");
			assertTrue(keys.next());
			assertEquals("FK_PART_OWNER", keys.getString("FK_NAME"));
			assertEquals(DatabaseMetaData.importedKeyCascade, keys.getShort("DELETE_RULE"));
			// For the update rule, the check rules out only cascade.
			assertFalse(DatabaseMetaData.importedKeyCascade == keys.getShort("UPDATE_RULE"));
			// The key resolved from the metadata is rendered by the PostgreSQL dictionary, so the
			// DDL text for both rules can be checked apart from the database in use.
			ForeignKey key = ((JcredoPersistenceManagerFactory) pmf).getResolvedMetaData(Part.class)
					.getMapper().getTables()[0].getForeignKeys()[0];
			String ddl = new PostgreSQLDBDictionary(new DBMetaData(con.getMetaData(), null))
					.ddsCreateForeignKey(key).toString();
			assertTrue(ddl, ddl.endsWith(" ON DELETE CASCADE ON UPDATE NO ACTION"));
		} finally {
			con.close();
		}

		// link rows go before the owner's row; the parts it owns go with it by the cascade
		begin(id);
		pm.deletePersistent(pm.getObjectById(id, true));
		commit();
		assertEquals("{}", rows("R_ASSEMBLY"));
		// Five parts were stored. a and b had h as owner, which leaves main, c and d.
		assertEquals("{R_PART=3}", rows("R_PART"));
	}

	/**
	 * String names in a TreeSet, so they print sorted, and equal names would merge.
	 */
	private static String sorted(Collection parts) {
		return new TreeSet(names(parts)).toString();
	}

	/**
	 * Uses String.valueOf, so a Part prints as its name and a null element prints as "null".
	 */
	private static List names(Collection c) {
		List l = new ArrayList();
		for (Iterator i = c.iterator(); i.hasNext();)
			l.add(String.valueOf(i.next()));
		return l;
	}

	/**
	 * Keys become strings and values are kept. The TreeMap sorts by key, and keys with the same
	 * string would overwrite each other.
	 */
	private static Map names(Map m) {
		Map r = new TreeMap();
		for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			r.put(String.valueOf(e.getKey()), e.getValue());
		}
		return r;
	}

	/** The tables whose name starts with prefix that hold rows, with their counts. */
	private String rows(String prefix) throws Exception {
		Map rows = new TreeMap();
		Connection con = DriverManager.getConnection(url, "sa", "");
		try {
			// Every table in PUBLIC is counted. The prefix is tested only after the count.
			ResultSet tables = con.getMetaData().getTables(null, "PUBLIC", "%", new String[] { "TABLE" });
			Statement st = con.createStatement();
			while (tables.next()) {
				String table = tables.getString("TABLE_NAME");
				ResultSet count = st.executeQuery("SELECT COUNT(*) FROM " + table);
				count.next();
				// Empty tables are left out, so "{}" means every matching table is empty.
				if (count.getInt(1) > 0 && table.startsWith(prefix))
					rows.put(table, new Integer(count.getInt(1)));
			}
		} finally {
			con.close();
		}
		return rows.toString();
	}
}
