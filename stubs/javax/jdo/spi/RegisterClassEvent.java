/*
 * Stand-in for the JDO 1.0.1 API (no registry serves a JDO 1.x jar): only the members that
 * this project calls or implements, written from those callers.
 */
package javax.jdo.spi;

import java.util.EventObject;

/**
 * Tells a listener that a persistence capable class has registered with JDOImplHelper.
 */
public class RegisterClassEvent extends EventObject {
	private final Class registeredClass;

	/**
	 * Unlike JDO, this event carries only the class, with no field names, types, flags or
	 * superclass.
	 */
	public RegisterClassEvent(JDOImplHelper helper, Class registeredClass) {
		super(helper);
		this.registeredClass = registeredClass;
	}

	public Class getRegisteredClass() {
		return registeredClass;
	}
}
