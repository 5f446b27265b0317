/*
 * Starts factories through JDOHelper and checks which class they turn into, how closed managers
 * are pooled and reset, and how managers opened with explicit credentials connect. The second test
 * stores with each id sequencer, using both a Person and an Item found through an ItemKey, and
 * gets a fresh factory and database for every sequencer.
 */
package com.pridevia.jcredo.runtime;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Test;

import com.pridevia.jcredo.jdbcimpl.JDBCPersistenceManagerFactory;
import com.pridevia.jcredo.runtime.model.Item;
import com.pridevia.jcredo.runtime.model.ItemKey;
import com.pridevia.jcredo.runtime.model.Person;

/** Factories, persistence managers, and storing with each sequencer. */
public class FactoryTest {
	@Test
	public void configuredDefaultClassStartsTheJdbcFactoryAndHandsOutManagers() {
		Properties p = RuntimeTestSupport.properties("factory");
		// Even when the core factory class is named, JDOHelper returns a
		// JDBCPersistenceManagerFactory, as asserted.
		p.setProperty("javax.jdo.PersistenceManagerFactoryClass", "com.pridevia.jcredo.core.PersistenceManagerFactoryImpl");
		PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(p);
		assertTrue(pmf instanceof JDBCPersistenceManagerFactory);

		PersistenceManager pm = pmf.getPersistenceManager();
		// Optimistic is set on this manager only; the next manager handed out from the pool is
		// back at false.
		pm.currentTransaction().setOptimistic(true);
		pm.close();
		assertTrue(pm.isClosed());
		PersistenceManager pooled = pmf.getPersistenceManager();
		assertFalse(pooled.isClosed());
		assertFalse("a pooled manager starts from the configuration", pooled.currentTransaction().getOptimistic());
		try {
			// The closed handle stays unusable even though its core was handed out again: the call
			// throws JDOFatalUserException.
			pm.currentTransaction();
			fail("a closed manager stays closed after its pooled core is handed out again");
		} catch (JDOFatalUserException expected) {
		}
		// Credentials passed per call give a manager distinct from the pooled one.
		PersistenceManager user = pmf.getPersistenceManager("sa", "");
		assertNotSame(pooled, user);
		RuntimeTestSupport.store(user, new Person("Cy", 3));
		user.close();
		// The unknown user causes no error at getPersistenceManager or makePersistent, only at
		// commit, which throws JDOFatalDataStoreException and leaves the transaction inactive.
		PersistenceManager stranger = pmf.getPersistenceManager("nobody", "x");
		stranger.currentTransaction().begin();
		stranger.makePersistent(new Person("Dee", 4));
		try {
			stranger.currentTransaction().commit();
			fail("the database knows no such user");
		} catch (JDOFatalDataStoreException expected) {
		}
		assertFalse(stranger.currentTransaction().isActive());
		stranger.close();
		pooled.close();
		pmf.close();
	}

	@Test
	public void storesWithEachSequencerUnderBothIdentities() {
		// HSQLDB has no native sequencer in its dictionary, so DBSequencer is refused there
		String[] sequencers = { null, "HighLowIDSequencer", "SingleEntityIDSequencer", "DBSequencer" };
		for (int i = 0; i < sequencers.length; i++) {
			Properties p = sequencers[i] == null ? RuntimeTestSupport.properties("seq")
					: RuntimeTestSupport.properties("seq", "<JCredoCore><class>com.pridevia.jcredo.config.JCredoCore</class>"
							+ "<sequencer><class>com.pridevia.jcredo.config.IDSequencerDescr</class><classname>"
							+ sequencers[i] + "</classname><incStep>2</incStep></sequencer></JCredoCore>");
			PersistenceManagerFactory pmf = JDOHelper.getPersistenceManagerFactory(p);
			// This factory fails on its first getPersistenceManager with a cause whose message
			// mentions native sequencers; it is closed, and the loop moves on.
			if ("DBSequencer".equals(sequencers[i])) {
				try {
					pmf.getPersistenceManager();
					fail();
				} catch (JDOFatalUserException expected) {
					assertTrue(expected.getCause().getMessage().indexOf("native sequencers") > 0);
				}
				pmf.close();
				continue;
			}
			PersistenceManager pm = pmf.getPersistenceManager();
			pm.currentTransaction().begin();
			Person a = new Person("A", 1), b = new Person("B", 2), c = new Person("C", 3);
			// a step of 2 makes the table sequencers reserve a second block for c
			pm.makePersistentAll(Arrays.asList(new Object[] { a, b, c }));
			pm.makePersistent(new Item("X1", "pen", 5));
			pm.currentTransaction().commit();
			Object idb = pm.getObjectId(b);
			// Three ids that stay distinct across a block boundary show the sequencer hands out no
			// duplicates.
			assertEquals(3, new HashSet(Arrays.asList(new Object[] { pm.getObjectId(a), idb, pm.getObjectId(c) })).size());
			pm.close();

			pm = pmf.getPersistenceManager();
			assertEquals(sequencers[i], "B", ((Person) pm.getObjectById(idb, true)).getName());
			// The Item is found by a key built from its code alone, showing that application
			// identity works under every sequencer.
			assertEquals(5, ((Item) pm.getObjectById(new ItemKey("X1"), true)).getPrice());
			pm.close();
			pmf.close();
		}
	}
}
