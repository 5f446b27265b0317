package com.pridevia.jcredo.query;

/**
 * A type paired with a name.
 */
public class TypedName {
    
    /**
     * Fields are package-private and used directly; nothing here sets them.
     */
    Class type;
    String name;
    
}
