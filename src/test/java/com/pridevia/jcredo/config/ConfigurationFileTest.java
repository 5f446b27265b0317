/*
 * Checks that a factory built from Properties plus a configuration file takes its settings from
 * the file, unless OVERRIDE_FORBIDDEN is set, and that the factory can still store and read a
 * Person. Each factory a test makes is recorded in factories and closed after the test, so no pool
 * or connection outlives it. start always puts MaxPool 4 in the Properties, which lets a test tell
 * whether the file's value or the Properties' value won.
 */
package com.pridevia.jcredo.config;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.After;
import org.junit.Test;

import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.runtime.RuntimeTestSupport;
import com.pridevia.jcredo.runtime.model.Person;

/**
 * Factories started with Properties and a configuration file (ConfigFileURL, resolved beside
 * this package) read through JCredoPropertyReader.
 */
public class ConfigurationFileTest {
	/**
	 * Raw list of the factories that start made during the current test; JUnit builds a fresh
	 * instance for each test, so the list never spans tests.
	 */
	private final List factories = new ArrayList();

	@After
	public void closeFactories() {
		for (Iterator it = factories.iterator(); it.hasNext();)
			((PersistenceManagerFactory) it.next()).close();
	}

	private PersistenceManagerFactory start(String file, boolean overrideForbidden) {
		Properties p = RuntimeTestSupport.properties("cfg");
		// 4 is the Properties' value and the full file sets 3, so getMaxPool shows which source
		// won.
		p.setProperty("javax.jdo.option.MaxPool", "4");
		p.setProperty(Configuration.CONFIG_FILE_URL, file);
		if (overrideForbidden)
			p.setProperty(Configuration.OVERRIDE_FORBIDDEN, "true");
		PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(p);
		factories.add(pmf);
		return pmf;
	}

	private static Configuration configuration(PersistenceManagerFactory pmf) {
		return ((JcredoPersistenceManagerFactory) pmf).getConfiguration();
	}

	/**
	 * Stores in one manager and reads back through a second one, so the read goes through the
	 * factory again instead of returning the first manager's instance.
	 */
	private static void store(PersistenceManagerFactory pmf) {
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Person p = new Person("Cy", 7);
		pm.makePersistent(p);
		pm.currentTransaction().commit();
		Object id = pm.getObjectId(p);
		pm.close();
		pm = pmf.getPersistenceManager();
		assertEquals("Cy", ((Person) pm.getObjectById(id, true)).getName());
		pm.close();
	}

	@Test
	public void fileValuesOverrideThePropertiesAndTheFactoryRunsOnThem() {
		PersistenceManagerFactory pmf = start("configtest-full.xml", false);
		Configuration conf = configuration(pmf);
		// propertyManager entries, decoded by the PropertyPairDecoder the file declares
		assertEquals(3, conf.getMaxPool());
		// The file sets Optimistic, which the Properties leave off; the overriding test below sees
		// it false.
		assertTrue(conf.getOptimistic());
		assertEquals("HighLowIDSequencer", conf.getIDSequencerClass());
		assertEquals(Integer.valueOf(5), conf.getIDSequencerInitParams()[0]);
		assertFalse(conf.getJCredoCore().getUseL2Cache());
		assertEquals(120, conf.getDBSchema().getDefaultStringColumnLength());
		// a class named by its alias, an int given by a static field's name
		assertEquals(JDBCPerformanceOptions.SIZE_METHOD_SELECT_COUNT,
				((JDBCPerformanceOptions) conf.getPerformanceOptions()).getResultSetSizeMethod());
		store(pmf);
	}

	@Test
	public void overrideForbiddenKeepsThePropertiesValues() {
		Configuration conf = configuration(start("configtest-full.xml", true));
		// With overriding forbidden the Properties' MaxPool of 4 stands against the file's 3, and
		// Optimistic stays false though the file sets it.
		assertEquals(4, conf.getMaxPool());
		assertFalse(conf.getOptimistic());
		// the file's objects are still taken
		assertEquals("HighLowIDSequencer", conf.getIDSequencerClass());
	}

	@Test
	public void smallFileWithoutPropertyManagerOrSchemaLoads() {
		PersistenceManagerFactory pmf = start("configtest-small.xml", false);
		Configuration conf = configuration(pmf);
		assertFalse(conf.getJCredoCore().getUseQueryCache());
		assertEquals(4, conf.getMaxPool());
		// With no schema section the default string column length stays at DBSchema.MAX_VARCHAR,
		// against the 120 that the full file gives.
		assertEquals(DBSchema.MAX_VARCHAR, conf.getDBSchema().getDefaultStringColumnLength());
		store(pmf);
	}

	/** The plugin's licence check refuses an entry with no licence, so the plugin is not kept. */
	@Test
	public void cachePluginWithoutLicenceIsNotEnabled() {
		PersistenceManagerFactory pmf = start("configtest-plugin.xml", false);
		assertFalse(configuration(pmf).getPlugins().hasPlugin(CachePlugin.KEY));
		// Storing still works afterwards, so the refused plugin does not stop the factory from
		// running.
		store(pmf);
	}
}
