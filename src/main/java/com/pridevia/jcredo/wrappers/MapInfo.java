/*
 * Extends the collection info for maps: the inherited element class and comparator hold the key's,
 * and valueClass adds the value type that checkEntry also checks.
 */
package com.pridevia.jcredo.wrappers;

import java.util.Comparator;

class MapInfo extends CollectionInfo
{
    Class valueClass;
    
    MapInfo(final Object owner, final String fieldName, final Class keyClass, final Comparator keyComparator, final Class valueClass) {
        super(owner, fieldName, keyClass, keyComparator);
        this.valueClass = valueClass;
    }
    
    final void checkEntry(final Object key, final Object val) {
        WrapperHelper.checkMapTypes(key, val, this);
    }
}
