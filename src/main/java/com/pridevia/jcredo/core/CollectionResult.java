package com.pridevia.jcredo.core;

import java.util.Collection;

/**
 * The object returned as the result of a query execution. this represents a
 * collection view of the objects returned, but has a more precise closing
 * behavior.
 */
public interface CollectionResult extends Collection, CloseSupport{
    /**
     * @return the query related to this object, or null if it's not related to
     * a query object.
     */
    public Object getOwner();
}
