/*
 * Keeps query execution options that callers read through public getters and only this package can
 * change; strict JDOQL starts true and the cache fetch threshold starts at 0.66.
 */
package com.pridevia.jcredo.config;

/**
 * Various option for controlling queries execution.
 */
public abstract class QueryOptions{
    private boolean strictJDOQL=true;

    private float cacheFetchThreshold=0.66F;

    /**
     * Stays null until a setter runs, so the getter can report unset apart from false.
     */
    private Boolean useParams;

    /**
     * @see Configuration#getStrictJDOQL()
     */
    public final boolean getStrictJDOQL(){
        return this.strictJDOQL;
    }

    /**
     * @see Configuration#setStrictJDOQL(boolean)
     */
    final void setStrictJDOQL(boolean b){
        this.strictJDOQL=b;
    }

    /**
     * @see Configuration#getCacheFetchThreshold()
     */
    public final float getCacheFetchThreshold(){
        return cacheFetchThreshold;
    }

    /**
     * @see Configuration#setCacheFetchThreshold(float)
     */
    final void setCacheFetchThreshold(float threshold){
        // Accepts the closed range 0 to 1; for example 1.5 throws and the old value stays, while 0
        // and 1 are stored.
        if(threshold<0||threshold>1){
            throw new IllegalArgumentException("Invalid threshold");
        } else{
            this.cacheFetchThreshold=threshold;
        }
    }

    public final Boolean getUseParamsInQueries(){
        return this.useParams;
    }

    final void setUseParamsInQueries(boolean b){
        this.useParams=b;
    }
    
    final void setUseParams(boolean b) {
        this.setUseParamsInQueries(b);
    }
}
