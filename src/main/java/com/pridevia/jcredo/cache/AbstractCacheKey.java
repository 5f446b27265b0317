/*
 * Describes a cache selection as either an explicit collection of objects, when getClazz returns
 * null, or a class with a flag for including subclasses.
 */
package com.pridevia.jcredo.cache;

import java.util.Collection;

public abstract class AbstractCacheKey {

    protected AbstractCacheKey() {
    }

    protected abstract Collection getCollection();
    protected abstract Class getClazz();
    protected abstract boolean hasSubclasses();

}
