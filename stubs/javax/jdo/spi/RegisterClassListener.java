/*
 * Stand-in for the JDO 1.0.1 API (no registry serves a JDO 1.x jar): only the members that
 * this project calls or implements, written from those callers.
 */
package javax.jdo.spi;

import java.util.EventListener;

public interface RegisterClassListener extends EventListener {
	void registerClass(RegisterClassEvent event);
}
