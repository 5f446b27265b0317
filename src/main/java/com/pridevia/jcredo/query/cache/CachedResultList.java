/*
 * Presents a list of object ids as a list of objects. size comes from the id list, and get turns
 * the id at an index into an instance through the session's persistence manager each time it is
 * called.
 */
package com.pridevia.jcredo.query.cache;

import com.pridevia.jcredo.sql.SQLSession;

import java.util.AbstractList;
import java.util.List;

/**
 * Read-only query result over the object ids a cached query result holds. Each id is resolved
 * through the session's persistence manager when its element is read, without validation.
 */
public final class CachedResultList extends AbstractList {

    private final List oids;

    private final SQLSession session;

    public CachedResultList(List oids, SQLSession session) {
        this.oids = oids;
        this.session = session;
    }

    /**
     * A null id stays null.
     */
    public final Object get(int index) {
        Object oid = oids.get(index);
        if (oid != null) {
            return session.getPersistenceManager().getObjectById(oid, false);
        }
        return null;
    }

    public final int size() {
        return oids.size();
    }
}
