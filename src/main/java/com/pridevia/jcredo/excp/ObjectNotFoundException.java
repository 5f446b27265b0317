package com.pridevia.jcredo.excp;

import com.pridevia.jcredo.core.StateManagerImpl;

import javax.jdo.JDOOptimisticVerificationException;

/**
 * If a requested object is not found in target data store, the exception will
 * be thrown. In JCredo the ObjectDeletedException also extends this class in
 * order to represent the fact that the object exists but was deleted.
 */
public class ObjectNotFoundException
        extends JDOOptimisticVerificationException {

    public ObjectNotFoundException(Object oid) {
        super("Cannot find Object w/ id:" + oid, oid);
    }

    protected ObjectNotFoundException(String message, Object oid) {
        super(message, oid);
    }

    /**
     * Chooses the type from the state manager. Uninitialised means the object was never found, and
     * initialised means it was deleted. Both use the external object id.
     */
    public final static ObjectNotFoundException createInstance(StateManagerImpl sm) {
        final Object oid = sm.getObjectIdForExternal();
        if (!sm.isInited()) {
            return new ObjectNotFoundException(oid);
        } else {
            return new ObjectDeletedException(oid);
        }
    }
}
