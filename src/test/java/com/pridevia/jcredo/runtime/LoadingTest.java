/*
 * Stores a team, then reads it through another manager to check hollow lookups, lazy loading of
 * each field kind, and the identity of references and ids. It also checks how retrieve, refresh
 * and evict react to a rename committed by a third manager: the reader keeps the old values until
 * it refreshes or evicts.
 */
package com.pridevia.jcredo.runtime;

import static org.junit.Assert.*;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Test;

import com.pridevia.jcredo.runtime.model.Person;
import com.pridevia.jcredo.runtime.model.Team;

/** getObjectById, getObjectId, lazy loading, retrieve, refresh, evict. */
public class LoadingTest {
	@Test
	public void loadsLazilyAndRetrievesRefreshesAndEvicts() {
		PersistenceManagerFactory pmf = RuntimeTestSupport.factory("load");
		PersistenceManager pm = pmf.getPersistenceManager();
		Team team = new Team("Reds", new Person("Lea", 40));
		team.getMembers().add(new Person("Max", 20));
		team.getScores().put("won", new Integer(3));
		Object teamId = RuntimeTestSupport.store(pm, team), leaderId = pm.getObjectId(team.getLeader());
		pm.close();

		PersistenceManager reader = pmf.getPersistenceManager();
		// With false the lookup skips validation and may return a hollow instance whose fields
		// load on first access.
		Team loaded = (Team) reader.getObjectById(teamId, false);
		assertEquals(teamId, reader.getObjectId(loaded));
		assertTrue(JDOHelper.isPersistent(loaded));
		assertEquals("Reds", loaded.getName());
		assertEquals("Max", ((Person) loaded.getMembers().get(0)).getName());
		assertEquals(new Integer(3), loaded.getScores().get("won"));
		// The leader reached through the team and the one found by id are the same instance in
		// this manager.
		assertSame(loaded.getLeader(), reader.getObjectById(leaderId, true));
		Person leader = (Person) reader.getObjectById(leaderId, false);
		reader.evict(leader);
		// retrieveAll reloads the evicted leader's fields; the transient Person in the array is
		// skipped without error.
		reader.retrieveAll(new Object[] { leader, new Person("transient, skipped", 1) });

		rename(pmf, teamId, leaderId, "Blues", "Liv");
		// The rename is not seen yet: loaded keeps its fields until it is refreshed.
		assertEquals("Reds", loaded.getName());
		assertEquals("the retrieved fields stay", "Lea", leader.getName());
		reader.refresh(loaded);
		assertEquals("Blues", loaded.getName());
		// evictAll makes the leader hollow again, so the next access reloads it and sees the new
		// name.
		reader.evictAll();
		assertEquals("Liv", leader.getName());
		reader.close();
		pmf.close();
	}

	/**
	 * Renames both objects in a separate manager and commits, which leaves the reader's instances
	 * stale.
	 */
	private static void rename(PersistenceManagerFactory pmf, Object teamId, Object leaderId, String team, String leader) {
		PersistenceManager pm = pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		((Team) pm.getObjectById(teamId, true)).setName(team);
		((Person) pm.getObjectById(leaderId, true)).setName(leader);
		pm.currentTransaction().commit();
		pm.close();
	}
}
