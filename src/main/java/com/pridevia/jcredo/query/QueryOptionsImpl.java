/*
 * Re-declares five QueryOpt getters as public final methods. Each one returns the superclass value
 * unchanged.
 */
package com.pridevia.jcredo.query;

import com.pridevia.jcredo.pub.QueryOpt;

import java.util.Set;

/**
 * Exposes the query option getters of QueryOpt.
 */
public final class QueryOptionsImpl extends QueryOpt {

    public final int getFetchCount() {
        return super.getFetchCount();
    }

    public final boolean getForceMem() {
        return super.getForceMem();
    }

    public final Set getRestrictTo() {
        return super.getRestrictTo();
    }

    public final boolean getForceNoQueryCache() {
        return super.getForceNoQueryCache();
    }

    public final Boolean getUseParams() {
        return super.getUseParams();
    }

}
