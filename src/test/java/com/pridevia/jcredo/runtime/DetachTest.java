/*
 * Checks detach and attach on Team: detached copies made under several DetachDescriptor settings,
 * changes made to those copies after the manager closes, attachAll writing them back in one
 * transaction, and attach refusing a stale copy. A later manager reloads each team to confirm
 * which changes reached the store, including fields that an exclusion left untouched.
 */
package com.pridevia.jcredo.runtime;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collection;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Test;

import com.pridevia.jcredo.excp.AttachFailedException;
import com.pridevia.jcredo.pub.DetachDescriptor;
import com.pridevia.jcredo.pub.JCredoHelper;
import com.pridevia.jcredo.pub.JCredoPersistenceManager;
import com.pridevia.jcredo.runtime.model.Person;
import com.pridevia.jcredo.runtime.model.Team;

/** Detach and attach of a class with the detachable extension. */
public class DetachTest {
	@Test
	public void detachedChangesAttachBackUnlessTheStoreMovedOn() {
		PersistenceManagerFactory pmf = RuntimeTestSupport.factory("detach");
		JCredoPersistenceManager pm = (JCredoPersistenceManager) pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		Team team = new Team("Reds", new Person("Lea", 40));
		team.getMembers().add(new Person("Max", 20));
		team.getScores().put("won", new Integer(1));
		pm.makePersistent(team);
		Team blues = new Team("Blues", null);
		blues.getScores().put("won", new Integer(5));
		pm.makePersistent(blues);
		pm.currentTransaction().commit();
		Object id = pm.getObjectId(team), bluesId = pm.getObjectId(blues);

		// The descriptor with true and restrictTo(Person.class, "name") yields a copy whose
		// members are present with their names, as checked after close.
		Team detached = (Team) pm.detach(team,
				DetachDescriptor.getInstance(Team.class, true).restrictTo(Person.class, "name"));
		// detachAll returns the copies in input order: toArray()[1] below is the blues copy, and
		// its scores are left out by the exclusion.
		Collection both = pm.detachAll(Arrays.asList(new Object[] { team, blues }),
				DetachDescriptor.getInstance(Team.class).exclude("scores"));
		DetachDescriptor crew = DetachDescriptor.getInstance(Team.class, true).exclude("scores");
		((DetachDescriptor) crew.clone()).exclude("members");
		assertEquals("not excluded by a clone", 1, ((Team) pm.detach(team, crew)).getMembers().size());
		pm.close();
		assertFalse(JDOHelper.isPersistent(detached));
		assertEquals("Max", ((Person) detached.getMembers().get(0)).getName());
		Team detachedBlues = (Team) both.toArray()[1];
		assertEquals("Blues", detachedBlues.getName());
		assertTrue("excluded", detachedBlues.getScores().isEmpty());
		detached.setName("Greens");
		// simple fields of a detached instance are marked changed by hand; references, collections
		// and maps are always compared on attach
		JCredoHelper.makeDirty(detached, "name");
		detached.getMembers().add(new Person("Ned", 25));
		detached.getScores().put("lost", new Integer(2));
		detached.getMottos().add("onwards");

		pm = (JCredoPersistenceManager) pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		// The blues copy is changed in the new transaction but before attach, and the rename is
		// still written.
		detachedBlues.setName("Yellows");
		JCredoHelper.makeDirty(detachedBlues, "name");
		// attachAll returns the persistent instances in input order; the first is the very object
		// getObjectById yields for the reds id.
		Collection attached = pm.attachAll(Arrays.asList(new Object[] { detached, detachedBlues }));
		pm.currentTransaction().commit();
		assertSame(pm.getObjectById(id, false), attached.iterator().next());
		pm.close();

		pm = (JCredoPersistenceManager) pmf.getPersistenceManager();
		Team loaded = (Team) pm.getObjectById(id, true);
		assertEquals("Greens", loaded.getName());
		// Two members: the one stored at the start plus the one added on the detached copy.
		assertEquals(2, loaded.getMembers().size());
		assertEquals(new Integer(2), loaded.getScores().get("lost"));
		assertEquals(Arrays.asList(new String[] { "onwards" }), loaded.getMottos());
		// The leader was never touched on the copy and survives attach unchanged.
		assertEquals("Lea", loaded.getLeader().getName());
		Team attachedBlues = (Team) pm.getObjectById(bluesId, true);
		assertEquals("Yellows", attachedBlues.getName());
		// scores were excluded when this copy was detached, so attach keeps the stored won entry
		// of 5 instead of clearing the map.
		assertEquals("excluded fields stay", new Integer(5), attachedBlues.getScores().get("won"));
		// A plain detach followed by a committed rename makes the stored team newer than this
		// copy; attach must then throw AttachFailedException, and the transaction is rolled back.
		Team stale = (Team) pm.detach(loaded);
		pm.currentTransaction().begin();
		loaded.setName("Whites");
		pm.currentTransaction().commit();
		pm.currentTransaction().begin();
		try {
			pm.attach(stale);
			fail("the detached copy is older than the stored object");
		} catch (AttachFailedException expected) {
		}
		pm.currentTransaction().rollback();
		pm.close();
		pmf.close();
	}
}
