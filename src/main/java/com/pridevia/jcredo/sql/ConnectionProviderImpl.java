/*
 * Gets JDBC connections from a DataSource using a fixed user and password.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.hara.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class ConnectionProviderImpl extends ConnectionProvider {

	private final String user;

	private final String password;

	private final DataSource dataSource;

	public ConnectionProviderImpl(DataSource dataSource, String user, String password) {
		this.user = user;
		this.password = password;
		this.dataSource = dataSource;
	}

	/**
	 * Connections from a ConnectionPool are reported as not closeable.
	 */
	public final boolean isCloseable() {
		return !(this.dataSource instanceof ConnectionPool);
	}

	public final Connection getConnection() {
		try {
			Connection c = this.dataSource.getConnection(this.user, this.password);
			// A null connection becomes SQLException so it goes through SQLExcp.fatal like any
			// driver error; null is returned only if fatal returns.
			if (c == null)
				throw new SQLException("null Connection");
			return c;
		} catch (SQLException e) {
			SQLExcp.fatal(e);
			return null;
		}
	}
}
