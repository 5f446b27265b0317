/*
 * Each test starts its own factory on an HSQLDB configuration with the given MinPool, MaxPool and
 * MsWait, and takes connections through PersistenceManagers recorded in open. After each test
 * those managers are closed in reverse order, then the factory. The tests cover waiting and timing
 * out at the pool limit, waking a waiter when the pool closes, replacing a connection whose
 * session was killed, the per-connection prepared statement cache, and the statement wrappers'
 * results and logging.
 */
package com.pridevia.jcredo.hara;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.jdo.JDOCanRetryException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import org.junit.After;
import org.junit.Test;

import com.pridevia.jcredo.pub.JCredoPersistenceManager;
import com.pridevia.jcredo.runtime.RuntimeTestSupport;

/**
 * The factory's connection pool (MinPool, MaxPool, MsWait) on HSQLDB, and the JDBC wrappers that
 * PersistenceManager.getDataStoreConnection() hands out over it.
 */
public class ConnectionPoolTest {
	private final List open = new ArrayList();
	private PersistenceManagerFactory pmf;
	private Properties props;

	@After
	public void close() {
		for (int i = open.size() - 1; i >= 0; i--)
			((PersistenceManager) open.get(i)).close();
		pmf.close();
	}

	private void start(int minPool, int maxPool, int msWait) {
		// props is kept so a test can open its own JDBC connection to the same URL.
		props = RuntimeTestSupport.properties("pool");
		props.setProperty("javax.jdo.option.MinPool", String.valueOf(minPool));
		props.setProperty("javax.jdo.option.MaxPool", String.valueOf(maxPool));
		props.setProperty("javax.jdo.option.MsWait", String.valueOf(msWait));
		pmf = JDOHelper.getPersistenceManagerFactory(props);
	}

	/** A connection from the pool, through a PersistenceManager of its own (closed after the test). */
	private Connection connection() {
		PersistenceManager pm = pmf.getPersistenceManager();
		open.add(pm);
		// Closing the returned Connection frees its pool slot, which the first test relies on when
		// a.close() lets a waiting caller proceed.
		return (Connection) ((JCredoPersistenceManager) pm).getDataStoreConnection();
	}

	private static int one(Connection c) throws SQLException {
		// VALUES 1 is a one-row query, so any working connection returns 1.
		ResultSet rs = c.createStatement().executeQuery("VALUES 1");
		assertTrue(rs.next());
		return rs.getInt(1);
	}

