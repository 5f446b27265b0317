/*
 * Holds the element class and comparator for a wrapped collection field, and the tracked wrappers
 * pass each incoming value to checkElement before storing it.
 */
package com.pridevia.jcredo.wrappers;

import java.util.Collection;
import java.util.Comparator;

class CollectionInfo extends PersistenceInfo
{
    Class elementClass;
    Comparator comparator;
    
    CollectionInfo(final Object owner, final String fieldName, final Class elementClass, final Comparator comparator) {
        super(owner, fieldName);
        this.elementClass = elementClass;
        this.comparator = comparator;
    }
    
    final void checkElement(final Object obj) {
        WrapperHelper.checkCollectionType(obj, this);
    }
    
    /**
     * Runs before a bulk insert, so a check that throws stops the insert before anything is
     * stored.
     */
    final void checkElements(final Collection elements) {
        for (final Object obj : elements) {
            this.checkElement(obj);
        }
    }
}
