/*
 * Builds a cache key from a query and its parameter values. The constructor converts the
 * parameters to comparable, serializable values, then the subclass's isSupportedQuery fills the
 * query fields and decides whether the result may be cached. hasNoExcludedClass compares
 * excludedClasses with a set of modified classes for CacheQueryEvictKey. equals and hashCode cover
 * the same fields, so keys built from separate but identical runs find the same entry.
 */
package com.pridevia.jcredo.query.cache;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.pub.QueryOpt;
import com.pridevia.jcredo.query.QueryEvaluator;
import com.pridevia.jcredo.query.QueryImpl;
import com.pridevia.util.Equals;
import com.pridevia.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOHelper;
import javax.jdo.Query;
import javax.jdo.spi.PersistenceCapable;

/**
 * Key of a query result in the L2 cache. Two keys are equal when candidate class, subclass flag,
 * filter, ordering, variables and parameter values are equal; excludedClasses and cacheable are
 * derived and take no part. The key travels with the cluster cache, so everything it holds is
 * reduced to serializable values: classes to their names, persistent parameters to their ids.
 */
public abstract class CacheQueryKey implements Serializable {

    /**
     * Names of the classes whose modification invalidates the cached result; null when none were
     * collected.
     */
    protected Set excludedClasses;

    protected boolean cacheable;

    protected String candidateClass;

    protected boolean subclasses;

    /**
     * Each pair holds the dotted path and the ascending flag.
     */
    protected Pair[] ordering;

    protected Pair[] variables;

    protected String filter;

    /**
     * Parameter values by name, without the query options.
     */
    private final Map parameters;

    /**
     * isSupportedQuery fills the query fields; the parameters are always taken.
     */
    protected CacheQueryKey(Query q, Map params) {
        // The parameters are converted first, so they are set even when isSupportedQuery rejects
        // the query; isSupportedQuery runs inside this constructor, before any subclass field
        // initializers have run.
        this.parameters = toKeyMap(params);
        this.cacheable = isSupportedQuery(q);
    }

    protected abstract boolean isSupportedQuery(Query q);

    protected abstract void updateCacheValidity(QueryImpl q, Map params, QueryEvaluator e);

    public final boolean isCacheable() {
        return cacheable;
    }

    /**
     * The set may hold ClassMetaData, classes or class names; they are compared by name. True
     * when none of them is an excluded class.
     */
    public final boolean hasNoExcludedClass(Set classes) {
        // A null set on either side counts as no conflict, so a key without excludedClasses is
        // never evicted by a CacheQueryEvictKey.
        if (excludedClasses == null || classes == null) {
            return true;
        }
        for (Iterator i = classes.iterator(); i.hasNext();) {
            // Example: excludedClasses {"a.B"} and classes {B.class} both reduce to "a.B", so the
            // method returns false.
            if (excludedClasses.contains(nameOf(i.next()))) {
                return false;
            }
        }
        return true;
    }

    static final String nameOf(Object c) {
        if (c instanceof ClassMetaData) {
            return ((ClassMetaData) c).getName();
        }
        if (c instanceof Class) {
            return ((Class) c).getName();
        }
        // Any other object, a class name included, goes through String.valueOf, which turns null
        // into the string "null".
        return String.valueOf(c);
    }

    private static final Map toKeyMap(Map params) {
        Map rc = new HashMap();
        if (params != null) {
            for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                // QueryOpt values are dropped, so two runs that differ only in their options share
                // a key.
                if (!(e.getValue() instanceof QueryOpt)) {
                    rc.put(e.getKey(), toKeyValue(e.getValue()));
                }
            }
        }
        return rc;
    }

    /**
     * Persistent objects become their object ids; collections and maps are copied with their
     * elements converted the same way.
     */
    private static final Object toKeyValue(Object v) {
        if (v instanceof PersistenceCapable) {
            // Persistent values compare by object id, so two instances of the same stored object
            // give equal keys.
            return JDOHelper.getObjectId(v);
        }
        if (v instanceof Map) {
            Map m = new HashMap();
            for (Iterator i = ((Map) v).entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                m.put(toKeyValue(e.getKey()), toKeyValue(e.getValue()));
            }
            return m;
        }
        if (v instanceof Collection) {
            // Sets stay sets and compare regardless of order; every other collection becomes a
            // list, so its order counts in equals.
            Collection c = v instanceof Set ? (Collection) new HashSet() : new ArrayList();
            for (Iterator i = ((Collection) v).iterator(); i.hasNext();) {
                c.add(toKeyValue(i.next()));
            }
            return c;
        }
        return v;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The classes must match exactly, so keys of two different subclasses never compare equal.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        CacheQueryKey k = (CacheQueryKey) o;
        // Parameters compare by the values converted in toKeyValue; ordering and variables compare
        // element by element through Pair.equals.
        return subclasses == k.subclasses
                && Equals.equals(candidateClass, k.candidateClass)
                && Equals.equals(filter, k.filter)
                && Arrays.equals(ordering, k.ordering)
                && Arrays.equals(variables, k.variables)
                && parameters.equals(k.parameters);
    }

    public int hashCode() {
        int h = candidateClass == null ? 0 : candidateClass.hashCode();
        h = h * 31 + (filter == null ? 0 : filter.hashCode());
        h = h * 31 + Arrays.hashCode(ordering);
        h = h * 31 + Arrays.hashCode(variables);
        h = h * 31 + parameters.hashCode();
        // The subclass flag adds one instead of being multiplied in, which still keeps hashCode
        // consistent with equals.
        return subclasses ? h + 1 : h;
    }

    public String toString() {
        // The ordering array is wrapped as a list so that its pairs are printed; variables are not
        // printed at all.
        List order = ordering == null ? null : Arrays.asList(ordering);
        return new StringBuffer("CacheQueryKey[").append(candidateClass)
                .append(subclasses ? "+" : "").append(", filter: ").append(filter)
                .append(", ordering: ").append(order).append(", params: ").append(parameters)
                .append("]").toString();
    }
}
