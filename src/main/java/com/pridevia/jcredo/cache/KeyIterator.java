/*
 * Iterates over map entries but returns only each entry's key, read from the element the
 * superclass recorded as last.
 */
package com.pridevia.jcredo.cache;

import com.pridevia.util.WrappedIterator;

import java.util.Iterator;
import java.util.Map;

class KeyIterator extends WrappedIterator
{

    KeyIterator(Iterator iterator)
    {
        super(iterator);
    }

    public Object next()
    {
        super.next();
        return ((Map.Entry)super.last).getKey();
    }
}
