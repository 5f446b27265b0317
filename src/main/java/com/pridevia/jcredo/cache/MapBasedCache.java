/*
 * Adapts AbstractCache's abstract storage operations to a single PinnableMap created by the
 * subclass.
 */
package com.pridevia.jcredo.cache;

import com.pridevia.util.PinnableMap;

import java.util.Collection;
import java.util.Set;

public abstract class MapBasedCache extends AbstractCache {

    /**
     * Created in a field initializer, so createMap runs before any subclass field initializers or
     * constructor body and must not depend on them.
     */
    protected final PinnableMap map = createMap();

    protected abstract PinnableMap createMap();

    protected final Object doGet(Object oid) {
        return map.get(oid);
    }

    protected final Object doPut(Object oid, Object v) {
        return map.put(oid, v);
    }

    protected final Collection getValues() {
        return map.values();
    }

    protected Set getKeys() {
        return map.keySet();
    }

    /**
     * Removes through the key set view, so the matching map entries are removed.
     */
    protected void removeAll(Collection col) {
        map.keySet().removeAll(col);
    }

    protected final void pinAll(Collection col) {
        map.pinAll(col);
    }

    protected final void unpinAll(Collection col) {
        map.unpinAll(col);
    }

    protected final void doClear() {
        map.clear();
    }

}
