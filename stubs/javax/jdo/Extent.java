/*
 * Stand-in for the JDO 1.0.1 API (no registry serves a JDO 1.x jar): only the members that
 * this project calls or implements, written from those callers.
 */
package javax.jdo;

import java.util.Iterator;

public interface Extent {
	Iterator iterator();

	boolean hasSubclasses();

	Class getCandidateClass();

	PersistenceManager getPersistenceManager();

	void closeAll();

	void close(Iterator it);
}
