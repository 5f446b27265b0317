/*
 * Pools JDBC connections for the persistence manager factory and exposes them through the
 * DataSource interface. getConnection takes a connection from the idle stack or the hand-off
 * queue, or creates one through the driver while the checked-out count is below the maximum, and
 * otherwise blocks; every connection it hands out is pinged first. returnConnection puts a
 * connection back, going straight to a waiting caller if there is one, and discardConnection drops
 * a bad one. The counters and both containers change only while holding the waitQueue monitor.
 * close shuts the idle connections and wakes any waiters.
 */
package com.pridevia.jcredo.hara;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.core.CloseSupport;
import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.logging.JcredoLogManager;
import com.pridevia.jcredo.util.OwnedCloseSupport;
import com.pridevia.synch.SimpleQue;
import com.pridevia.util.Equals;
import com.pridevia.util.Stack;

import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import javax.jdo.JDOCanRetryException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.PersistenceManagerFactory;
import javax.sql.DataSource;

public class ConnectionPool extends OwnedCloseSupport implements DataSource {

	/**
	 * Supplies the ping SQL and says whether wrapped connections may cache statements.
	 */
	private final DBDictionary dictionary;

	private final JcredoPersistenceManagerFactory factory;

	/**
	 * Used for pooled connections; unlike userName it has no fallback from the factory.
	 */
	private final String password;

	/**
	 * Falls back to the factory's connection user name when the constructor gets null.
	 */
	private final String userName;

	/**
	 * Milliseconds to wait for a free connection, and also the time budget for connect retries;
	 * clamped to at least 0, and 0 is logged as an infinite wait.
	 */
	private final int msWait;

	/**
	 * Upper bound on connections checked out at once, at least 1; idle connections in
	 * freeConnections do not count against it.
	 */
	private final int maxPool;

	private final int retryCount;

	/**
	 * Idle connections, reused last-in first-out.
	 */
	private final Stack freeConnections;

	/**
	 * Hand-off to callers blocked in getConnection, filled by returnConnection while waitingCount
	 * is positive; its monitor also guards every count and container change.
	 */
	private final SimpleQue waitQueue;

	private final Driver driver;

	private final PrintWriter logWriter;

	/**
	 * Created lazily on the first wait for a connection.
	 */
	private FinalizeRunner finalizeRunner;

	private final Properties connectionProps;

	private final String url;

	/**
	 * Connections currently handed out: raised in getConnection and lowered on return, on discard
	 * or on a failed ping.
	 */
	private volatile int openCount;

	/**
	 * Callers now blocked waiting; while positive, returnConnection feeds waitQueue instead of
	 * freeConnections.
	 */
	private volatile int waitingCount;

	private final Logger logger;

	public ConnectionPool(final DBDictionary dictionary, final JcredoPersistenceManagerFactory factory,
							final String userName, final String password,
							Driver driver) throws SQLException {
		super();
		this.dictionary = dictionary;
		this.factory = factory;
		this.password = password;
		this.userName = userName == null ?
				((PersistenceManagerFactory) factory).getConnectionUserName() : userName;

		this.url = ((PersistenceManagerFactory) factory).getConnectionURL();
		this.retryCount = 11; // if we need this in the configuration, we might put it there
		this.connectionProps = new Properties();
		this.connectionProps.putAll(factory.getConfiguration().getDBProps());

		this.msWait = Math.max(factory.getConfiguration().getMsWait(), 0);
		this.maxPool = Math.max(factory.getConfiguration().getMaxPool(), 1);
		this.freeConnections = new Stack(maxPool);
		this.waitQueue = new SimpleQue(4);
		this.logger = JcredoLogManager.getLogger(this);
		this.logWriter = new PrintWriter(new LogWriter(this.logger));
		// A minimum above the clamped maximum could never be met, so this is fatal; for example, a
		// configured maxPool of 0 becomes 1, so a minPool of 2 fails here.
		if (maxPool < factory.getConfiguration().getMinPool()) {
			throw new JDOFatalUserException("Max Connection Count<Min Connection Count");
		}
		// With no explicit driver, one is looked up for the factory's URL.
		if (driver == null) {
			driver = loadDriver();
		}
		this.driver = driver;
	}

