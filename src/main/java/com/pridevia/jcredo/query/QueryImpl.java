/*
 * Implements a JDO query over a persistence manager. The setters store the candidates, filter,
 * imports, declarations and ordering, and each one drops any compiled form. compile() resolves the
 * declared types, parses the filter into a QueryNode tree and checks variable use, producing a
 * CompiledQuery. Each execute form builds a name-to-value map, compiles if needed, validates the
 * values and picks an evaluator: either the one createCachedResultSource returns or the in-memory
 * one, with flushing of pending changes when allowed. Results are wrapped, recorded in openResults
 * for close/closeAll, and all mutable state is guarded by a lock that is used only for
 * multithreaded managers.
 */
package com.pridevia.jcredo.query;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.config.QueryCachePlugin;
import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.ClassResolver;
import com.pridevia.jcredo.core.CloseSupport;
import com.pridevia.jcredo.core.FetchManager;
import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.core.PersistenceManagerImpl;
import com.pridevia.jcredo.excp.InvalidPersistenceManagerException;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.logging.JcredoLogManager;
import com.pridevia.jcredo.pub.JCredoQuery;
import com.pridevia.jcredo.query.cache.CacheQueryKey;
import com.pridevia.jcredo.util.ClassUtil;
import com.pridevia.jcredo.util.Lock;
import com.pridevia.jcredo.util.OwnedCloseSupport;
import com.pridevia.jcredo.util.ResultList;
import com.pridevia.jdbc.LazyResultList;
import com.pridevia.jdbc.SizedCloseableCollection;
import com.pridevia.util.Pair;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jdo.Extent;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

