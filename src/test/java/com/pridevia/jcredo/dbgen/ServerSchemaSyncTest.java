/*
 * Runs schema synchronization against real PostgreSQL and MariaDB servers whose JDBC URLs, with
 * the credentials in them, come from environment variables. Each test first drops the tables it
 * uses over a connection of its own, starts factories from the runtime test Properties with the
 * URL swapped in, and keeps that connection open to inspect the schema afterwards. url skips a
 * test when its variable is missing, except on CI where the test fails instead. storeAndLoad is
 * the common check: a Shelf with one Volume written in one manager and read back whole in another.
 */
package com.pridevia.jcredo.dbgen;

import static org.junit.Assert.*;

import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Properties;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Assume;
import org.junit.Test;

import com.pridevia.jcredo.core.IDKey;
import com.pridevia.jcredo.dbgen.model.Shelf;
import com.pridevia.jcredo.dbgen.model.Volume;
import com.pridevia.jcredo.integration.pmf.IntegrationPMF;
import com.pridevia.jcredo.integration.pmf.PreviewDataBaseGen;
import com.pridevia.jcredo.runtime.RuntimeTestSupport;

/**
 * Schema sync on the servers that .ci/run starts: PostgreSQL and MariaDB, their JDBC URLs
 * (user and password in the URL) in JCREDO_TEST_POSTGRESQL_URL and JCREDO_TEST_MYSQL_URL.
 */
public class ServerSchemaSyncTest {
	/**
	 * Ordered so that R_VOLUME, which holds a foreign key to R_SHELF, is dropped before R_SHELF.
	 */
	private static final String[] TABLES = { "R_SHELF_VOLUMES", "R_VOLUME", "R_SHELF" };
	/**
	 * Config fragment asking the schema tool for foreign keys, passed with the base Properties to
	 * RuntimeTestSupport.properties.
	 */
	private static final String FOREIGN_KEYS = "<DBSchema><class>com.pridevia.jcredo.config.DBSchema</class>"
			+ "<createForeignKeys>true</createForeignKeys></DBSchema>";

	/** Fails on CI when the server is not set up, else skips the test with the reason. */
	private static String url(String variable) {
		String url = System.getenv(variable);
		String message = variable + " is not set: start the database with .ci/databases.sh and set it"
				+ " to its JDBC URL (see the README)";
		// On CI the assertFalse fails the test; elsewhere assumeTrue(false) aborts it as skipped,
		// so the return is reached only with a URL.
		if (url == null) {
			assertFalse(message, "true".equals(System.getenv("CI")));
			Assume.assumeTrue(message, false);
		}
		return url;
	}

	private static Properties properties(Properties p, String url) {
		p.setProperty("javax.jdo.option.ConnectionURL", url);
		// User and password come from the URL, so any that the base Properties set are removed.
		p.remove("javax.jdo.option.ConnectionUserName");
		p.remove("javax.jdo.option.ConnectionPassword");
		return p;
	}

	/**
	 * IF EXISTS lets a first run on an empty server go through; the connection is returned still
	 * open for the checks that follow.
	 */
	private static Connection dropTables(String url, String[] tables) throws SQLException {
		Connection c = DriverManager.getConnection(url);
		Statement st = c.createStatement();
		for (int i = 0; i < tables.length; i++)
			st.execute("DROP TABLE IF EXISTS " + tables[i]);
		st.close();
		return c;
	}

	private static void storeAndLoad(PersistenceManagerFactory pmf) {
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Shelf shelf = new Shelf("top");
		shelf.getVolumes().add(new Volume("Emma", shelf));
		pm.makePersistent(shelf);
		pm.currentTransaction().commit();
		Object id = pm.getObjectId(shelf);
		pm.close();

		pm = pmf.getPersistenceManager();
		Shelf loaded = (Shelf) pm.getObjectById(id, true);
		assertEquals("top", loaded.getName());
		assertEquals(1, loaded.getVolumes().size());
		Volume volume = (Volume) loaded.getVolumes().iterator().next();
		assertEquals("Emma", volume.getTitle());
		// The volume's shelf is the very instance already loaded in this manager, not a second
		// copy.
		assertSame(loaded, volume.getShelf());
		pm.close();
	}

	@Test
	public void syncSchemaOnPostgreSQLCreatesThenFindsTablesAndForeignKeysAndStoresAndLoads() throws SQLException {
		String url = url("JCREDO_TEST_POSTGRESQL_URL");
		Connection c = dropTables(url, TABLES);
		Properties p = properties(RuntimeTestSupport.properties("postgresql", FOREIGN_KEYS), url);
		// Each factory is closed in finally, so a failed store does not leave the first one open
		// when the second one starts.
		for (int i = 0; i < 2; i++) {
			// the second factory finds the tables there
			PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(p);
			try {
				storeAndLoad(pmf);
			} finally {
				pmf.close();
			}
		}
		// PostgreSQL folds unquoted names to lower case, hence r_volume and r_shelf in these
		// lookups.
		ResultSet rs = c.getMetaData().getImportedKeys(null, null, "r_volume");
		assertTrue(rs.next());
		assertEquals("r_shelf", rs.getString("PKTABLE_NAME"));
		assertEquals("fk_volume_shelf", rs.getString("FK_NAME"));
		assertEquals(DatabaseMetaData.importedKeyCascade, rs.getInt("DELETE_RULE"));
		// Only deletes cascade; updates of a shelf's key are left at NO ACTION.
		assertEquals(DatabaseMetaData.importedKeyNoAction, rs.getInt("UPDATE_RULE"));
		c.close();
	}

