/*
 * One factory serves every test in the class, started before the first test and closed after the
 * last, so the tests see each other's rows; assertions therefore check names and ids rather than
 * counts. The tests cover cascading delete through dependent fields, extent iteration and closing,
 * and moving objects between the transient, transactional and nontransactional states.
 */
package com.pridevia.jcredo.runtime;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.jdo.Extent;
import javax.jdo.JDOHelper;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.spi.PersistenceCapable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pridevia.jcredo.runtime.model.Employee;
import com.pridevia.jcredo.runtime.model.Person;
import com.pridevia.jcredo.runtime.model.Team;

/** Deleting with dependent fields, extents, and the transient/transactional states. */
public class LifecycleTest {
	/**
	 * Set in start and closed in stop; each test takes its own manager from it.
	 */
	private static PersistenceManagerFactory pmf;

	@BeforeClass
	public static void start() {
		pmf = RuntimeTestSupport.factory("life");
	}

	@AfterClass
	public static void stop() {
		pmf.close();
	}

	@Test
	public void deletesDependentsWithTheirOwner() {
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Team team = new Team("Reds", new Person("Lea", 40));
		Person member = new Person("Max", 20), coach = new Person("Cal", 50);
		team.getMembers().add(member);
		team.getStaff().put("coach", coach);
		Person[] spare = { new Person("S1", 1), new Person("S2", 2) };
		pm.makePersistent(team);
		pm.makePersistentAll(spare);
		pm.currentTransaction().commit();
		// The ids of the team, the leader, the coach and one spare are collected to check after
		// the delete; the member's id is kept apart because that row must survive.
		Object[] ids = { pm.getObjectId(team), pm.getObjectId(team.getLeader()), pm.getObjectId(coach),
				pm.getObjectId(spare[0]) };
		Object memberId = pm.getObjectId(member);

		pm.currentTransaction().begin();
		// Deleting the team also deletes the leader and the staff entry, which are dependent, but
		// not the members.
		pm.deletePersistent(team);
		pm.deletePersistentAll(Arrays.asList(spare));
		pm.currentTransaction().commit();
		// The delete callback ran on this instance and was recorded in its calls list.
		assertTrue(team.calls.contains("preDelete"));
		assertFalse(JDOHelper.isPersistent(team));
		pm.close();

		pm = pmf.getPersistenceManager();
		for (int i = 0; i < ids.length; i++) {
			try {
				// Looking up each deleted id with validation throws
				// JDOOptimisticVerificationException.
				pm.getObjectById(ids[i], true);
				fail("deleted: " + ids[i]);
			} catch (JDOOptimisticVerificationException expected) {
			}
		}
		assertEquals("not dependent", "Max", ((Person) pm.getObjectById(memberId, true)).getName());
		pm.close();
	}

	@Test
	public void extentIteratesWithOrWithoutSubclassesAndCloses() {
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		pm.makePersistentAll(new Object[] { new Employee("Eve", 33, "Acme"), new Person("Pat", 44) });
		pm.currentTransaction().commit();

		// true includes subclasses, so the Employee appears; the extent without subclasses below
		// yields no Employee.
		Extent all = pm.getExtent(Person.class, true);
		Set names = new HashSet();
		for (Iterator it = all.iterator(); it.hasNext();)
			names.add(((Person) it.next()).getName());
		assertTrue(names.containsAll(Arrays.asList(new String[] { "Eve", "Pat" })));
		for (Iterator it = pm.getExtent(Person.class, false).iterator(); it.hasNext();)
			assertFalse(it.next() instanceof Employee);
		Iterator open = all.iterator();
		// close ends one iterator, while closeAll ends every open iterator, so next then throws
		// NoSuchElementException.
		all.close(open);
		assertFalse(open.hasNext());
		Iterator other = all.iterator();
		all.closeAll();
		try {
			other.next();
			fail();
		} catch (NoSuchElementException expected) {
		}
		pm.close();
	}

	@Test
	public void makesTransientTransactionalAndNontransactional() {
		PersistenceManager pm = pmf.getPersistenceManager();
		Person stored = new Person("Kim", 10);
		RuntimeTestSupport.store(pm, stored);

		// makeTransient cuts the instance from its manager but keeps the field values already
		// loaded.
		pm.makeTransient(stored);
		assertFalse(JDOHelper.isPersistent(stored));
		assertNull(JDOHelper.getPersistenceManager(stored));
		assertEquals("Kim", stored.getName());

		Person local = new Person("Tim", 5);
		pm.currentTransaction().begin();
		// A transient object made transactional is still not persistent, yet its changes are
		// tracked, so rollback restores the age to 5.
		pm.makeTransactional(local);
		local.setAge(6);
		assertTrue(transactional(local) && ((PersistenceCapable) (Object) local).jdoIsDirty());
		pm.currentTransaction().rollback();
		assertEquals("restored", 5, local.getAge());
		assertFalse(JDOHelper.isPersistent(local));

		Person kept = new Person("Ros", 7);
		RuntimeTestSupport.store(pm, kept);
		pm.currentTransaction().begin();
		pm.makeTransactional(kept);
		assertTrue(transactional(kept));
		// Inside the transaction, makeNontransactional clears the flag on the clean persistent
		// instance.
		pm.makeNontransactional(kept);
		assertFalse(transactional(kept));
		pm.currentTransaction().commit();
		// After commit, making the transient-transactional object nontransactional leaves it with
		// no manager.
		pm.makeNontransactional(local);
		assertNull(JDOHelper.getPersistenceManager(local));
		pm.close();
	}

	/**
	 * Reads the transactional flag through PersistenceCapable; an object that does not implement
	 * it makes the cast throw ClassCastException.
	 */
	private static boolean transactional(Object pc) {
		return ((PersistenceCapable) pc).jdoIsTransactional();
	}
}