public class QueryImpl
extends OwnedCloseSupport
implements JCredoQuery
{
    protected static final Logger LOG = JcredoLogManager.getLogger(QueryImpl.class);
    /**
     * Default map key for the QueryOptionsImpl value; the same literal is used by
     * resolveQueryOptions and executeWithArray when no parameter of that type is declared.
     */
    private static final String optionsKey = "rflx$QueryOptions";
    private transient ImportParser importParser;
    private transient DeclarationParser declarationParser;
    private transient Lock lock;
    private transient ClassResolver resolver;
    /**
     * Set only at the end of a successful compile(); reset() uses it to decide whether the
     * compiled form and class extent must be dropped.
     */
    private transient boolean compiled;
    /**
     * Results handed out by executeWithMap, kept so close(Object) and closeAll() can close them; a
     * result not in this set is left untouched by close(Object).
     */
    private transient Set openResults;
    /**
     * At most one of candidateCollection and candidateExtent is kept non-null by the setCandidates
     * overloads; openIterator prefers the collection, then the extent, then classExtent.
     */
    private transient Collection candidateCollection;
    private transient Extent candidateExtent;
    /**
     * Extent over candidateClass created lazily by openIterator and dropped by reset() once the
     * query has been compiled.
     */
    private transient Extent classExtent;
    private transient FilterParser treeBuilder;
    protected final transient PersistenceManagerImpl persistenceManager;
    protected final transient boolean multithreaded;
    private final transient FetchManager fetchManager;
    /**
     * Null until compile() succeeds and again after any reset() of a compiled query;
     * executeWithMap relies on compile() to fill it before checkParameterValues reads it.
     */
    protected transient CompiledQuery compiledQuery;
    private final boolean strictJdoql;
    private String[] imports;
    private Pair[] parameters;
    private Pair[] variables;
    private Pair[] ordering;
    /**
     * Keeps the filter text together with its parsed tree, so that a recompile after reset()
     * reuses the tree instead of reparsing the same text.
     */
    private CompiledFilter filter;
    /**
     * Starts from the manager's setting and is copied from a source query when one is given; read
     * by chooseResultSource and isCacheStale.
     */
    private boolean ignoreCache;
    protected Class candidateClass;
    protected boolean subclasses;
    protected Class resultClass;
    protected boolean unique;

    /**
     * Immutable pairing of filter text and its parsed tree; the tree is null until the first
     * compile after setFilter.
     */
    protected static class CompiledFilter implements Serializable {
        final String filterText;
        final QueryNode tree;

        public CompiledFilter(String f, QueryNode t) {
            this.filterText = f;
            this.tree = t;
        }

        /**
         * Returning the same instance when the tree is unchanged avoids a new object on every
         * recompile; a new tree yields a copy with the same text.
         */
        public final CompiledFilter withTree(QueryNode t) {
            return this.tree == t ? this : new CompiledFilter(this.filterText, t);
        }
    }

    public static class Param implements Serializable {
        Class type;
        String name;

        /**
         * Null always matches, so a null value is accepted for any declared type. For a primitive
         * type the boxed class must match exactly: an int parameter with an Integer value fails
         * isAssignableFrom but passes the wrapper check.
         */
        final boolean matchesType(Object value) {
            boolean cast = value == null || this.type.isAssignableFrom(value.getClass());
            if (!cast && this.type.isPrimitive()) {
                cast = ClassUtil.getWrapperClass(this.type) == value.getClass();
            }

            return cast;
        }

        public final Class getType() {
            return this.type;
        }

        public final String getName() {
            return this.name;
        }
    }

    /**
     * A declared query variable whose bindingState is set by checkVariableBindings during compile,
     * using the UNBOUND, BOUND and PENDING values as the literals 0, 1 and 2.
     */
    public static class Var extends Param {
        public static final int UNBOUND = 0;
        public static final int BOUND = 1;
        public static final int PENDING = 2;
        transient Collection cachedValues;
        transient Object cachedObject;
        int bindingState;

        final void clearCache() {
            this.cachedValues = null;
            this.cachedObject = null;
        }

        public final int getBindingState() {
            return this.bindingState;
        }
    }

    /**
     * Result of compile(): the filter tree, typed parameters and variables, the ordering, a
     * subclass attachment and the key under which query options are read.
     */
    public static class CompiledQuery {
        QueryNode tree;
        Param[] parameters;
        Var[] variables;
        Pair[] ordering;
        Object attachment;
        String optionsName;

        protected CompiledQuery() {}

        public final QueryNode getTree() {
            return this.tree;
        }

        public final Pair[] getOrdering() {
            return this.ordering;
        }

        public final Map getVariableMap() {
            return this.toMap(this.variables);
        }

        public final Map getParameterMap() {
            return this.toMap(this.parameters);
        }

        /**
         * Returns null when nothing was declared, otherwise a name-to-declaration map;
         * parseDeclarations has already rejected repeated names, so no entry is overwritten.
         */
        private final Map toMap(Param[] p) {
            if(p == null) {
                return null;
            }
            Map<String, Param> m = new HashMap<String, Param>(p.length + 2);

            for(int i = 0; i < p.length ; i++) {
                m.put(p[i].name, p[i]);
            }

            return m;
        }

        /**
         * Linear search by name that returns null when no variable has that name.
         */
        private final Var findVariable(String name) {
            for(int i = 0; i < this.variables.length; i++) {
                if(this.variables[i].getName().equals(name)) {
                    return this.variables[i];
                }
            }

            return null;
        }

        /**
         * Static entry point to the private finder so that code outside CompiledQuery in this
         * class can look up a variable by name.
         */
        static final Var lookupVariable(CompiledQuery cq, String name) {
            return cq.findVariable(name);
        }
    }

    protected static class CacheQueryKeyImpl extends CacheQueryKey {
        /**
         * Builds the key from the evaluator's field dependencies. No dependencies makes the key
         * uncacheable; otherwise each owner class name goes into excludedClasses, and iteration
         * stops as uncacheable at the first owner whose cache policy equals 1. Only a key that is
         * still cacheable gets updateCacheValidity.
         */
        protected CacheQueryKeyImpl(Query q, Map m, QueryEvaluator e) {
            super(q, m);
            Set depz = e.getDependencies(m);
            if(!depz.isEmpty()) {
                this.excludedClasses = new HashSet(4, 1.0F);
                Iterator i = depz.iterator();

                while(i.hasNext()) {
                    FieldMetaData f = (FieldMetaData)i.next();
                    ClassMetaData c = f.getOwner();
                    if(c.getCachePolicy() == 1) {
                        this.cacheable = false;
                        break;
                    }

                    this.excludedClasses.add(c.getName());
                }
            } else {
                this.cacheable = false;
            }

            if(this.cacheable) {
                this.updateCacheValidity((QueryImpl)q, m, e);
            }

        }

        /**
         * Replaces the cacheable flag with the query's isCacheStale result for this key; the map
         * and evaluator arguments are not read here.
         */
        protected final void updateCacheValidity(QueryImpl q, Map m, QueryEvaluator e) {
            this.cacheable = q.isCacheStale(this);
        }

        /**
         * Queries over an explicit candidate collection are rejected. For the rest, the key copies
         * the candidate class name, subclass flag, variables and filter text, plus the ordering
         * with each dotted name rejoined into one string.
         */
        protected final boolean isSupportedQuery(Query q) {
            QueryImpl i = (QueryImpl)q;
            if(QueryImpl.candidatesOf(i) != null) {
                return false;
            } else {
                this.candidateClass = i.candidateClass.getName();
                this.subclasses = i.subclasses;
                if(QueryImpl.orderingOf(i) != null) {
                    this.ordering = new Pair[QueryImpl.orderingOf(i).length];

                    for(int j = 0; j< this.ordering.length; ++j) {
                        Pair p = QueryImpl.orderingOf(i)[j];
                        this.ordering[j] = new Pair(joinClassName((String[])p.first), p.second);
                    }
                }

                this.variables = QueryImpl.variablesOf(i);
                this.filter = QueryImpl.filterOf(i) != null?QueryImpl.filterOf(i).filterText:null;
                return true;
            }
        }

        /**
         * Rejoins name segments with dots, for example {"a", "b", "C"} gives "a.b.C"; a single
         * segment is returned as is and an empty array yields null.
         */
        private static final String joinClassName(String[] p) {
            int l = p.length;
            if(l == 1) {
                return p[0];
            } else if(l == 0) {
                return null;
            } else {
                StringBuffer b = new StringBuffer(18);

                for(int i = 0; i < p.length; ++i) {
                    if(i > 0) {
                        b.append('.');
                    }

                    b.append(p[i]);
                }

                return b.toString();
            }
        }
    }

    /**
     * Builds a query with no manager; such a query fails checkClosed and compile with "Query comes
     * from deserialization".
     */
    protected QueryImpl() {
        this((PersistenceManagerImpl)null);
    }

    public QueryImpl(PersistenceManagerImpl pm) {
        this(pm, (Query)null);
    }

    /**
     * With a manager, the query takes its own fetch manager clone and reads the multithreading,
     * ignore-cache and strict-JDOQL settings. A source query must be a QueryImpl; its pair arrays
     * are cloned (the Pair objects are shared), while filter, candidate class, subclass,
     * ignore-cache and unique flags are copied directly. Candidates, imports and result class
     * start unset.
     */
    protected QueryImpl(PersistenceManagerImpl pm, Query q) {
        if(pm != null) {
            this.persistenceManager = pm;
            this.fetchManager = pm.getFetchManager().cloneInstance(this);
            this.multithreaded = pm.getMultithreaded();
            this.ignoreCache = pm.getIgnoreCache();
            this.strictJdoql = this.getConfiguration3().getPerformanceOptions().getStrictJDOQL();
            if(q != null) {
                if(!(q instanceof QueryImpl)) {
                    throw new JDOUserException("Query comes from another vendor");
                }

                QueryImpl qr = (QueryImpl)q;
                this.variables = this.copyPairs(qr.variables);
                this.ordering = this.copyPairs(qr.ordering);
                this.parameters = this.copyPairs(qr.parameters);
                this.filter = qr.filter;
                this.candidateClass = qr.candidateClass;
                this.subclasses = qr.subclasses;
                this.ignoreCache = qr.ignoreCache;
                this.unique = qr.unique;
            }
        } else {
            this.multithreaded = false;
            this.strictJdoql = false;
            this.persistenceManager = null;
            this.fetchManager = null;
        }

        // initialize() must run after the fields are set because it registers this query with the
        // manager.
        this.initialize();
    }

    protected final void initialize() {
        // The lock and result set are created here rather than in field initialisers so that every
        // constructor path gets them before reset() runs.
        this.lock = new Lock();
        this.openResults = new HashSet(2, 1.0F);
        this.reset();
        if(this.persistenceManager != null) {
            this.persistenceManager.queryCreated(this);
        }
    }

    /**
     * Dropping the resolver is unconditional so the next resolveClass sees current imports and
     * candidate class; compiled state is cleared only if a compile has completed.
     */
    protected final void reset() {
        this.acquireLock();

        try {
            this.resolver = null;
            if(this.compiled) {
                this.compiled = false;
                this.compiledQuery = null;
                this.classExtent = null;
            }
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Locking is skipped entirely for single-threaded managers, so every acquire/release pair here
     * costs nothing in that mode.
     */
    protected final void acquireLock() {
        if(this.multithreaded) {
            this.lock.enter();
        }

    }

    protected final void releaseLock() {
        if(this.multithreaded) {
            this.lock.exit();
        }

    }

    /**
     * A manager-less query is reported as deserialized before the inherited closed check runs.
     */
    public final void checkClosed() {
        if(this.persistenceManager == null) {
            throw new JDOUserException("Query comes from deserialization");
        } else {
            super.checkClosed();
        }
    }

    protected final CloseSupport getCloseSupportOwner() {
        return this.persistenceManager;
    }

    /**
     * The resolver is created on first use from the current imports and candidate class and reused
     * until reset() clears it.
     */
    protected final Class resolveClass(String name) {
        if(this.resolver == null) {
            this.resolver = this.persistenceManager.createResolver();
            this.resolver.init(this.imports, this.candidateClass);
        }

        return this.resolver.forName(name);
    }

    public final void setClass(Class cls) {
        this.acquireLock();

        try {
            this.checkClosed();
            // The manager maps the given class to its managed class; an abstract candidate class
            // turns on subclass matching automatically.
            this.candidateClass = this.persistenceManager.getManagedClass(cls);
            this.subclasses = ClassUtil.isAbstract(this.candidateClass);
            this.reset();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Matches on the declared name, which is the second element of each declaration Pair.
     */
    final boolean hasParameter(String name) {
        this.acquireLock();

        boolean result;
        try {
            result = containsSecond(this.parameters, name);
        } finally {
            this.releaseLock();
        }

        return result;
    }

    final boolean hasVariable(String name) {
        this.acquireLock();

        boolean result;
        try {
            result = containsSecond(this.variables, name);
        } finally {
            this.releaseLock();
        }

        return result;
    }

    public final void setCandidates(Extent candidates) {
        // An extent from a different manager is rejected before taking the lock. A non-null extent
        // replaces any candidate collection and, when no candidate class is set yet, supplies both
        // the class and the subclass flag, the latter overriding what setClass derived from
        // abstractness.
        if(candidates != null && !candidates.getPersistenceManager().equals(this.getPersistenceManager())) {
            throw new InvalidPersistenceManagerException(candidates);
        } else {
            this.acquireLock();

            try {
                this.checkClosed();
                this.candidateExtent = candidates;
                if(candidates != null) {
                    this.candidateCollection = null;
                    if(this.candidateClass == null) {
                        this.setClass(candidates.getCandidateClass());
                        this.subclasses = candidates.hasSubclasses();
                    }
                }

                this.reset();
            } finally {
                this.releaseLock();
            }

        }
    }

    /**
     * A non-null collection replaces any extent and turns subclass matching off; passing null
     * leaves the extent as it was.
     */
    public final void setCandidates(Collection candidates) {
        this.acquireLock();

        try {
            this.checkClosed();
            this.candidateCollection = candidates;
            if(candidates != null) {
                this.candidateExtent = null;
                this.subclasses = false;
            }

            this.reset();
        } finally {
            this.releaseLock();
        }

    }

    public final void setFilter(String filter) {
        this.acquireLock();

        try {
            this.checkClosed();
            // Pairs the new text with a null tree so that the next compile parses it again.
            this.filter = new CompiledFilter(filter, (QueryNode)null);
            this.reset();
        } finally {
            this.releaseLock();
        }

    }

    public final void declareImports(String scopes) {
        this.acquireLock();

        try {
            this.checkClosed();
            if(this.importParser == null) {
                this.importParser = new ImportParser();
            }

            this.imports = this.importParser.parseImports(scopes);
            this.reset();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Compares against the second element, the declared name; a null array contains nothing.
     */
    private static final boolean containsSecond(Pair[] p, Object search) {
        if(p != null) {
            for(int i = 0; i < p.length; ++i) {
                if(p[i].second.equals(search)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Uses one set across both arrays and returns the first repeated name, for example names {a,
     * b} then {b} give "b"; returns null when all names are distinct.
     */
    private static final Object findDuplicate(Pair[] p1, Pair[] p2) {
        HashSet s = new HashSet();
        int i;
        if(p1 != null) {
            for(i = 0; i < p1.length; ++i) {
                if(!s.add(p1[i].second)) {
                    return p1[i].second;
                }
            }
        }

        if(p2 != null) {
            for(i = 0; i < p2.length; ++i) {
                if(!s.add(p2[i].second)) {
                    return p2[i].second;
                }
            }
        }

        return null;
    }

    private final Pair[] copyPairs(Pair[] p) {
        return p == null?null:(Pair[])((Pair[])p.clone());
    }

    /**
     * Parameters are parsed as a comma-separated list and variables as a semicolon-separated list;
     * a name repeated within one declaration string is rejected with that string in the exception.
     */
    private final Pair[] parseDeclarations(String stmt, boolean parameters) {
        if(this.declarationParser == null) {
            this.declarationParser = new DeclarationParser();
        }

        Pair[] p = parameters?this.declarationParser.parseCommaSeparated(stmt):this.declarationParser.parseSemicolonSeparated(stmt);
        Object duplicate = findDuplicate(p, (Pair[])null);
        if(duplicate != null) {
            throw new JDOUserException("Duplicate name: " + duplicate, stmt);
        } else {
            return p;
        }
    }

    public final void declareParameters(String params) {
        this.acquireLock();

        try {
            this.checkClosed();
            this.parameters = this.parseDeclarations(params, true);
            this.reset();
        } finally {
            this.releaseLock();
        }

    }

    public final void declareVariables(String vars) {
        this.acquireLock();

        try {
            this.checkClosed();
            this.variables = this.parseDeclarations(vars, false);
            this.reset();
        } finally {
            this.releaseLock();
        }

    }

    public final void setOrdering(String ordering) {
        this.acquireLock();

        try {
            this.checkClosed();
            this.ordering = (new OrderingParser()).parseOrdering(ordering);
            this.reset();
        } finally {
            this.releaseLock();
        }

    }

    public final void setIgnoreCache(boolean ignore) {
        this.acquireLock();

        try {
            this.checkClosed();
            this.ignoreCache = ignore;
        } finally {
            this.releaseLock();
        }

    }

    public final boolean getIgnoreCache() {
        this.acquireLock();

        boolean result;
        try {
            this.checkClosed();
            result = this.ignoreCache;
        } finally {
            this.releaseLock();
        }

        return result;
    }

    /**
     * Does nothing when a compiled form already exists. Parameters are typed first because
     * resolveQueryOptions inspects their types; the tree is built before checkVariableBindings
     * walks it, and compiledQuery is assigned before updateFilterTree, which reads its tree. A
     * failure at any step leaves compiledQuery null.
     */
    public final void compile() {
        this.acquireLock();

        try {
            if(this.persistenceManager == null) {
                throw new JDOUserException("Query comes from deserialization");
            }

            this.checkClosed();
            if(this.compiledQuery == null) {
                if(this.candidateClass == null) {
                    throw new JDOUserException("No candidate class specified");
                }

                if(this.persistenceManager.getMetaData(this.candidateClass) == null) {
                    throw new JDOUserException("Candidate class is not PersistenceCapable or enhanced.");
                }

                CompiledQuery q = new CompiledQuery();
                q.parameters = this.createParameters(this.parameters);
                this.resolveQueryOptions(q);
                q.variables = this.createVariables(this.variables);
                // Catches a name used both as a parameter and as a variable, which
                // parseDeclarations cannot see because it checks each list alone.
                Object dup = findDuplicate(this.parameters, this.variables);
                if(dup != null) {
                    throw new JDOUserException("Duplication definition among parameters and variables name: " + dup, dup);
                }

                q.tree = this.buildFilterTree();
                q.ordering = this.ordering;
                q.attachment = this.createAttachment();
                this.checkVariableBindings(q);
                this.compiledQuery = q;
                this.updateFilterTree();
                this.compiled = true;
                return;
            }
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Stores the freshly parsed tree with the filter text so later recompiles skip parsing.
     */
    protected final void updateFilterTree() {
        if(this.filter != null) {
            this.filter = this.filter.withTree(this.compiledQuery.tree);
        }

    }

    /**
     * Hook for subclasses to attach extra compiled data; here it attaches nothing.
     */
    protected Object createAttachment() {
        return null;
    }

    /**
     * A missing filter or filter text compiles to a true node that matches every candidate. A
     * cached tree is reused; otherwise the parser is created once per query and reset with the
     * text, and any runtime parse failure becomes a JDOUserException.
     */
    private final QueryNode buildFilterTree() {
        if(this.filter != null && this.filter.filterText != null) {
            if(this.filter.tree != null) {
                return this.filter.tree;
            } else {
                if(this.treeBuilder == null) {
                    this.treeBuilder = new FilterParser(this);
                }

                this.treeBuilder.reset(this.filter.filterText);

                try {
                    QueryNode q = this.treeBuilder.parse();
                    if(LOG.isLoggable(Level.FINER)) {
                        LOG.finer("Parsed query tree:\n" + q);
                    }

                    return q;
                } catch (RuntimeException ex) {
                    throw new JDOUserException("invalid filter", ex);
                }
            }
        } else {
            return QueryNode.createTrueNode();
        }
    }

    // Rejects a variable that is referenced before the node that binds it.
    private final void checkVariableBindings(CompiledQuery q) {
      // Walks the tree in pre-order. A node of type 32, 35 or 36 with a type-39 right child marks
      // that variable PENDING if it is still UNBOUND and throws if it is already BOUND; a type-39
      // node elsewhere moves an UNBOUND variable to BOUND. Since a parent is visited before its
      // right child, that child finds PENDING and leaves it.
      Iterator i = q.tree.toPreOrderList(null).iterator();

      while(i.hasNext()) {
         QueryNode qn = (QueryNode)i.next();
         switch(qn.type) {
            case 32:
            case 35:
            case 36:
               QueryNode right = qn.right;
               if(right != null && right.type == 39) {
                  Var var = CompiledQuery.lookupVariable(q, (String)right.value);
                  if(var.bindingState == 0) {
                     var.bindingState = 2;
                  } else if(var.bindingState == 1) {
                     throw new JDOUserException(new StringBuffer("Using a variable [").append(var.getName()).append("] prior binding").toString());
                  }
               }
               break;
            case 39:
               Var referenced = CompiledQuery.lookupVariable(q, (String)qn.value);
               if(referenced.bindingState == 0) {
                  referenced.bindingState = 1;
               }
         }
      }
    }

    /**
     * Fills the parallel Param array from the declaration pairs, resolving the first element as a
     * type name through resolveClass; an unresolvable type aborts compilation.
     */
    private final void bindTypes(Pair[] p, Param[] purposeOf) {
        for(int i = 0; i < p.length; ++i) {
            purposeOf[i].name = (String)p[i].second;
            purposeOf[i].type = this.resolveClass((String)p[i].first);
            if(purposeOf[i].type == null) {
                throw new JDOUserException("Bad variable/parameter type: " + p[i].first);
            }
        }

    }

    private final Var[] createVariables(Pair[] p) {
        if(p == null) {
            return null;
        } else {
            Var[] v = new Var[p.length];

            for(int i = 0; i < v.length; ++i) {
                v[i] = new Var();
            }

            // The Var[] is passed as Param[] through array covariance; bindTypes only writes
            // fields of existing elements and stores nothing into the array.
            this.bindTypes(p, (Param[])v);
            return v;
        }
    }

    private final Param[] createParameters(Pair[] p) {
        if(p == null) {
            return null;
        } else {
            Param[] q = new Param[p.length];

            for(int i = 0; i < q.length; ++i) {
                q[i] = new Param();
            }

            this.bindTypes(p, q);
            return q;
        }
    }

    /**
     * At most one parameter may have a QueryOptionsImpl type; its name becomes the key for reading
     * options, otherwise the default key is used. For example declaring "QueryOptionsImpl o" makes
     * getQueryOptions read p.get("o").
     */
    private final void resolveQueryOptions(CompiledQuery q) {
        Param[] p = q.parameters;
        String optionsVar = null;
        if(p != null) {
            for(int i = 0; i < p.length; ++i) {
                if(QueryOptionsImpl.class.isAssignableFrom(p[i].type)) {
                    if(optionsVar != null) {
                        throw new JDOUserException(new StringBuffer("More than once specified QueryOptions [").append(optionsVar).append(", ").append(p[i].name).append("]").toString());
                    }

                    optionsVar = p[i].name;
                }
            }
        }

        if(optionsVar == null) {
            optionsVar = "rflx$QueryOptions";
        }

        q.optionsName = optionsVar;
    }

    /**
     * No arguments means an empty parameter map, which passes checkParameterValues only when no
     * parameters are declared.
     */
    public final Object execute() {
        return this.executeWithMap(Collections.EMPTY_MAP);
    }

    public final Object execute(Object p1) {
        return this.executeWithArray(new Object[]{p1});
    }

    public final Object execute(Object p1, Object p2) {
        return this.executeWithArray(new Object[]{p1, p2});
    }
    public final Object execute(Object p1, Object p2, Object p3) {
        return this.executeWithArray(new Object[]{p1, p2, p3});
    }

    /**
     * Compiles if needed, checks read access and open state, then validates the values before
     * evaluation. JDO exceptions propagate unchanged and any other runtime exception is wrapped as
     * fatal. The converted result is recorded so that close(Object) and closeAll() can later close
     * it.
     */
    public final Object executeWithMap(Map p) {
        this.acquireLock();

        Object result;
        try {
            try {
                this.compile();
                this.persistenceManager.assertReadAccess();
                this.checkClosed();
                this.checkParameterValues(p);
                Object e = this.runQuery(p);
                Object r = this.toResult(e);
                this.openResults.add(r);
                result = r;
            } catch (RuntimeException ex) {
                throw ex instanceof JDOException?ex:new JDOFatalInternalException(ex.getMessage(), ex);
            }
        } finally {
            this.releaseLock();
        }

        return result;
    }

    /**
     * For a unique query, the first element is returned, or null when the collection is empty,
     * and a collection over a result set is closed. Lists are wrapped in ResultList, flagged
     * notSafe when the manager is multithreaded and the list loads lazily.
     */
    protected final Object toResult(Object e) {
        if(this.unique && e instanceof Collection) {
            Iterator r = ((Collection)e).iterator();
            Object first = r.hasNext()?r.next():null;
            if(e instanceof SizedCloseableCollection) {
                try {
                    ((SizedCloseableCollection)e).close();
                } catch(SQLException ex) {
                    SQLExcp.fatal(ex);
                }
            }
            return first;
        } else {
            if(e instanceof List) {
                List l = (List)e;
                boolean notSafe = this.persistenceManager.getMultithreaded() && l instanceof LazyResultList;
                e = new ResultList(l, this, notSafe);
            }

            return e;
        }
    }

    /**
     * A candidate collection forces the in-memory evaluator. Otherwise, inside a transaction and
     * without ignoreCache, pending changes to fields the filter depends on are flushed when
     * auto-flush is allowed, and if they cannot be flushed the in-memory evaluator is used. If no
     * evaluator has been chosen yet and nothing is left dirty, a fresh evaluator from
     * createCachedResultSource is kept when it reports itself filterable; the in-memory evaluator
     * is the last resort.
     */
    protected final QueryEvaluator chooseResultSource(Map p) {
        boolean hasDirtyObjects = false;
        boolean canFlush = this.persistenceManager.canFlush() && this.persistenceManager.getFetchManager().isAutoFlushForQueriesEnabled();
        QueryEvaluator s = null;
        if(this.candidateCollection != null) {
            hasDirtyObjects = true;
        } else if(!this.getIgnoreCache() && this.persistenceManager.isInTransaction()) {
            s = this.createCachedResultSource();
            s.setQuery(this);
            if(s.isFilterable()) {
                Set deps = s.getDependencies(p);
                // A query whose filter names no field (or that has none) depends on every field
                // of its class, so its changed, new and deleted objects are flushed as well.
                if(deps.isEmpty()) {
                    deps = new HashSet(Arrays.asList(this.persistenceManager.getMetaData(this.candidateClass).getPersistentFields()));
                }
                if(this.persistenceManager.hasDirtyNonFlushedObjects(deps)) {
                    hasDirtyObjects = true;
                    if(canFlush) {
                        this.persistenceManager.flushAll();
                        hasDirtyObjects = false;
                    } else {
                        s = null;
                    }
                }
            }
        }

        if(s == null) {
            if(!hasDirtyObjects) {
                s = this.createCachedResultSource();
                s.setQuery(this);
                if(!s.isFilterable()) {
                    s = null;
                }
            }

            if(s == null) {
                s = this.createMemoryResultSource();
                s.setQuery(this);
            }
        }

        if(s != null) {
            // The range passed to the evaluator is 1 when the manager has flushed objects and 0
            // otherwise.
            s.setRange(this.persistenceManager.hasFlushedObjects()?1:0);
        }

        return s;
    }

    /**
     * This class has no such evaluator and throws. chooseResultSource calls it on every path
     * except a candidate collection or forced in-memory evaluation, so a subclass is expected to
     * override it.
     */
    protected QueryEvaluator createCachedResultSource() {
        throw new JDOFatalInternalException("Not impl");
    }

    protected final QueryEvaluator createMemoryResultSource() {
        return new MemoryQueryEvaluator();
    }

    /**
     * A QueryOptionsImpl value with forceMem set bypasses chooseResultSource and its flushing
     * entirely.
     */
    protected final Object runQuery(Map params) {
        QueryOptionsImpl opts = this.getQueryOptions(params);
        QueryEvaluator src;
        if(opts != null && opts.getForceMem()) {
            src = this.createMemoryResultSource();
            src.setQuery(this);
        } else {
            src = this.chooseResultSource(params);
        }

        return src.execute(params);
    }

    public final boolean isStrictJdoql() {
        return this.strictJdoql;
    }

    /**
     * A declared name missing from the map is an error, but a name present with a null value
     * passes, because matchesType accepts null for any type.
     */
    private final void checkParameterValues(Map values) {
        Param[] p = this.compiledQuery.parameters;
        if(p != null) {
            for(int i = 0; i < p.length; i++) {
                String name = p[i].name;
                Object value = values.get(name);
                if(value == null && !values.containsKey(name)) {
                    throw new JDOUserException("unbound param: " + name);
                }

                if(!p[i].matchesType(value)) {
                    throw new JDOUserException("class mistmatch parameter: " + name);
                }
            }
        }

    }

    /**
     * Positional values are assigned to the declared parameter names in order; any value beyond
     * the declared count that is a QueryOptionsImpl is stored under the default options key, which
     * getQueryOptions reads only when no options parameter is declared. For example declarations
     * "String a, int b" and values ("x", 5, opts) give {a="x", b=5, default key=opts}; values
     * ("x") alone leave b unbound, so checkParameterValues rejects the call.
     */
    public final Object executeWithArray(Object[] p) {
        if(p != null && p.length != 0) {
            Map vitems = new HashMap(p.length + 1);
            int patend = 0;
            if(this.parameters != null && this.parameters.length != 0) {
                patend = this.parameters.length;
                int pc = Math.min(this.parameters.length, p.length);
                for(int i = 0; i < pc; ++i) {
                    vitems.put(this.parameters[i].second, p[i]);
                }
            }

            int i;
            if(p.length > patend) {
                for(i = patend; i < p.length; ++i) {
                    if(p[i] instanceof QueryOptionsImpl) {
                        vitems.put("rflx$QueryOptions", p[i]);
                        break;
                    }
                }
            }

            return this.executeWithMap(vitems);
        } else {
            return this.execute();
        }
    }

    public final PersistenceManager getPersistenceManager() {
        return this.persistenceManager == null?null:this.persistenceManager.getFacade();
    }

    /**
     * Closes every open result before the inherited close; a query already closed is left alone.
     */
    public final void close() {
        if(!this.isClosedSelf()) {
            this.closeAll();
            super.close();
        }
    }

    /**
     * Only results this query handed out and that support closing are closed; removal from
     * openResults comes first, so a second call for the same result does nothing.
     */
    public final void close(Object queryResult) {
        this.acquireLock();

        try {
            if(this.openResults.remove(queryResult) && queryResult instanceof CloseSupport) {
                ((CloseSupport)queryResult).close();
            }
        } finally {
            this.releaseLock();
        }

    }

    public final void closeAll() {
        this.acquireLock();

        try {
            // Iterates over a copy because close(Object) removes entries from openResults during
            // the loop.
            Object[] items = this.openResults.toArray();

            for(int i = 0; i < items.length; ++i) {
                this.close(items[i]);
            }
        } finally {
            this.releaseLock();
        }

    }

    protected final Iterator openIterator() {
        if(this.candidateCollection != null) {
            return this.candidateCollection.iterator();
        } else if(this.candidateExtent != null) {
            return this.candidateExtent.iterator();
        } else {
            if(this.classExtent == null) {
                this.classExtent = this.persistenceManager.getExtent(this.candidateClass, this.subclasses);
            }

            return this.classExtent.iterator();
        }
    }

    /**
     * Iterators that can close themselves do so; otherwise the iterator is returned to whichever
     * extent is set, the explicit candidate extent first.
     */
    protected final void closeIterator(Iterator i) {
        if(i instanceof CloseSupport) {
            ((CloseSupport)i).close();
        } else if(this.candidateExtent != null) {
            this.candidateExtent.close(i);
        } else if(this.classExtent != null) {
            this.classExtent.close(i);
        }

    }

    protected final CacheQueryKey newCacheKey(Map p, QueryEvaluator r) {
        return new CacheQueryKeyImpl(this, p, r);
    }

    protected final Configuration getConfiguration3() {
        return ((JcredoPersistenceManagerFactory)this.persistenceManager.getPersistenceManagerFactory()).getConfiguration();
    }

    /**
     * Returns null when the query cache is unusable or inside a non-optimistic transaction.
     * Otherwise only a List cache entry is returned, wrapped as unmodifiable; any other cached
     * value also yields null.
     */
    protected final List getCachedResult(CacheQueryKey key) {
        List mocked = null;
        if(!this.isCacheUsable()) {
            return null;
        } else if(this.persistenceManager.isInTransaction() && !this.persistenceManager.currentTransaction().getOptimistic()) {
            return null;
        } else {
            Object o = this.persistenceManager.getCacheResult(key);
            if(o instanceof List) {
                mocked = Collections.unmodifiableList((List)o);
            }

            return mocked;
        }
    }

    /**
     * True when the query ignores the cache or when the key's hasNoExcludedClass check passes for
     * the manager's set of modified classes.
     */
    protected final boolean isCacheStale(CacheQueryKey key) {
        return this.getIgnoreCache() || key.hasNoExcludedClass(this.persistenceManager.getModifiedClasses());
    }

    /**
     * All three must hold: the L2 cache is enabled in configuration, the query cache plugin is
     * registered, and the fetch manager has the query cache enabled.
     */
    protected final boolean isCacheUsable() {
        return !this.getConfiguration3().getJCredoCore().getUseL2Cache()?false:(!this.hasQueryCachePlugin()?false:this.persistenceManager.getFetchManager().isQueryCacheEnabled());
    }

    private final boolean hasQueryCachePlugin() {
        return this.getConfiguration3().getPlugins().hasPlugin(QueryCachePlugin.KEY);
    }

    /**
     * Adds the per-execution option: a usable cache is still skipped when the supplied options
     * force no query cache; null options allow it.
     */
    protected final boolean canUseQueryCache(QueryOptionsImpl opts) {
        return !this.isCacheUsable()?false:(opts == null || !opts.getForceNoQueryCache());
    }

    /**
     * Returns null before compile; otherwise the map value under the compiled options key is cast,
     * so a non-QueryOptionsImpl value under that key raises ClassCastException.
     */
    protected final QueryOptionsImpl getQueryOptions(Map p) {
        return this.compiledQuery != null && this.compiledQuery.optionsName != null?(QueryOptionsImpl)p.get(this.compiledQuery.optionsName):null;
    }

    public final FetchManager getFetchManager() {
        return this.fetchManager;
    }

    /**
     * Only checks the query is open and drops compiled state; the grouping text is not kept by
     * this class.
     */
    public final void setGrouping(String group) {
        this.acquireLock();

        try {
            this.checkClosed();
            this.reset();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Like setGrouping, this only drops compiled state; the result text is not kept by this class.
     */
    public final void setResult(String results) {
        this.acquireLock();

        try {
            this.checkClosed();
            this.reset();
        } finally {
            this.releaseLock();
        }

    }

    public final void setResultClass(Class clz) {
        this.acquireLock();

        try {
            this.checkClosed();
            this.resultClass = clz;
            this.reset();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Affects toResult: a unique query returns its first element instead of a collection.
     */
    public final void setUnique(boolean b) {
        this.acquireLock();

        try {
            this.checkClosed();
            this.unique = b;
            this.reset();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Only drops compiled state; the start and end values are not kept by this class.
     */
    public final void setRange(int start, int end) {
        this.acquireLock();

        try {
            this.checkClosed();
            this.reset();
        } finally {
            this.releaseLock();
        }

    }

    /**
     * Static accessors give CacheQueryKeyImpl read access to private fields of the query it
     * inspects.
     */
    static final Collection candidatesOf(QueryImpl q) {
        return q.candidateCollection;
    }

    static final Pair[] orderingOf(QueryImpl q) {
        return q.ordering;
    }

    static final Pair[] variablesOf(QueryImpl q) {
        return q.variables;
    }

    static final CompiledFilter filterOf(QueryImpl q) {
        return q.filter;
    }
}
