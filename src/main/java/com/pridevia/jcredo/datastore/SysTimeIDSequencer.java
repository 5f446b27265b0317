/*
 * Generates 64-bit keys from a UIDGenerator64, ignoring the class metadata and object passed in; a
 * non-negative cluster id given at construction is set on the generator.
 */
package com.pridevia.jcredo.datastore;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.IDSequencer;
import com.pridevia.util.UIDGenerator64;

class SysTimeIDSequencer implements IDSequencer {
    private final UIDGenerator64 uidGenerator = new UIDGenerator64();

    SysTimeIDSequencer() {
        this(-1);
    }

    SysTimeIDSequencer(int clusterId) {
        if (clusterId >= 0) uidGenerator.setClusterId(clusterId);
    }

    public long generateKey(ClassMetaData cmd, Object persObject) {
        return uidGenerator.nextUID().longValue();
    }
}