	private final Driver loadDriver() throws SQLException {
		try {
			// Loading the class lets older drivers register themselves with DriverManager; a
			// failure is ignored because an already registered driver may still accept the URL.
			Class.forName(((PersistenceManagerFactory) factory).getConnectionDriverName());
		} catch (Exception ex) {
			// ignored; the DriverManager lookup below decides
		}
		try {
			// Throws SQLException when no registered driver accepts the URL.
			return DriverManager.getDriver(url);
		} catch (SQLException ex) {
			throw ex;
		}
	}

	/**
	 * Fills the idle stack up to minPool by checking connections out and handing them all back.
	 * For example, with minPool 3 and nothing checked out it takes three connections (popped or
	 * newly created) and returns all three. If openCount is already 3 or more, it takes nothing.
	 */
	public final void ensureMinConnections() throws SQLException {
		final int minPool = factory.getConfiguration().getMinPool();
		if (minPool <= 0) return;
		final Connection[] init = new Connection[minPool];
		// Each getConnection raises openCount by one; n counts the connections taken here.
		int n = 0;
		while (openCount < minPool && n < minPool) {
			init[n++] = getConnection();
		}
		for (int i = 0; i < n; i++) {
			returnConnection(init[i]);
		}
	}

	/**
	 * Matching or absent credentials use the pool. Any other credentials get a raw driver
	 * connection that is not wrapped, counted or pooled, so the caller must close it.
	 */
	public final Connection getConnection(final String userName, final String password) throws SQLException {
		if (userName == null && password == null) {
			return getConnection();
		}
		else if (Equals.equals(this.userName, userName) && Equals.equals(this.password,password)) {
			return getConnection();
		}
		else {
			return createConnection(userName, password, false);
		}
	}

	public final void close() {
		// A second close does nothing.
		if (isClosedSelf()) return;
		super.close();
		// Only idle connections are closed here. Ones still checked out are closed by
		// returnConnection once the pool is closed. Blocked callers are woken and fail as closed.
		synchronized (this.waitQueue) {
			while (!this.freeConnections.isEmpty()) {
				closeConnection((Connection) this.freeConnections.pop());
			}
			while (!this.waitQueue.isEmpty()) {
				closeConnection((Connection) this.waitQueue.pop());
			}
			this.waitQueue.doInterrupt();
		}
	}

	protected final CloseSupport getCloseSupportOwner() {
		return this.factory;
	}

	/**
	 * Wrappers are closed through closeQuietly; for any other connection, errors from close are
	 * swallowed.
	 */
	private final void closeConnection(final Connection con) {
		if (con instanceof ConnectionWrapper) {
			((ConnectionWrapper) con).closeQuietly();
		}
		else {
			try {
				con.close();
			} catch (Exception ex) {
			}
		}
	}

	public final Connection getConnection() throws SQLException {
		// Allows at least two attempts even when maxPool is 1, so one connection that fails its
		// ping can be replaced. Each failed ping uses up one attempt.
		final int maxTry  = Math.max(2, this.maxPool);
		for (int i = 0; i < maxTry; ++i) {
			checkClosed();
			Connection con = null;
			// Sources are tried in order: the idle stack, then the hand-off queue, then a new
			// connection if under the limit, and otherwise a wait.
			synchronized (this.waitQueue) {
				if (!this.freeConnections.isEmpty()) {
					con = (Connection) this.freeConnections.pop();
				}
				if (con == null && !this.waitQueue.isEmpty()) {
					con = (Connection) this.waitQueue.pop();
				}
				if (con == null) {
					if (this.openCount < maxPool) {
						// The lock is held through the connect and its retries, so other
						// getConnection and returnConnection callers wait for it.
						con = createConnection(this.userName, this.password, true);
					}
					else {
						++this.waitingCount;
						try {
							this.logger.info("Starvation... waiting: " + (this.msWait != 0 ?
																(String.valueOf(this.msWait) + " ms") : "infinite"));
							// Requests a GC and finalization pass before blocking.
							ensureFinalizer();
							con = (Connection) this.waitQueue.getItem(this.msWait);
							this.logger.info("After starvation... result: " + con);
						} catch (InterruptedException ex) {
							// Throws if the pool was closed; otherwise con stays null and a
							// retryable timeout is raised below.
							checkClosed();
						} finally {
							--this.waitingCount;
						}
					}
				}
				if (con == null) {
					throw new JDOCanRetryException("Timeouted while getting a connection");
				}
				// Counted before validation; validateConnection lowers it again if the ping fails.
				++this.openCount;
			}
			// The ping runs outside the lock.
			if (validateConnection(con)) {
				return con;
			}
			//	the connection is bad, try the next one
		}
		throw new JDOCanRetryException("Could not get a connection in " + maxTry + " attempts");
	}

