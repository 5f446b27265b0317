/*
 * Abstract source of JDBC connections, reported closeable unless a subclass says otherwise.
 */
package com.pridevia.jcredo.sql;

import java.sql.Connection;

public abstract class ConnectionProvider {

	public abstract Connection getConnection();

	public boolean isCloseable() {
		return true;
	}
}
