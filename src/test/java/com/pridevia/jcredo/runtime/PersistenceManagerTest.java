/*
 * Stores a person with a referenced friend, then loads both through a new manager. A second
 * factory on the same in-memory database, without the factory cache and without a user name,
 * rebuilds the id from its string form and loads the row again, so the reference must come from
 * the database rather than from any cache.
 */
package com.pridevia.jcredo.runtime;

import static org.junit.Assert.*;

import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Test;

import com.pridevia.jcredo.runtime.model.Person;

public class PersistenceManagerTest {
	@Test
	public void storesAndLoadsThroughANewPersistenceManager() {
		Properties props = RuntimeTestSupport.properties("pm");
		PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(props);
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Person ann = new Person("Ann", 30);
		ann.setFriend(new Person("Bob", 40));
		pm.makePersistent(ann);
		pm.currentTransaction().commit();
		// The id is taken after commit while the manager is still open.
		Object id = pm.getObjectId(ann);
		pm.close();

		pm = pmf.getPersistenceManager();
		Person loaded = (Person) pm.getObjectById(id, true);
		assertEquals("Ann", loaded.getName());
		assertEquals(30, loaded.getAge());
		assertEquals("Bob", loaded.getFriend().getName());
		pm.close();

		// a second factory on the same database, without a configured user (as on the servers'
		// URLs), so its managers share no cache: the reference is read from the row
		props.setProperty("com.pridevia.jcredo.config.core.UsePMFCache", "false");
		props.remove("javax.jdo.option.ConnectionUserName");
		PersistenceManagerFactory reader = JDOHelper.getPersistenceManagerFactory(props);
		pm = reader.getPersistenceManager();
		// newObjectIdInstance parses the id's toString, so that string form must turn back into an
		// equal id.
		loaded = (Person) pm.getObjectById(pm.newObjectIdInstance(Person.class, id.toString()), true);
		assertEquals("Bob", loaded.getFriend().getName());
		pm.close();
		reader.close();
		pmf.close();
	}
}