	private final void ensureFinalizer() {
		// This makes the finalizers called!
		if (this.finalizeRunner == null) {
			this.finalizeRunner = new FinalizeRunner();
		}
		FinalizeRunner.triggerFinalizer(this.finalizeRunner);
	}

	/**
	 * Closes a connection that fails the ping and gives its slot back.
	 */
	private final boolean validateConnection(final Connection con) {
		if (!isValid(con)) {
			closeConnection(con);
			synchronized (this.waitQueue) {
				--this.openCount;
			}
			//	there's a problem with the connection
			return false;
		}
		return true;
	}

	/**
	 * For a wrapper judged bad by its user: it is closed and uncounted instead of going back on
	 * the stack.
	 */
	final void discardConnection(final ConnectionWrapper con) {
		// The connection is maybe bad....
		closeConnection(con);
		synchronized(this.waitQueue) {
			--this.openCount;
		}
	}

	/**
	 * Puts a checked-out connection back. If callers are waiting it goes to waitQueue for them,
	 * otherwise onto the idle stack; once the pool is closed the connection is closed instead.
	 */
	public final void returnConnection(final Connection con) {
		synchronized(this.waitQueue) {
			if (!isClosed()) {
				if (this.waitingCount > 0) {
					this.logger.info("Pushing connection for starvation");
					this.waitQueue.push(con);
				}
				else {
					this.freeConnections.push(con);
				}
				--this.openCount;
			}
			else {
				closeConnection(con);
			}
		}
	}

	/**
	 * Connects through the driver, making up to retryCount attempts within a budget of msWait ms.
	 * When ping is true the result is wrapped in a ConnectionWrapper owned by this pool.
	 */
	protected final Connection createConnection(String userName, String password, final boolean ping) throws SQLException {
		// Well, this is a bit tricky if we are constrained to attempt a connect during a limited time frame.
		// We calc the future time and to try the connection till we get it or the time is out.
		final long calcTime = System.currentTimeMillis() + this.msWait;
		// A fresh copy on each call, so the user and password of one connection never end up in
		// connectionProps.
		final Properties props = new Properties();
		props.putAll(this.connectionProps);
		if (userName != null) {
			props.put("user", userName);
		}
		if (password != null) {
			props.put("password", password);
		}
		Connection conn = null;
		for (int retryNumber = 0; conn == null && retryNumber < this.retryCount; retryNumber++) {
			checkClosed();
			try {
				conn = driver.connect(url, props);
			}
			catch (Exception e) {
				final SQLException sqlEx = e instanceof SQLException ? (SQLException) e :
										new SQLException(e.getMessage(), "Unexpected exception");

				long now = System.currentTimeMillis();
				if (now > calcTime) {
					// out of time
					throw sqlEx;
				}
				long msWaitLeft = calcTime - now;
				// The remaining budget divided by the attempts left chooses between yield and
				// sleep, but the sleep itself lasts 100 ms per attempt left. Example: with msWait
				// 5000 and a failure at once, 5000/11 is 454, so it sleeps 1100 ms. With msWait 0,
				// a failure in the same millisecond only yields and any later failure is rethrown.
				long msWaitRetry = msWaitLeft / (this.retryCount-retryNumber);
				if (msWaitRetry < 100) {
					Thread.yield();
				}
				else {
					try {
						Thread.sleep(100 * (this.retryCount-retryNumber));
					}
					catch (Exception intex) {}
				}
			}
		}
		if (conn == null) {
			// Every attempt failed within the budget.
			throw new SQLException("Timeouted", "Unexpected exception");
		}
		if (ping) {
			// Only pooled connections are wrapped; the flag says whether statements may be cached.
			conn = new ConnectionWrapper(conn, this, this.dictionary.canCacheStatements());
		}
		return conn;
	}

	final boolean isValid(final Connection conn) {
		return pingConnection(conn, this.dictionary, this.factory.getConfiguration());
	}

