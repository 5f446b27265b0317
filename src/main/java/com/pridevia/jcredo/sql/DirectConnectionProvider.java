/*
 * Hands out one connection supplied by the caller and reports it as not closeable. Database
 * initialization runs the dictionary's init statements and then each of their dependents on that
 * connection, with one commit at the end.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.dbschema.DBDictionary;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;

public class DirectConnectionProvider extends ConnectionProvider {
	private Connection connection;
	private DBDictionary dictionary;

	public DirectConnectionProvider(Connection connection, DBDictionary dictionary) {
		this.connection = connection;
		this.dictionary = dictionary;
	}

	public final Connection getConnection() {
		return this.connection;
	}

	public final boolean isCloseable() {
		return false;
	}

	public final void initializeDatabase() {
		Buf initStatements = this.dictionary.getInitDatabaseStatements();
		if (initStatements == null) {
			return;
		} else {
			SqlConnectionManager manager = new SqlConnectionManager(this, this.dictionary);

			try {
				manager.executeDirect(initStatements);
				Iterator dependents = initStatements.getDependents();

				while(dependents.hasNext()) {
					manager.executeDirect((Buf)dependents.next());
				}

				manager.commit2();
			} catch (SQLException e) {
				try {
					manager.rollback2();
				} catch (SQLException rollbackError) {
					e.setNextException(rollbackError);
				}

				SQLSession.logger.log(Level.WARNING, "Exception during db init phase", e);
			}

		}
	}
}
