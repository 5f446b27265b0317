package com.pridevia.jcredo.excp;

/**
 * If developer tries to modify an object that has been marked or already
 * deleted, the ObjectDeletedException will be thrown
 */
public class ObjectDeletedException extends ObjectNotFoundException {

    /**
     * Keeps the oid as the failed object. Only the message differs from the parent.
     */
    public ObjectDeletedException(Object oid) {
        super("Object has been deleted oid:" + oid, oid);
    }
}
