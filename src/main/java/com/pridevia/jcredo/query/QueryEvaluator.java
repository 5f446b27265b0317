package com.pridevia.jcredo.query;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * MemoryQueryEvaluator reads the query's compiled form in execute, so setQuery must be called
 * first.
 */
public interface QueryEvaluator {
    
    /**
     * Mode values: -1, 0 and 1.
     */
    public static final int NOT_SET = -1;
    
    public static final int DEFAULT_MODE = 0;
    
    public static final int ENABLED = 1;
    
    
    /** 
     * Execute the filter and return a collection of objects. 
     */
    public Collection execute(java.util.Map parameters);

    /**
     * Set the query to be evaluated.
     */
    public void setQuery(QueryImpl query);

    /** 
     * Returns true if the query is filtered in memory.
     */
    public boolean isFilterable();

    /**
     * Sets the result range to be returned.
     */
    public void setRange(int range);

    /** Return the dependencies of the query for the given parameters. */
    public Set getDependencies(Map parameters);
    
}
