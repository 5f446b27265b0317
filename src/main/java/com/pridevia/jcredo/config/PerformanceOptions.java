/*
 * Adds two options on top of QueryOptions: automatic flushing before queries, which is on by
 * default, and an eager fetch mode that starts disabled (0), with constants 0, 1 and 2 defined
 * here.
 */
package com.pridevia.jcredo.config;

import com.pridevia.jcredo.core.FetchManager;

public abstract class PerformanceOptions extends QueryOptions {
    public static final int EAGER_FETCH_MODE_DISABLED = 0;

    public static final int EAGER_FETCH_MODE_REFERENCE_ONLY = 1;

    public static final int EAGER_FETCH_MODE_COLLECTION = 2;

    private boolean autoFlushForQueriesEnabled = true;

    private int eagerMode = EAGER_FETCH_MODE_DISABLED;

    final void setAutoFlushForQueriesEnabled(boolean enabled) {
        this.autoFlushForQueriesEnabled = enabled;
    }

    public final boolean isAutoFlushForQueriesEnabled() {
        return autoFlushForQueriesEnabled;
    }

    final void setEagerFetchMode(int mode) {
        // The check runs before the field changes, so if it throws, the current mode is kept.
        FetchManager.EagerFetchModeChecker.assertEagerModeOk(mode);
        this.eagerMode = mode;
    }

    public final int getEagerFetchMode() {
        return eagerMode;
    }
}
