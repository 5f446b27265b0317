/*
 * Three independent tests, each with its own factory. The first stores a Gadget whose Colour
 * fields pass through externalizers and reads the raw columns through the manager's datastore
 * connection, checking which writes commit. The second covers JCredoHelper with detaching by fetch
 * group, the fetch manager's settings, and an extent viewed as a collection. The third parses
 * dates with the heuristic object creator.
 */
package com.pridevia.jcredo.runtime;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import javax.jdo.Extent;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManagerFactory;

import org.junit.Test;

import com.pridevia.jcredo.core.ClassResolver;
import com.pridevia.jcredo.pub.JCredoHelper;
import com.pridevia.jcredo.pub.JCredoPersistenceManager;
import com.pridevia.jcredo.pub.JDBCFetchManager;
import com.pridevia.jcredo.runtime.model.Colour;
import com.pridevia.jcredo.runtime.model.Gadget;
import com.pridevia.jcredo.runtime.model.Person;
import com.pridevia.jcredo.runtime.model.Team;
import com.pridevia.jcredo.util.HeuristicObjectCreator;
import com.pridevia.jcredo.util.IntegrationHelper;

/**
 * The datastore connection, field externalizers, JCredoHelper, the fetch managers and the object
 * creator.
 */
public class ExtrasTest {
	@Test
	public void externalizesFieldsAndSharesTheDatastoreConnection() throws Exception {
		PersistenceManagerFactory pmf = RuntimeTestSupport.factory("extras");
		JCredoPersistenceManager pm = (JCredoPersistenceManager) pmf.getPersistenceManager();
		pm.currentTransaction().begin();
		// The four Colour fields are stored differently, as the query shows: the first two as hex
		// strings, the last two as integers.
		pm.makePersistent(new Gadget(new Colour(0xff0000), new Colour(0xff00), new Colour(0xff), new Colour(7)));
		pm.makePersistent(new Person("Ann", 30));
		pm.currentTransaction().commit();

		pm.currentTransaction().begin();
		// Taken inside a transaction, so statements on it run in that transaction.
		Connection c = (Connection) pm.getDataStoreConnection();
		Statement st = c.createStatement();
		ResultSet rs = st.executeQuery("SELECT R_COLOUR, R_TINT, R_SHADE, R_GLOW FROM R_GADGET");
		assertTrue(rs.next());
		assertEquals("ff0000", rs.getString(1));
		assertEquals("ff00", rs.getString(2));
		assertEquals(0xff, rs.getInt(3));
		assertEquals(7, rs.getInt(4));
		st.executeUpdate("UPDATE R_PERSON SET R_AGE = 31");
		try {
			// Committing the connection directly is refused with JDOUserException.
			c.commit();
			fail("the transaction commits, not the connection");
		} catch (JDOUserException expected) {
		}
		// Closing the handle does not end the transaction; the commit that follows keeps age 31.
		c.close();
		pm.currentTransaction().commit();
		c.close();
		// Taken outside any transaction: the check below expects this write of 32 to be gone after
		// the manager closes.
		c = (Connection) pm.getDataStoreConnection();
		c.createStatement().executeUpdate("UPDATE R_PERSON SET R_AGE = 32");
		c.close();
		pm.close();

		pm = (JCredoPersistenceManager) pmf.getPersistenceManager();
		Gadget g = (Gadget) pm.getExtent(Gadget.class, false).iterator().next();
		// Reading back through the externalizers gives Colours equal to those written.
		assertEquals(new Colour(0xff0000), g.getColour());
		assertEquals(new Colour(0xff00), g.getTint());
		assertEquals(new Colour(0xff), g.getShade());
		assertEquals(new Colour(7), g.getGlow());
		c = (Connection) pm.getDataStoreConnection();
		rs = c.createStatement().executeQuery("SELECT R_AGE FROM R_PERSON");
		assertTrue(rs.next());
		assertEquals("committed with the transaction, the later write rolled back", 31, rs.getInt(1));
		c.close();
		pm.close();
		pmf.close();
	}

	@Test
	public void helperAndFetchManagersWorkOnManagersExtentsAndDetachedCopies() {
		PersistenceManagerFactory pmf = RuntimeTestSupport.factory("helper");
		JCredoPersistenceManager pm = (JCredoPersistenceManager) pmf.getPersistenceManager();
		Team team = new Team("Reds", null);
		team.getMembers().add(new Person("Max", 20));
		RuntimeTestSupport.store(pm, team);

		JDBCFetchManager fm = JCredoHelper.getJDBCFetchManager(pm);
		// Without the fetch group, a detached Team has no members.
		assertTrue(((Team) pm.detach(team)).getMembers().isEmpty());
		fm.addFetchGroup(Team.class, "crew");
		// The group's full name is the class name followed by ".crew".
		assertTrue(fm.containsFetchGroup("com.pridevia.jcredo.runtime.model.Team.crew"));
		Team detached = (Team) pm.detach(team);
		assertEquals("fetch group detached", 1, detached.getMembers().size());
		// The detached copy keeps the managed object's id.
		assertEquals(pm.getObjectId(team), JCredoHelper.getObjectId(detached));
		// A non-persistent object has no id, so the result is null.
		assertNull(JCredoHelper.getObjectId("not persistent"));
		try {
			// 3 is not an accepted eager fetch mode.
			fm.setEagerFetchMode(3);
			fail();
		} catch (JDOUserException expected) {
		}

		fm.setQueryTimeout(7);
		Extent extent = pm.getExtent(Person.class, true);
		// The timeout of 7 was set before the extent was made, and the extent starts with it.
		assertEquals("an extent starts from its manager's settings", 7,
				JCredoHelper.getJDBCFetchManager(extent).getQueryTimeout());
		Collection people = JCredoHelper.collectionAdapter(extent);
		assertEquals(1, people.size());
		assertEquals("Max", ((Person) people.iterator().next()).getName());
		// closeAll closes the iterators opened on the extent, including the adapter's.
		extent.closeAll();
		pm.close();
		pmf.close();
	}

	/** The object creator reads a date by the pattern that takes the whole text. */
	@Test
	public void objectCreatorReadsWholeDates() throws Exception {
		HeuristicObjectCreator creator = IntegrationHelper.instance.getObjectCreator();
		// d is 5 January 2020 at 10:30; it is formatted with a month-name pattern that the creator
		// must parse back to d.
		Date d = new SimpleDateFormat("MM/dd/yyyy HH:mm").parse("01/05/2020 10:30");
		String text = new SimpleDateFormat("MMM dd yyyy HH:mm").format(d);
		assertEquals(d, creator.createObject(null, new ClassResolver(), null, null, "java.util.Date", text));
		// A two-digit year must parse to the same date as the four-digit one, with no time of day.
		assertEquals(new SimpleDateFormat("MM/dd/yyyy").parse("01/05/2020"),
				creator.createObject(null, new ClassResolver(), null, null, "java.util.Date", "01/05/20"));
	}
}
