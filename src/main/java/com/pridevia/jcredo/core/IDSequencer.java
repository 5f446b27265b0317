/*
 * Supplies a long key for an object, given its class metadata.
 */
package com.pridevia.jcredo.core;

public interface IDSequencer {
    public long generateKey(ClassMetaData cmd, Object pc);
}
