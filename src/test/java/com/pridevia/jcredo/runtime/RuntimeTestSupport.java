package com.pridevia.jcredo.runtime;

import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;

/**
 * Starts factories the way an application does: JDOHelper with Properties, on an in-process
 * HSQLDB database of its own, tables made by schema sync.
 */
public class RuntimeTestSupport {
	private static int databases;

	public static Properties properties(String name) {
		Properties p = new Properties();
		p.setProperty("javax.jdo.PersistenceManagerFactoryClass",
				"com.pridevia.jcredo.jdbcimpl.JDBCPersistenceManagerFactory");
		p.setProperty("javax.jdo.option.ConnectionURL", "jdbc:hsqldb:mem:" + name + (++databases));
		p.setProperty("javax.jdo.option.ConnectionUserName", "sa");
		p.setProperty("javax.jdo.option.ConnectionPassword", "");
		p.setProperty("com.pridevia.jcredo.config.sql.syncSchema", "true");
		return p;
	}

	public static PersistenceManagerFactory factory(String name) {
		return JDOHelper.getPersistenceManagerFactory(properties(name));
	}
}
