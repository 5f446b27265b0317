/*
 * Forwards JDO class-registration events to a persistence manager factory held only weakly, so the
 * listener does not keep the factory reachable. register must be called before events arrive. Once
 * the factory has been collected, the next event removes the listener from the helper captured at
 * construction.
 */
package com.pridevia.jcredo.core;

import java.lang.ref.WeakReference;

import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.RegisterClassEvent;
import javax.jdo.spi.RegisterClassListener;

final class WeakRegisterClassListener implements RegisterClassListener {

	private final WeakReference implRef;
	private final JDOImplHelper implHelper;

	WeakRegisterClassListener(PersistenceManagerFactoryImpl impl) {
		this.implRef = new WeakReference(impl);
		this.implHelper = impl.getJDOImplHelper();
	}

	private final PersistenceManagerFactoryImpl getImpl() {
		return (PersistenceManagerFactoryImpl) implRef.get();
	}

	final void register() {
		this.implHelper.addRegisterClassListener(this);
	}

	public void registerClass(RegisterClassEvent event) {
		PersistenceManagerFactoryImpl pmfImpl = getImpl();
		if (pmfImpl != null) {
			pmfImpl.queueOrResolveClass(event.getRegisteredClass());
		} else {
			unregister();
		}
	}

	void unregister() {
		this.implHelper.removeRegisterClassListener(this);
	}
}
