/*
 * Runs a team through a store, an update touching every kind of field, and a rolled-back change,
 * then reloads it through a new manager to check that only committed changes stuck; a
 * Synchronization records the completion events. The second test has two optimistic managers
 * update the same person: the first commit wins and the second fails.
 */
package com.pridevia.jcredo.runtime;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.transaction.Status;
import javax.transaction.Synchronization;

import org.junit.Test;

import com.pridevia.jcredo.runtime.model.Person;
import com.pridevia.jcredo.runtime.model.Team;

/** Changes and commit, rollback, optimistic conflicts, callbacks and synchronization. */
public class TransactionTest {
	@Test
	public void commitsChangesRestoresOnRollbackAndCallsBack() {
		PersistenceManagerFactory pmf = RuntimeTestSupport.factory("tx");
		PersistenceManager pm = pmf.getPersistenceManager();
		// Gets "before" from beforeCompletion and the JTA status from afterCompletion; it is
		// cleared before the rollback so that only the rollback's events are compared.
		final List events = new ArrayList();
		// Registered once on this manager's transaction, it also fires for the later transactions
		// on the same manager.
		pm.currentTransaction().setSynchronization(new Synchronization() {
			public void beforeCompletion() {
				events.add("before");
			}

			public void afterCompletion(int status) {
				events.add(new Integer(status));
			}
		});
		Team team = new Team("Reds", new Person("Lea", 40));
		team.getMembers().add(new Person("Max", 20));
		Object id = RuntimeTestSupport.store(pm, team);
		// Commit calls beforeCompletion first, then afterCompletion with STATUS_COMMITTED.
		assertEquals(Arrays.asList(new Object[] { "before", new Integer(Status.STATUS_COMMITTED) }), events);
		assertTrue(team.calls.contains("preStore"));

		Date founded = new Date(86400000L);
		pm.currentTransaction().begin();
		// the first change of the retained team is to its collection
		team.getMembers().add(new Person("Ned", 25));
		team.setName("Blues");
		team.setFounded(founded);
		// The new leader, never made persistent directly, is stored through the reference at
		// commit.
		team.setLeader(new Person("Liv", 30));
		// Index 0 is the member stored first, so only the newly added one stays.
		team.getMembers().remove(0);
		team.getScores().put("won", new Integer(2));
		pm.currentTransaction().commit();

		Person kim = new Person("Kim", 9);
		RuntimeTestSupport.store(pm, kim);
		events.clear();
		pm.currentTransaction().begin();
		team.setName("Greens");
		team.getMembers().clear();
		team.getScores().remove("won");
		// The query flushes the delete to the database, yet the rollback undoes it too.
		pm.deletePersistent(kim);
		pm.newQuery(Person.class, "age > 0").execute(); // flushes the delete
		pm.currentTransaction().rollback();
		// Rollback fires no beforeCompletion, only afterCompletion with STATUS_ROLLEDBACK.
		assertEquals(Arrays.asList(new Object[] { new Integer(Status.STATUS_ROLLEDBACK) }), events);
		// Rollback restores the in-memory fields of both the team and the deleted person.
		assertEquals("Kim", kim.getName());
		assertEquals("Blues", team.getName());
		assertEquals(1, team.getMembers().size());
		assertEquals(new Integer(2), team.getScores().get("won"));
		pm.close();

		pm = pmf.getPersistenceManager();
		Team loaded = (Team) pm.getObjectById(id, true);
		assertEquals("Blues", loaded.getName());
		assertEquals(founded, loaded.getFounded());
		assertEquals("Liv", loaded.getLeader().getName());
		assertEquals("Ned", ((Person) loaded.getMembers().get(0)).getName());
		assertEquals(1, loaded.getMembers().size());
		assertEquals(new Integer(2), loaded.getScores().get("won"));
		// postLoad was called on the instance loaded by the new manager.
		assertTrue(loaded.calls.contains("postLoad"));
		pm.close();
		pmf.close();
	}

	@Test
	public void optimisticConflictFailsTheLaterCommit() {
		PersistenceManagerFactory pmf = RuntimeTestSupport.factory("opt");
		PersistenceManager pm = pmf.getPersistenceManager();
		Person p = new Person("Ann", 30);
		Object id = RuntimeTestSupport.store(pm, p);

		PersistenceManager other = pmf.getPersistenceManager();
		// Both managers are optimistic, so reading does not block the other writer, and the
		// conflict surfaces only at commit.
		other.currentTransaction().setOptimistic(true);
		other.currentTransaction().begin();
		((Person) other.getObjectById(id, true)).setAge(31);
		pm.currentTransaction().setOptimistic(true);
		pm.currentTransaction().begin();
		// p is still managed by pm after the store, so this change is tracked.
		p.setAge(32);
		pm.currentTransaction().commit();
		try {
			// The second commit finds the row changed by pm's commit, throws, and leaves its
			// transaction inactive.
			other.currentTransaction().commit();
			fail("the second writer must fail");
		} catch (JDOOptimisticVerificationException expected) {
		}
		assertFalse(other.currentTransaction().isActive());
		other.close();
		pm.close();

		pm = pmf.getPersistenceManager();
		assertEquals(32, ((Person) pm.getObjectById(id, true)).getAge());
		pm.close();
		pmf.close();
	}
}
