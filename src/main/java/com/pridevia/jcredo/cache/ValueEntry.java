/*
 * Wraps cached OriginData together with its class cache policy and policy-specific extra data.
 * Policy 2 pins the entry once stored, and policy 3 replaces the configured maximum age with a
 * PutMark that timestamps the store, after which get returns null once the age is exceeded.
 */
package com.pridevia.jcredo.cache;

import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.pub.CacheKey;
import com.pridevia.util.IdentityWrapper;

import java.io.Serializable;

import javax.jdo.JDOFatalException;

public class ValueEntry extends IdentityWrapper {

    private final int cachePolicy;

    /**
     * Additional information associated with wrappee and depended on wrappee class type and/or caching policy
     */
    private Object extra;

    protected ValueEntry(OriginData obj, int cachePolicy) {
        super(obj);
        this.cachePolicy = cachePolicy;
    }

    /**
     * Throws JDOFatalException when extra is null or not Serializable.
     */
    private final void assertSerializable() {
        final Object extra = this.extra;
        if (!(extra instanceof Serializable))
            throw new JDOFatalException("assertSerializableExtra failed", extra);
    }

    public final void setExtra(Object extra) {
        this.extra = extra;
        assertSerializable();
    }

    public final Object getExtra() {
        return extra;
    }

    public final int getCachePolicy() {
        return cachePolicy;
    }

    protected final OriginData getOriginData() {
        return (OriginData) super.get();
    }

    protected final Object getOid() {
        return getOriginData().getOID();
    }

    /**
     * Returns null for an expired timed entry, which AbstractCache.getFiltered then overwrites in
     * the map.
     */
    public final Object get() {
        OriginData result = getOriginData();
        // timed policy: expired entries yield no data
        if (cachePolicy == 3) {
            if (extra instanceof PutMark && ((PutMark) extra).isExpired()) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Called once after value stored in cache succesfully.
     */
    public final void applyCachePolicy(Cache cache) {
        // Policy 2 pins the entry by its object id; policy 3 requires extra to already hold the
        // maximum age as a Number; any other policy does nothing.
        switch (cachePolicy) {
        case 2:
            // pinned policy
            cache.pin(CacheKey.getInstance(getOid()));
            break;
        case 3:
            // timed policy
            setExtra(new PutMark(getExtra()));
            break;
        default:
            break;
        }
    }

    private static class PutMark implements Serializable {
        final long maxAge;

        final long createdAt;

        /**
         * A negative age falls back to 120000 ms. For example, an age of 5000 stored at time t
         * expires once the clock passes t + 5000.
         */
        PutMark(Object extra) {
            final long defaultMaxAge = 1000 * 120L; // 120 sec.
            // extra for timed policy must be long+
            if (((Number) extra).longValue() < 0) {
                extra = defaultMaxAge;
            }
            this.maxAge = ((Number) extra).longValue();
            this.createdAt = System.currentTimeMillis();
        }

        final boolean isExpired() {
            // A maximum age of 0 means the entry never expires.
            if (maxAge == 0)
                return false;

            return System.currentTimeMillis() > createdAt + maxAge;
        }
    }
}
