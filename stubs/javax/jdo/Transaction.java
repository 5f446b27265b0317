/*
 * Stand-in for the JDO 1.0.1 API (no registry serves a JDO 1.x jar): only the members that
 * this project calls or implements, written from those callers.
 */
package javax.jdo;

import javax.transaction.Synchronization;

public interface Transaction {
	void begin();

	void commit();

	void rollback();

	boolean isActive();

	void setNontransactionalRead(boolean nontransactionalRead);

	boolean getNontransactionalRead();

	void setNontransactionalWrite(boolean nontransactionalWrite);

	boolean getNontransactionalWrite();

	void setRetainValues(boolean retainValues);

	boolean getRetainValues();

	void setRestoreValues(boolean restoreValues);

	boolean getRestoreValues();

	void setOptimistic(boolean optimistic);

	boolean getOptimistic();

	void setSynchronization(Synchronization sync);

	Synchronization getSynchronization();

	PersistenceManager getPersistenceManager();
}
