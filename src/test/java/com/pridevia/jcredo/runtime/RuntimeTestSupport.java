/*
 * Builds the properties every runtime test starts from, plus helpers around them. A static counter
 * gives each call its own in-memory database, so tests share rows only when they share a factory.
 */
package com.pridevia.jcredo.runtime;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

/**
 * Starts factories the way an application does: JDOHelper with Properties, on an in-process
 * HSQLDB database of its own, tables made by schema sync.
 */
public class RuntimeTestSupport {
	/**
	 * Count of databases handed out so far; it is incremented before use, so the first URL ends in
	 * 1.
	 */
	private static int databases;

	public static Properties properties(String name) {
		Properties p = new Properties();
		p.setProperty("javax.jdo.PersistenceManagerFactoryClass",
				"com.pridevia.jcredo.jdbcimpl.JDBCPersistenceManagerFactory");
		// For example, if properties("load") is the third call, the URL is jdbc:hsqldb:mem:load3.
		p.setProperty("javax.jdo.option.ConnectionURL", "jdbc:hsqldb:mem:" + name + (++databases));
		p.setProperty("javax.jdo.option.ConnectionUserName", "sa");
		p.setProperty("javax.jdo.option.ConnectionPassword", "");
		// Schema sync makes the tables when the factory starts, since each database begins empty.
		p.setProperty("com.pridevia.jcredo.config.sql.syncSchema", "true");
		return p;
	}

	public static PersistenceManagerFactory factory(String name) {
		return JDOHelper.getPersistenceManagerFactory(properties(name));
	}

	/** Stores pc in a transaction of its own and returns its object id. */
	public static Object store(PersistenceManager pm, Object pc) {
		pm.currentTransaction().begin();
		pm.makePersistent(pc);
		pm.currentTransaction().commit();
		return pm.getObjectId(pc);
	}

	/** Properties whose ConfigFileURL names a new config file with the given elements under its root. */
	public static Properties properties(String name, String configElements) {
		File f;
		try {
			// The temporary file is deleted when the JVM exits; an IOException is rethrown
			// unchecked, so callers need no throws clause.
			f = File.createTempFile("jcredo", ".xml");
			f.deleteOnExit();
			FileWriter w = new FileWriter(f);
			w.write("<config>" + configElements + "</config>");
			w.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		Properties p = properties(name);
		// The file path becomes the config URL; all other settings come from properties(name), so
		// this also gets a fresh database.
		p.setProperty("com.pridevia.jcredo.config.ConfigFileURL", f.getPath());
		return p;
	}
}