	@Test
	public void dbSequencerCreatesThePostgreSQLSequenceAndDrawsIdsFromIt() throws SQLException {
		String url = url("JCREDO_TEST_POSTGRESQL_URL");
		Connection c = dropTables(url, TABLES);
		Statement st = c.createStatement();
		// The sequence is dropped too, so the first factory has to create it.
		st.execute("DROP SEQUENCE IF EXISTS RLFX_JCREDO_SEQ");
		Properties p = properties(RuntimeTestSupport.properties("pgseq", "<JCredoCore><class>"
				+ "com.pridevia.jcredo.config.JCredoCore</class><sequencer><class>com.pridevia.jcredo.config."
				+ "IDSequencerDescr</class><classname>DBSequencer</classname></sequencer></JCredoCore>"), url);
		// last starts at -1 so that the first id passes the strictly increasing check, and it
		// carries over both factories, so ids from the second one must lie above the first one's.
		long last = -1;
		for (int i = 0; i < 2; i++) {
			// the second factory finds the sequence that the first one created
			PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(p);
			try {
				PersistenceManager pm = pmf.getPersistenceManager();
				for (int j = 0; j < 2; j++) {
					Object id = RuntimeTestSupport.store(pm, new Shelf("s" + i + j));
					// The returned id is read as an IDKey and its numeric key compared with the
					// last one.
					long key = ((IDKey) id).key;
					assertTrue(last + " then " + key, last < key);
					last = key;
				}
				pm.close();
			} finally {
				pmf.close();
			}
		}
		// the sequence hands out the values after them
		ResultSet rs = st.executeQuery("SELECT nextval('rlfx_jcredo_seq')");
		rs.next();
		assertTrue(rs.getLong(1) > last);
		st.close();
		c.close();
	}

	@Test
	public void mariaDBRefusesTheTableTypeButStoresAndLoadsOnTablesThatExist() throws Exception {
		String url = url("JCREDO_TEST_MYSQL_URL");
		// RFLX_CLASS_MAPPING is dropped as well, since creating it is the step the server refuses.
		Connection c = dropTables(url, new String[] { TABLES[0], TABLES[1], TABLES[2], "RFLX_CLASS_MAPPING" });
		Statement st = c.createStatement();
		// the factory's first table, the class id table, is refused by the server. Without schema
		// sync, as sync at start would create the tables of every persistent class in this JVM.
		// Foreign keys are asked for: the MyISAM dictionary makes none, and each tool skips them.
		Properties p = properties(RuntimeTestSupport.properties("mariadb", FOREIGN_KEYS),
				url + (url.indexOf('?') < 0 ? "?" : "&") + "dumpQueriesOnException=true");
		p.setProperty("com.pridevia.jcredo.config.sql.syncSchema", "false");
		// Built from a clone, so later changes made through p never reach this factory.
		PersistenceManagerFactory refused = JDOHelper.getPersistenceManagerFactory((Properties) p.clone());
		try {
			refused.getPersistenceManager();
			fail("MariaDB took type=MyISAM");
		} catch (JDOException e) {
			SQLException refusal = (SQLException) e.getCause();
			assertEquals(1064, refusal.getErrorCode());
			String message = refusal.getMessage();
			assertTrue(message, message.contains("near 'type=MyISAM'"));
			// the same statement without the option is taken
			String ddl = message.substring(message.indexOf("Query is: ") + 10);
			st.execute(ddl.substring(0, ddl.indexOf("type=MyISAM")));
		} finally {
			refused.close();
		}
		// the other tables come from the preview, without the refused option
		// the config file's path resolves against a file: URL
		IntegrationPMF pmf = IntegrationPMF.createInstance((Properties) p.clone(), new URL("file:"));
		pmf.getPersistenceManager().close();
		PreviewDataBaseGen tool = (PreviewDataBaseGen) pmf.getSchemaTool();
		tool.synchPreview(Shelf.class);
		tool.synchPreview(Volume.class);
		// Every CREATE TABLE must end in the option, which is stripped before running; the comment
		// entries are skipped.
		for (Iterator it = tool.getAllStatements().iterator(); it.hasNext();) {
			String sql = (String) it.next();
			if (sql.startsWith("CREATE TABLE")) {
				assertTrue(sql, sql.endsWith("type=MyISAM"));
				sql = sql.substring(0, sql.length() - "type=MyISAM".length());
			}
			if (!sql.startsWith("/*"))
				st.execute(sql);
		}
		st.close();
		c.close();
		// synchronizing finds the tables that exist and has nothing to run
		DBSchemaTool sync = pmf.recreateSchemaTool();
		assertEquals(0, sync.synchronizeHierarchy(Shelf.class).length);
		assertEquals(0, sync.synchronizeHierarchy(Volume.class).length);
		pmf.close();
		// Last, a factory on p, where sync stays off, stores and loads on the tables built by
		// hand.
		PersistenceManagerFactory factory = JDOHelper.getPersistenceManagerFactory(p);
		try {
			storeAndLoad(factory);
		} finally {
			factory.close();
		}
	}
}