	/**
	 * Returns false for a closed connection, for a ping query that returns no row, or on any
	 * exception. Returns true when the dictionary has no ping SQL.
	 */
	public static final boolean pingConnection(final Connection conn, final DBDictionary dict, final Configuration conf) {
		try {
			if (conn.isClosed()) return false;
			String pingSql = dict.getPingSQL();
			if (pingSql != null && pingSql.length() > 0) {
				// Stays 0 unless the cache check ran, and timestamp is updated only in that
				// case.
				long now = 0;
				// Handle high trafic with caching the lastKnownPingTime
				if (conn instanceof ConnectionWrapper && conf != null) {
					now = System.currentTimeMillis();
					// Skips the query when this wrapper was pinged less than
					// getConnectionTestTimeout ms ago.
					if (now - ((ConnectionWrapper) conn).timestamp < conf.getConnectionTestTimeout()) {
						return true;
					}
				}
				Statement stmt = conn.createStatement();
				if (conf != null) {
					// Bounds the ping with the configured query timeout, which JDBC counts in
					// seconds.
					stmt.setQueryTimeout(conf.getPingQueryTimeout());
				}
				ResultSet rs = stmt.executeQuery(pingSql);
				// A ping succeeds only if it returns at least one row.
				boolean retval = rs.next();
				rs.close();
				stmt.close();
				// remember the time of this ping
				if (conn instanceof ConnectionWrapper && now > 0) {
					((ConnectionWrapper) conn).timestamp = now;
				}
				return retval;
			}
			return true;
		} catch (Exception e) {
			JcredoLogManager.getLogger(ConnectionPool.class).info("PING Excp:" + e);
			return false;
		}
	}

	public final PrintWriter getLogWriter() {
		return this.logWriter;
	}

	public final void setLogWriter(final PrintWriter out) throws SQLException {
		// The writer stays fixed to the pool's logger.
		throw new SQLException("cannot set logger");
	}

	public final void setLoginTimeout(final int seconds) throws SQLException {
		throw new SQLException("login timeout cannot be changed");
	}

	public final int getLoginTimeout() {
		// Whole seconds, truncated: msWait 2500 gives 2, and anything under 1000 gives 0.
		return this.msWait / 1000;
	}

	/**
	 * The pool's own logger, which getLogWriter also writes to.
	 */
	public final Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return this.logger;
	}

	public final <T> T unwrap(final Class<T> iface) throws SQLException {
		// Only the pool itself can be unwrapped, since it wraps nothing.
		if (iface.isInstance(this)) return iface.cast(this);
		throw new SQLException("not a wrapper for " + iface.getName());
	}

	public final boolean isWrapperFor(final Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	/**
	 * Adapts the logger to a Writer for getLogWriter. Each write call becomes one info record with
	 * no buffering, so a println can produce a separate record for its line separator.
	 */
	private static class LogWriter extends Writer {

		final Logger logger;

		LogWriter(final Logger logger) {
			super();
			this.logger = logger;
		}

		public final void write(final char[] cbuf, final int off, final int len) {
			this.logger.info(new String(cbuf, off, len));
		}

		public final void flush() {
		}

		public final void close() {
		}

	}

	// Background thread running GC and finalization while callers wait for a connection
	private static class FinalizeRunner implements Runnable {

		private Thread thread;
		private volatile boolean pending;

		/**
		 * Loops again when a signal arrived during the last pass or wait; once a 5 s wait ends
		 * with no new signal, the thread exits.
		 */
		public final void run() {
			try {
				while (this.pending) {
					this.pending = false;
					System.gc();
					System.runFinalization(); // This makes the finalizers called!
					synchronized(this) {
						this.wait(5000);
					}
				}
			} catch (Exception ignored) {
			}
		}

		/**
		 * Sets pending before anything else, so a live thread sees it once notified. A missing or
		 * dead thread is replaced by a new daemon thread at priority 4, below the normal 5.
		 */
		private final void signalFinalizer() {
			this.pending = true;
			if (this.thread == null || (! this.thread.isAlive())) {
				this.thread = new Thread(this, "finalize invoker");
				this.thread.setPriority(4);
				this.thread.setDaemon(true);
				this.thread.start();
			}
			else {
				synchronized(this) {
					this.notify();
				}
			}
		}

		static final void triggerFinalizer(final FinalizeRunner runner) {
			runner.signalFinalizer();
		}

	}

}
