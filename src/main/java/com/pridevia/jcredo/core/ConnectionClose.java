package com.pridevia.jcredo.core;

/**
 * Generic constants for proper closing of objects
 */
public interface ConnectionClose{
    /**
     * Close mode codes, numbered 0 to 3.
     */
    public static final int CLOSE_AUTO=0;

    /**
     * required implementation to close the connection defining the object or the object itself
     */
    public static final int CLOSE_DEFAULT=1;

    /**
     * that object declares it should be closed once this object transaction is closed
     */
    public static final int CLOSE_TRANSACTION=2;

    /**
     * Highest close mode code.
     */
    public static final int CLOSE_PERSISTENCE_MANAGER=3;
}
