/*
 * Runs the SchemaTool Ant task through a real Ant Project parsed from a generated build file, then
 * checks the resulting tables over JDBC. writeBuildFile writes a config file asking for foreign
 * keys, a properties file pointing to it and a build file whose presetdef fills in those files and
 * the database URL, with one target per scenario; run loads that file and executes one target.
 * Each test gets a database of its own through the static counter, and shutDown deletes the files,
 * shuts the database down and clears the JDO registry that the task leaves behind.
 */
package com.pridevia.jcredo.dbgen;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.pridevia.jcredo.ant.SchemaTool;
import com.pridevia.jcredo.dbgen.model.Shelf;
import com.pridevia.jcredo.util.IntegrationHelper;

/**
 * Runs the schema tool Ant task in real Ant, from a build file with a taskdef, on an HSQLDB
 * database of its own, and reads the result back over JDBC.
 */
public class SchemaToolTaskTest {
	/**
	 * Counts databases across tests, so each test gets a fresh URL: schematask1, then schematask2,
	 * and so on.
	 */
	private static int databases;
	private String url;
	private File buildFile;
	private File propertiesFile;
	private File configFile;

	/**
	 * createTempFile gives each file a unique name; shutDown deletes them after each test.
	 */
	private static File write(String suffix, String text) throws IOException {
		File f = File.createTempFile("schematool", suffix);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	/**
	 * The directory or jar a class was loaded from, as an absolute path, so the build file can put
	 * the product and the model classes on the task's classpath.
	 */
	private static String location(Class c) {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().getPath()).getAbsolutePath();
	}

	@Before
	public void writeBuildFile() throws IOException {
		url = "jdbc:hsqldb:mem:schematask" + (++databases);
		configFile = write(".xml", "<config><DBSchema><class>com.pridevia.jcredo.config.DBSchema</class>"
				+ "<createForeignKeys>true</createForeignKeys></DBSchema></config>");
		// The config file is referred to by its file URI.
		propertiesFile = write(".properties", "com.pridevia.jcredo.config.ConfigFileURL=" + configFile.toURI() + "\n");
		String classes = location(Shelf.class);
		String model = Shelf.class.getPackage().getName();
		// The task loads the product and the model apart from this JVM's copies, as a run of Ant
		// does: it clears the JDO class registry of the copy that it runs in.
		buildFile = write(".xml", "<project name='schema'>\n"
				+ " <taskdef name='jdoschema' classname='com.pridevia.jcredo.ant.SchemaTool' reverseloader='true'"
				+ " classpath='" + location(SchemaTool.class) + File.pathSeparator + classes + "'/>\n"
				+ " <presetdef name='schema'>\n"
				+ "  <jdoschema classpath='" + classes + "' properties='" + propertiesFile + "'>\n"
				+ "   <property key='javax.jdo.option.ConnectionURL' value='${url}'/>\n"
				+ "   <property key='javax.jdo.option.ConnectionUserName' value='sa'/>\n"
				+ "  </jdoschema>\n"
				+ " </presetdef>\n"
				+ " <target name='create'><schema><syncjdos dir='" + classes + "' includes='**/dbgen/model/*.jdo'/></schema></target>\n"
				+ " <target name='drop'><schema><drop class='" + model + ".Volume'/></schema></target>\n"
				// Volume has a foreign key to Shelf's table, so this is the order they can go in
				+ " <target name='dropBoth'><schema><drop class='" + model + ".Volume'/><drop class='" + model + ".Shelf'/></schema></target>\n"
				+ " <target name='notPersistent'><schema><sync class='" + getClass().getName() + "'/></schema></target>\n"
				+ "</project>\n");
	}

	@After
	public void shutDown() throws SQLException {
		buildFile.delete();
		propertiesFile.delete();
		configFile.delete();
		// Shuts the test's database down before the file database's directory below is deleted.
		Connection c = DriverManager.getConnection(url, "sa", "");
		c.createStatement().execute("SHUTDOWN");
		c.close();
		// Only the file test creates this directory; for the others listFiles returns null and the
		// loop does nothing.
		File[] files = new File(buildFile + ".db").listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
		new File(buildFile + ".db").delete();
		// the task's model classes stay in this JVM's JDO registry; later factories would meet them
		IntegrationHelper.instance.clearJDOImplHelper();
	}

	/** The task leaves its own loader as the thread's context loader: later tests get theirs back. */
	private void run(String target) {
		// Saved first, so the finally block restores it even when the target throws a
		// BuildException.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			Project project = new Project();
			project.init();
			// url is set as a project property, so ${url} in the presetdef resolves to this test's
			// database.
			project.setProperty("url", url);
			ProjectHelper.configureProject(project, buildFile);
			project.executeTarget(target);
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	@Test
	public void createsTheTablesOfTheEnhancedClassesThenDropsOneThenBothInTheOrderGiven() throws SQLException {
		run("create");
		assertEquals("[RFLX_CLASS_MAPPING, R_SHELF, R_SHELF_VOLUMES, R_VOLUME]", SchemaSyncToolTest.tables(url).toString());
		run("drop");
		assertEquals("[RFLX_CLASS_MAPPING, R_SHELF, R_SHELF_VOLUMES]", SchemaSyncToolTest.tables(url).toString());
		// R_VOLUME is created again so that dropBoth has both classes to drop, Volume first.
		run("create");
		run("dropBoth");
		assertEquals("[RFLX_CLASS_MAPPING]", SchemaSyncToolTest.tables(url).toString());
	}

	@Test
	public void aFileDatabaseKeepsTheTablesOnceTheTaskHasRun() throws IOException, SQLException {
		// The database goes in a directory named after the build file, which shutDown removes.
		File dir = new File(buildFile + ".db");
		// a long write delay: the log is written out at once only when the task's connections close
		url = "jdbc:hsqldb:file:" + dir + "/schema;hsqldb.write_delay_millis=60000";
		run("create");
		// the database stays open in this JVM: a copy of its files is opened afresh
		String[] ext = { ".properties", ".script", ".log" };
		for (int i = 0; i < ext.length; i++)
			Files.copy(new File(dir, "schema" + ext[i]).toPath(), new File(dir, "copy" + ext[i]).toPath());
		// shutdown=true closes the copy when its last connection, the one tables opens, is closed.
		String copy = "jdbc:hsqldb:file:" + dir + "/copy;shutdown=true";
		assertEquals("[RFLX_CLASS_MAPPING, R_SHELF, R_SHELF_VOLUMES, R_VOLUME]", SchemaSyncToolTest.tables(copy).toString());
	}

	@Test
	public void syncOfAClassThatIsNotPersistentFailsTheBuild() {
		try {
			run("notPersistent");
			fail("the build went on");
		} catch (BuildException e) {
			// The message of the BuildException names the class that could not be synchronized.
			assertTrue(e.getMessage(), e.getMessage().contains(getClass().getName()));
		}
	}
}
