/*
 * Drives the schema tool of an IntegrationPMF on in-memory HSQLDB: the preview mode that gathers
 * DDL without running it, the return to real DDL after a failed preview, and the altering of a
 * table that exists. open starts the factory by opening and closing one manager and takes its
 * schema tool as a PreviewDataBaseGen; openTool does this before each test and close closes the
 * factory after it. tables lists what the database really holds, so a test can compare the
 * statements gathered with the tables that exist.
 */
package com.pridevia.jcredo.dbgen;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.jdo.JDOFatalUserException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.pridevia.jcredo.dbgen.model.Shelf;
import com.pridevia.jcredo.dbgen.model.Volume;
import com.pridevia.jcredo.integration.pmf.IntegrationPMF;
import com.pridevia.jcredo.integration.pmf.PreviewDataBaseGen;
import com.pridevia.jcredo.runtime.RuntimeTestSupport;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.util.IntegerProvider;

/**
 * The schema tool and its preview, through the factory that the Ant task makes, on HSQLDB.
 */
public class SchemaSyncToolTest {
	private String url;
	private IntegrationPMF pmf;
	private PreviewDataBaseGen tool;

	private void open(Properties p) throws Exception {
		url = p.getProperty("javax.jdo.option.ConnectionURL");
		String config = p.getProperty("com.pridevia.jcredo.config.ConfigFileURL");
		// A config file path found in the Properties is turned into a file URL; without one, null
		// is passed.
		pmf = IntegrationPMF.createInstance(p, config == null ? null : new File(config).toURI().toURL());
		pmf.getPersistenceManager().close();
		tool = (PreviewDataBaseGen) pmf.getSchemaTool();
	}

	@Before
	public void openTool() throws Exception {
		open(RuntimeTestSupport.properties("preview"));
	}

	@After
	public void close() {
		pmf.close();
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(url, "sa", "");
	}

	/** The names of the tables of an HSQLDB database, sorted. */
	static Set tables(String url) throws SQLException {
		Set names = new TreeSet();
		Connection c = DriverManager.getConnection(url, "sa", "");
		// Only type TABLE is asked for, so views and system tables stay out of the comparison.
		ResultSet rs = c.getMetaData().getTables(null, null, null, new String[] { "TABLE" });
		while (rs.next())
			names.add(rs.getString("TABLE_NAME"));
		c.close();
		return names;
	}

	@Test
	public void previewReturnsTheDDLAndLeavesTheDatabaseUnchanged() throws SQLException {
		Table[] tables = tool.synchPreview(Shelf.class);
		// Shelf maps to two tables, R_SHELF and the R_SHELF_VOLUMES table.
		assertEquals(2, tables.length);
		tool.synchPreview(Volume.class);
		List all = tool.getAllStatements();
		// Seven entries: each of the three tables gets a comment line and its CREATE, and R_VOLUME
		// also an index, so 2 + 2 + 3.
		assertEquals(all.toString(), 7, all.size());
		assertEquals("/*Statements for table R_SHELF defined by class :" + Shelf.class.getName() + "*/", all.get(0));
		assertTrue(all.get(1).toString(), all.get(1).toString().startsWith("CREATE TABLE R_SHELF ("));
		assertTrue(all.get(3).toString(), all.get(3).toString().startsWith("CREATE TABLE R_SHELF_VOLUMES ("));
		assertTrue(all.get(5).toString(), all.get(5).toString().startsWith("CREATE TABLE R_VOLUME ("));
		assertEquals("CREATE INDEX R_IDX_R_VOLUME_R_SHELF ON R_VOLUME (R_SHELF)", all.get(6).toString().trim());
		// getStatements gives one table's statements without its comment line.
		assertEquals(all.subList(1, 2), tool.getStatements(tables[0]));
		assertEquals(3, tool.getGenStatements().size());

		// drops in preview mode are recorded too
		tool.setMode(tool.IN_PREVIEW);
		// In preview mode the drop runs nothing and returns an empty array, but its statement is
		// still appended as the eighth entry.
		assertEquals(0, tool.dropTables(Arrays.asList(new String[] { "R_SHELF" })).length);
		tool.setMode(IntegerProvider.ZERO);
		assertEquals("DROP TABLE R_SHELF", tool.getAllStatements().get(7).toString().trim());
		// Nothing previewed reached the database: only the class mapping table exists.
		assertEquals("[RFLX_CLASS_MAPPING]", tables(url).toString());

		tool.clear();
		assertEquals(0, tool.getAllStatements().size());
	}

	@Test
	public void aFailedPreviewLeavesTheToolRunningRealDDL() throws Exception {
		try {
			tool.synchPreview(String.class);
			fail("a class that is not persistent was previewed");
		} catch (JDOFatalUserException expected) {
		}
		// After the failed preview the sync runs for real and returns an empty array, while the
		// tables are created, as the next line checks.
		assertEquals(0, tool.synchronizeHierarchy(Shelf.class).length);
		assertEquals("[RFLX_CLASS_MAPPING, R_SHELF, R_SHELF_VOLUMES]", tables(url).toString());
		// A fresh tool from recreateSchemaTool finds the tables in place and has nothing to return
		// either.
		assertEquals(0, pmf.recreateSchemaTool().synchronizeHierarchy(Shelf.class).length);
		// The first tool recorded nothing, so the failed preview did not leave it in preview mode.
		assertEquals(0, tool.getAllStatements().size());
	}

	@Test
	public void syncAltersAnExistingTableOnce() throws Exception {
		// Closes the factory that openTool made, so this test can start one that asks for foreign
		// keys.
		pmf.close();
		open(RuntimeTestSupport.properties("alter", "<DBSchema><class>com.pridevia.jcredo.config.DBSchema</class>"
				+ "<createForeignKeys>true</createForeignKeys></DBSchema>"));
		Connection c = connect();
		// R_VOLUME is made by hand without its R_SHELF column, so synchronizing Volume has to
		// alter the table instead of creating it.
		c.createStatement().execute("CREATE TABLE R_VOLUME (R_JDOID INT NOT NULL, R_JDOLOCK INT NOT NULL,"
				+ " R_CLASSID BIGINT NOT NULL, R_TITLE VARCHAR(100), PRIMARY KEY(R_JDOID))");
		DBSchemaTool sync = pmf.recreateSchemaTool();
		assertEquals(0, sync.synchronizeHierarchy(Shelf.class).length);
		assertEquals(0, sync.synchronizeHierarchy(Volume.class).length);
		ResultSet rs = c.getMetaData().getImportedKeys(null, null, "R_VOLUME");
		assertTrue(rs.next());
		assertEquals("R_SHELF", rs.getString("FKCOLUMN_NAME"));
		assertEquals("R_SHELF", rs.getString("PKTABLE_NAME"));
		// The added key cascades deletes, so removing a shelf row removes its volumes' rows.
		assertEquals(DatabaseMetaData.importedKeyCascade, rs.getInt("DELETE_RULE"));
		// the cached table now holds the column and the key: nothing is left to do
		assertEquals(0, sync.synchronizeHierarchy(Volume.class).length);
		c.close();
	}
}