	/**
	 * A caller beyond MaxPool waits up to MsWait: in vain, or until another caller returns its
	 * connection.
	 */
	@Test
	public void atMostMaxPoolConnectionsAreOutAndAFurtherCallerWaitsMsWait() throws Exception {
		start(1, 2, 1000);
		final Connection a = connection();
		Connection b = connection();
		long t = System.currentTimeMillis();
		try {
			// This is a third request while two connections are out, so it must wait MsWait (1000
			// ms) and then throw JDOCanRetryException.
			connection();
			fail("a third connection from a pool of two");
		} catch (JDOCanRetryException expected) {
		}
		// An elapsed time of at least 1000 ms shows that the caller really waited instead of
		// failing at once.
		assertTrue(System.currentTimeMillis() - t >= 1000);
		Thread returner = new Thread() {
			public void run() {
				try {
					// The 200 ms delay makes the next connection() block in the pool before a is
					// returned, so it exercises handing the connection to a waiter.
					Thread.sleep(200);
					a.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		returner.start();
		assertEquals(1, one(connection()));
		returner.join();
		// b still works, which shows the handoff left the other checked-out connection alone.
		assertEquals(1, one(b));
	}

	/** With MsWait 0 a caller waits without limit, but closing the pool ends the wait. */
	@Test
	public void closingThePoolWakesACallerWaitingWithoutLimit() throws Exception {
		start(1, 1, 0);
		// This takes the only connection, so the waiter below must block, and with MsWait 0 it has
		// no time limit.
		connection();
		final PersistenceManager pm = pmf.getPersistenceManager();
		open.add(pm);
		final List failures = new ArrayList();
		Thread waiter = new Thread() {
			public void run() {
				try {
					((JCredoPersistenceManager) pm).getDataStoreConnection();
				} catch (RuntimeException e) {
					failures.add(e);
				}
			}
		};
		// The thread is a daemon so a waiter that never wakes cannot keep the JVM alive.
		waiter.setDaemon(true);
		waiter.start();
		// The sleep gives the waiter time to start blocking before the pool is closed.
		Thread.sleep(300);
		((ConnectionPool) pmf.getConnectionFactory()).close();
		// The join is bounded to 5 s so a hang fails the assertion instead of stalling the run;
		// the waiter must end with exactly one RuntimeException.
		waiter.join(5000);
		assertFalse("the waiting caller still hangs", waiter.isAlive());
		assertEquals(1, failures.size());
	}

	@Test
	public void anIdleConnectionThatFailsItsPingIsReplaced() throws Exception {
		start(1, 2, 2000);
		// One connection is created and returned, leaving an idle pooled connection that is
		// checked on its next use.
		connection().close();
		// close the pool's sessions behind its back
		Connection admin = DriverManager.getConnection(props.getProperty("javax.jdo.option.ConnectionURL"), "sa", "");
		try {
			Statement s = admin.createStatement();
			// This selects every session except the admin's own, which leaves the pool's sessions.
			ResultSet rs = s.executeQuery(
					"SELECT SESSION_ID FROM INFORMATION_SCHEMA.SYSTEM_SESSIONS WHERE SESSION_ID <> SESSION_ID()");
			List ids = new ArrayList();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
			assertFalse(ids.isEmpty());
			// ALTER SESSION ... CLOSE ends each of those sessions from the database side.
			for (int i = 0; i < ids.size(); i++)
				s.execute("ALTER SESSION " + ids.get(i) + " CLOSE");
		} finally {
			admin.close();
		}
		// The pool must find the idle connection dead by its ping and hand out a new one that
		// answers the query.
		assertEquals(1, one(connection()));
	}

	/**
	 * A closed prepared statement goes back to its connection's cache, without its parameters, and
	 * the next prepare of the same SQL on that pooled connection gets the same driver statement.
	 */
	@Test
	public void preparedStatementsAreCachedPerPooledConnection() throws Exception {
		// With MaxPool 1 the second connection() has to return the same pooled connection.
		start(1, 1, 2000);
		Connection c = connection();
		PreparedStatement ps = c.prepareStatement("VALUES CAST(? AS INT)");
		ps.setInt(1, 5);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals(5, rs.getInt(1));
		// unwrap exposes the driver statement, whose identity is compared across the two uses
		// below.
		PreparedStatement driverStatement = ps.unwrap(PreparedStatement.class);
		ps.close();
		c.close();

		c = connection();
		ps = c.prepareStatement("VALUES CAST(? AS INT)");
		assertSame(driverStatement, ps.unwrap(PreparedStatement.class));
		// Running the query without setting the parameter must fail, which shows the cached
		// statement's parameters were cleared when it was closed.
		try {
			ps.executeQuery();
			fail("the parameter of the earlier use was kept");
		} catch (SQLException expected) {
		}
		// Different SQL gets a different driver statement, so the cache is looked up by SQL text.
		assertNotSame(driverStatement, c.prepareStatement("VALUES 2").unwrap(PreparedStatement.class));
	}

	/** Past the last result the driver has no result set, and the wrappers say so with null. */
	@Test
	public void statementWrappersReturnNullPastTheLastResult() throws Exception {
		start(1, 1, 2000);
		Connection c = connection();
		Statement s = c.createStatement();
		assertTrue(s.execute("VALUES 1"));
		// VALUES gives a single result, so after getMoreResults returns false the wrapper must
		// pass the driver's null through instead of wrapping it.
		assertFalse(s.getMoreResults());
		assertNull(s.getResultSet());
		PreparedStatement ps = c.prepareStatement("VALUES 2");
		assertTrue(ps.execute());
		assertFalse(ps.getMoreResults());
		assertNull(ps.getResultSet());
	}

	@Test
	public void statementWrappersLogTheirSqlAndHandBackWrappedResults() throws Exception {
		start(1, 1, 2000);
		final List messages = new ArrayList();
		Handler h = new Handler() {
			public void publish(LogRecord r) {
				messages.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		// The package logger is set to FINE, and its level and the handler are restored in finally
		// so later tests see the old level.
		Logger log = Logger.getLogger("com.pridevia.jcredo.hara");
		Level level = log.getLevel();
		log.setLevel(Level.FINE);
		log.addHandler(h);
		try {
			Statement s = connection().createStatement();
			ResultSet rs = s.executeQuery("VALUES 7");
			// The result set must report the wrapper, not the driver statement, as its statement.
			assertSame(s, rs.getStatement());
			assertTrue(rs.next());
			assertEquals(7, rs.getInt(1));
			rs.close();
			s.close();
		} finally {
			log.removeHandler(h);
			log.setLevel(level);
		}
		// The exact message text is checked, so any change to the log wording fails this test.
		assertTrue(messages.toString(), messages.contains("Executing query VALUES 7"));
	}
}
