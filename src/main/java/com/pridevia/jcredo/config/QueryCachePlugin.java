package com.pridevia.jcredo.config;

/**
 * A public API that allows the user to configure the usage of a query cache.
 */
public class QueryCachePlugin extends Plugin{

    /** the plugin key */
    public static final Class KEY=QueryCachePlugin.class;

    /**
     * The key is the class itself, so Plugins holds at most one QueryCachePlugin.
     */
    protected final Class getKey(){
        return KEY;
    }

    protected final String getProductName(){
        return "QueryCache";
    }
}
