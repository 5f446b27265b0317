/*
 * Stand-in for the JDO 1.0.1 API (no registry serves a JDO 1.x jar): only the members that
 * this project calls or implements, written from those callers.
 */
package javax.jdo.spi;

import java.security.BasicPermission;

public final class JDOPermission extends BasicPermission {
	public static final JDOPermission SET_STATE_MANAGER = new JDOPermission("setStateManager");

	public static final JDOPermission CLOSE_PERSISTENCE_MANAGER_FACTORY = new JDOPermission(
			"closePersistenceManagerFactory");

	public JDOPermission(String name) {
		super(name);
	}
}
