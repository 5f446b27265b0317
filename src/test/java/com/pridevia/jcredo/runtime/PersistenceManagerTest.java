package com.pridevia.jcredo.runtime;

import static org.junit.Assert.*;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Test;

import com.pridevia.jcredo.runtime.model.Person;

public class PersistenceManagerTest {
	@Test
	public void storesAndLoadsThroughANewPersistenceManager() {
		PersistenceManagerFactory pmf = RuntimeTestSupport.factory("pm");
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Person ann = new Person("Ann", 30);
		ann.setFriend(new Person("Bob", 40));
		pm.makePersistent(ann);
		pm.currentTransaction().commit();
		Object id = pm.getObjectId(ann);
		pm.close();

		pm = pmf.getPersistenceManager();
		Person loaded = (Person) pm.getObjectById(id, true);
		assertEquals("Ann", loaded.getName());
		assertEquals(30, loaded.getAge());
		assertEquals("Bob", loaded.getFriend().getName());
		pm.close();
		pmf.close();
	}
}
