package com.pridevia.jcredo.dbgen;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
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

/**
 * Runs the schema tool Ant task in real Ant, from a build file with a taskdef, on an HSQLDB
 * database of its own, and reads the result back over JDBC.
 */
public class SchemaToolTaskTest {
	private static int databases;
	private String url;
	private File buildFile;
	private File propertiesFile;

	private static File write(String suffix, String text) throws IOException {
		File f = File.createTempFile("schematool", suffix);
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	private static String location(Class c) {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().getPath()).getAbsolutePath();
	}

	@Before
	public void writeBuildFile() throws IOException {
		url = "jdbc:hsqldb:mem:schematask" + (++databases);
		propertiesFile = write(".properties", "javax.jdo.option.ConnectionURL=" + url + "\n");
		String classes = location(Shelf.class);
		// The task loads the product and the model apart from this JVM's copies, as a run of Ant
		// does: it clears the JDO class registry of the copy that it runs in.
		buildFile = write(".xml", "<project name='schema'>\n"
				+ " <taskdef name='jdoschema' classname='com.pridevia.jcredo.ant.SchemaTool' reverseloader='true'"
				+ " classpath='" + location(SchemaTool.class) + File.pathSeparator + classes + "'/>\n"
				+ " <presetdef name='schema'>\n"
				+ "  <jdoschema classpath='" + classes + "' properties='" + propertiesFile + "'>\n"
				+ "   <property key='javax.jdo.option.ConnectionUserName' value='sa'/>\n"
				+ "  </jdoschema>\n"
				+ " </presetdef>\n"
				+ " <target name='create'><schema><syncjdos dir='" + classes + "' includes='**/dbgen/model/*.jdo'/></schema></target>\n"
				+ " <target name='drop'><schema><drop class='" + Shelf.class.getPackage().getName() + ".Volume'/></schema></target>\n"
				+ " <target name='notPersistent'><schema><sync class='" + getClass().getName() + "'/></schema></target>\n"
				+ "</project>\n");
	}

	@After
	public void shutDown() throws SQLException {
		buildFile.delete();
		propertiesFile.delete();
		Connection c = DriverManager.getConnection(url, "sa", "");
		c.createStatement().execute("SHUTDOWN");
		c.close();
	}

	/** The task leaves its own loader as the thread's context loader: later tests get theirs back. */
	private void run(String target) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			Project project = new Project();
			project.init();
			ProjectHelper.configureProject(project, buildFile);
			project.executeTarget(target);
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	@Test
	public void createsTheTablesOfTheEnhancedClassesThenDropsOne() throws SQLException {
		run("create");
		assertEquals("[RFLX_CLASS_MAPPING, R_SHELF, R_SHELF_VOLUMES, R_VOLUME]", SchemaSyncToolTest.tables(url).toString());
		run("drop");
		assertEquals("[RFLX_CLASS_MAPPING, R_SHELF, R_SHELF_VOLUMES]", SchemaSyncToolTest.tables(url).toString());
	}

	@Test
	public void syncOfAClassThatIsNotPersistentFailsTheBuild() {
		try {
			run("notPersistent");
			fail("the build went on");
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(getClass().getName()));
		}
	}
}
