/*
 * Runs a compiled JDO filter against the database by translating its node tree into a SQL select,
 * with a result cache in front. The nested executor gets its query through setQuery. On the first
 * getDependencies or execute it builds the select, recursively turning nodes into Expression
 * objects that push conditions onto the session's select, and then it either returns a cached id
 * list or runs the select. While rows arrive, a handler collects their object ids by index and
 * stores them in the cache once the expected count is reached. The outer class supplies the
 * session and exposes its inherited state to the executor through static accessors.
 */
package com.pridevia.jcredo.query.sql;

import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.core.ClassModifyListener;
import com.pridevia.jcredo.core.PersistenceManagerImpl;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.pub.JCredoPersistenceManager;
import com.pridevia.jcredo.query.QueryEvaluator;
import com.pridevia.jcredo.query.QueryImpl;
import com.pridevia.jcredo.query.QueryNode;
import com.pridevia.jcredo.query.QueryOptionsImpl;
import com.pridevia.jcredo.query.TokenConstants;
import com.pridevia.jcredo.query.cache.CacheQueryKey;
import com.pridevia.jcredo.query.cache.CachedResultList;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.JoinSqlBuilder;
import com.pridevia.jcredo.sql.ResultSetFactory;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.SqlOperator;
import com.pridevia.jdbc.SizedCloseableCollection;
import com.pridevia.util.IntegerProvider;
import com.pridevia.util.Pair;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOUserException;
import javax.jdo.Query;

public class SqlQuery extends QueryImpl {

    /**
     * Evaluator that turns one compiled query into a select. It registers itself in its session
     * under executorKey, so expressions reach it through getExecutor. The select is built once per
     * execution: prepare sets prepared and each execute clears it, so a getDependencies followed
     * by an execute reuses the same build.
     */
    static class SQLQueryExecutor implements QueryEvaluator, TokenConstants {

        /**
         * Computed once when the class loads, so every executor registers under this same key in
         * its own session.
         */
        static final Object executorKey = SQLSession.nextKey();

        SqlQuery query;

        SQLSession context;
        QueryImpl.CompiledQuery compiledQuery;
        Map parameters;
        Map variables;
        /**
         * Maps query nodes, and also variable names taken from node values, to built expressions.
         * collectLeafNodes fills it before the tree is built, so buildExpression finds the leaves
         * already made.
         */
        Map nodeCache;
        QueryOptionsImpl options;
        /**
         * Set by findCachedResults and left null when the cache cannot be used, which stops
         * createResultHandler from installing a handler.
         */
        CacheQueryKey cacheKey;
        /**
         * Scratch list reused by buildLeaf and cleared on each call, so it holds only the
         * post-order nodes of the latest leaf.
         */
        private List childNodes = new ArrayList(4);
        /**
         * Set when an extension node yields raw SQL and cleared by the next toBooleanExpression,
         * which then wraps a non-boolean operand instead of rejecting it.
         */
        boolean extensionPending;
        boolean prepared;
        boolean useParams;
        /**
         * Value from setRange; -1 disables result caching, and whether it equals 1 is passed to
         * the cache store.
         */
        int resultMode;

        SQLQueryExecutor() {
            nodeCache = new HashMap();
            resultMode = 0;
        }

        /**
         * Builds the select if needed and reports the fields it fetches; the build is kept for the
         * execute that follows.
         */
        public Set getDependencies(Map parameters) {
            prepare(parameters);
            return context.getFetchedFields();
        }

        public void setRange(int fetchCount) {
            this.resultMode = fetchCount;
        }

        /**
         * On a cache hit the select is never run, so prepared is reset here to force a new build
         * next time; on a miss, executeQuery resets it.
         */
        public Collection execute(Map parameters) {
            prepare(parameters);
            Collection rc = findCachedResults(parameters);
            if (rc == null) {
                rc = executeQuery();
            } else {
                prepared = false;
            }
            return rc;
        }

        /**
         * Takes the first non-null setting: the query options, then the configured performance
         * option, then the dictionary default. The dictionary answer is used as it is.
         */
        private void resolveUseParams() {
            Boolean v = null;
            if (options == null
                    || (v = options.getUseParams()) == null) {
                v = context.getConfiguration().getPerformanceOptions().getUseParamsInQueries();
                if (v == null) {
                    v = context.getDictionary().useParamsInQueries();
                }
            }
            useParams = v.booleanValue();
        }

        /**
         * Returns null to mean the query must run: the cache is unusable, the key is not
         * cacheable, or no entry exists. cacheKey stays set on a miss, so the result handler can
         * store fresh results under it. A hit is wrapped together with this session.
         */
        private List findCachedResults(Map parameters) {
            cacheKey = null;
            if (!canUseCache(query, options)) {
                return null;
            }
            cacheKey = buildCacheKey(query, parameters, this);
            if (!cacheKey.isCacheable()) {
                return null;
            }
            List rc = lookupCachedResult(query, cacheKey);
            if (rc == null) {
                if (getLogger().isLoggable(Level.FINE)) {
                    getLogger().fine("Query Cache miss for key " + cacheKey);
                }
            } else {
                if (getLogger().isLoggable(Level.FINE)) {
                    getLogger().fine(String.valueOf(new StringBuffer("Query Cache hit for key ")
                            .append(cacheKey)
                            .append(" result size: ").append(rc.size())));
                }
                rc = new CachedResultList(rc, context);
            }
            return rc;
        }

        /**
         * Does nothing until an execute resets prepared. nodeCache is cleared because its
         * expressions belong to the previous select. Parameters must be stored before configure,
         * since buildLeaf reads map parameters from them.
         */
        private void prepare(Map parameters) {
            if (prepared) {
                return;
            }
            nodeCache.clear();
            options = buildQueryOptions(query, parameters);
            this.parameters = parameters;
            configure();
            prepared = true;
        }

        /**
         * A handler is installed only when a cache key exists and resultMode is not -1. An
         * inactive handler registered no listener and is discarded.
         */
        private SQLSession.ResultSetHandler createResultHandler() {
            if (cacheKey != null && resultMode != -1) {
                QueryResultHandler rc = new QueryResultHandler();
                if (rc.active) {
                    return rc;
                }
            }
            return null;
        }

        /**
         * prepared is cleared first, so the next call rebuilds even if the select fails. The fetch
         * count falls back to the unset size when there are no options. If SQLExcp.regular returns
         * normally, null is returned.
         */
        private Collection executeQuery() {
            try {
                prepared = false;
                int fetchCount = ResultSetFactory.UNSET_FETCH_SIZE;
                if (options != null) {
                    fetchCount = options.getFetchCount();
                }
                context.setResultSetHandler(createResultHandler());
                context.setPrefetchCount(fetchCount);
                context.executeSelect();
                return context.createResultCollection();
            } catch (SQLException ex) {
                SQLExcp.regular(ex);
            }
            return null;
        }

        /**
         * Node codes 26 to 29 and 38 make a tree unfilterable; every other code is accepted.
         */
        private boolean isNodeCacheable(QueryNode node) {
            switch (node.getType()) {
                case 26:
                case 27:
                case 28:
                case 29:
                case 38:
                    return false;
                default:
            }
            return true;
        }

        /**
         * Walks the whole compiled tree in post order and returns false at the first node that
         * cannot be cached.
         */
        public boolean isFilterable() {
            for (Iterator i = compiledQuery.getTree().toPostOrderList(null).iterator(); i.hasNext();) {
                QueryNode n = (QueryNode) i.next();
                if (!isNodeCacheable(n)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Must run before the other methods: it takes the query's session, registers this executor
         * in it, and loads the compiled query and its variable map.
         */
        public void setQuery(QueryImpl query) {
            this.query = (SqlQuery) query;
            context = getContext(this.query);
            context.putUserValue(executorKey, this);
            this.compiledQuery = getCompiledQuery(this.query);
            variables = compiledQuery.getVariableMap();
        }

        /**
         * Order matters: useParams is resolved before any expression is built, and the filter and
         * ordering are both built between selectInstances and fetchEagerFields. restrict stays
         * null when there are no options.
         */
        private void configure() {
            Set restrict = null;
            if (options != null) {
                restrict = options.getRestrictTo();
            }
            resolveUseParams();
            // Selects the candidate instances, with subclasses when the query includes them,
            // limited to restrict when it is set.
            context.getClassMetaData().getMapper().selectInstances(context, isSubclassesIncluded(query), restrict);
            buildRootNode();
            applyOrdering();

            context.getClassMetaData().getMapper().fetchEagerFields(context);
        }

        /**
         * Leaves are built into nodeCache first, so the build from the root picks them up rather
         * than visiting them again.
         */
        private void buildRootNode() {
            QueryNode root;
            root = compiledQuery.getTree();
            collectLeafNodes(root);
            childNodes.clear();
            buildResultTree(root);
        }

        /**
         * A constant root other than false pushes no condition; joinIfNested runs in every case.
         */
        private void buildResultTree(QueryNode n) {
            Expression e = buildExpression(n);
            if (!e.isConstant() || Boolean.FALSE.equals(e.getValue())) {
                toBooleanExpression(e).ensureCondition();
            }
            context.getSelect().joinIfNested();
        }

        /**
         * Descends until buildLeaf accepts a node and visits nothing below it. A node that
         * buildLeaf declines, such as a filter on an unbound variable, is searched through its
         * children instead.
         */
        private void collectLeafNodes(QueryNode root) {
            if (root == null) {
                return;
            }
            CollectionOrMapExpression e;
            e = buildLeaf(root);
            if (e != null) {
                nodeCache.put(root, e);
            } else {
                collectLeafNodes(root.getLeft());
                collectLeafNodes(root.getRight());
            }
        }

        private Expression getOperand(QueryNode n, boolean left) {
            return buildExpression(left ? n.getLeft() : n.getRight());
        }

        /**
         * A constant left operand is bound before the right operand is built: an arithmetic right
         * operand binds its constants while it is built, and bound values must follow the order
         * of the text.
         */
        private Expression getLeftOperand(QueryNode n) {
            Expression e = getOperand(n, true);
            if (e instanceof ConstantExpression) {
                ((ConstantExpression) e).bindValue();
            } else if (e instanceof ParameterExpression) {
                ((ParameterExpression) e).bindValue();
            }
            return e;
        }

        /**
         * Cached leaves and variables are returned first, and the rest dispatches on the node
         * code. Comparisons push their condition as they are built and return a literal
         * BooleanExpression in its place. Arithmetic, constants, paths and functions return
         * expressions whose parts are not yet on the select.
         */
        private Expression buildExpression(QueryNode n) {
            Expression rc = (Expression) nodeCache.get(n);
            if (rc != null) {
                return rc;
            }
            JoinSqlBuilder select = context.getSelect();
            int nt = n.getType();
            // like pattern type handed to the dictionary; 0 selects the plain pattern
            int ltype = 0;
            switch (nt) {
                case 3:
                case 4: {
                    Expression left;
                    Expression right;
                    boolean eq = nt == 3;
                    left = getLeftOperand(n);
                    right = getOperand(n, false);
                    // Nulls are handled before compare. Two null operands give a constant true or
                    // false condition. One null operand becomes a null test on the other side, so
                    // x == null gives x IS NULL and x != null gives x IS NOT NULL.
                    if (isNullOperand(left) && isNullOperand(right)) {
                        select.pushBuffer(eq ? Expression.trueCondition()
                                : Expression.falseCondition());
                    } else if (!isNullOperand(left) && isNullOperand(right)) {
                        left.appendIsNull(eq);
                    } else if (isNullOperand(left) && !isNullOperand(right)) {
                        right.appendIsNull(eq);
                    } else {
                        left.compare(nt, right);
                    }
                    return new BooleanExpression(context);
                }
                case 5:
                case 6:
                case 7:
                case 8: {
                    // The left operand is built and bound before the right one, in the order of
                    // the text.
                    getLeftOperand(n).compare(nt, getOperand(n, false));
                    return new BooleanExpression(context);
                }
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    return getLeftOperand(n).applyArithmetic(nt, getOperand(n, false));

                case 15:
                case 17: {
                    // The left side is built and converted before the right side is built, so the
                    // left condition reaches the select first.
                    return toBooleanExpression(getOperand(n, true)).combineAnd(getOperand(n, false));
                }
                case 14:
                case 16: {
                    return toBooleanExpression(getOperand(n, true)).combineOr(getOperand(n, false));
                }

                case 21:
                    return buildLeaf(n);

                case 24:
                    return new MapperOrderByClause(context);

                case 1:
                case 2:
                case 22:
                case 25:
                    return new ConstantExpression(context, n);

                case 30:
                    return toBooleanExpression(getOperand(n, true)).not();

                case 32:
                case 35:
                case 36: {
                    return buildContains(getOperand(n, true), getOperand(n, false), 35 == nt);
                }
                // Codes 33, 34 and 45 fall through to 48, each setting a pattern type on the way.
                // The ltype == 0 guards keep the first value set, so 33 ends with 2 instead of
                // being overwritten by the later cases.
                case 33: {
                    if (ltype == 0) {
                        ltype = 2;
                    }
                }
                case 34: {
                    if (ltype == 0) {
                        ltype = 1;
                    }
                }
                case 45: {
                    if (ltype == 0) {
                        ltype = 3;
                    }
                }
                case 48: {
                    Expression left = getOperand(n, true);
                    Expression right = getOperand(n, false);
                    // Only a constant argument can be escaped into the LIKE text; a null constant
                    // becomes an IS NULL test on the left side instead.
                    if (right.isConstant()) {
                        boolean isNull = right.getValue() == null;
                        if (isNull) {
                            left.appendIsNull(true);
                        } else {
                            String value = String.valueOf(right.getValue());
                            DBDictionary dict = context.getDictionary();
                            Buf buf;
                            if (ltype != 0) {
                                buf = dict.getEscapedLikeString(value, ltype);
                            } else {
                                buf = dict.getEscapedLikePattern(value);
                            }
                            select.pushBuffer(new Buf(SqlOperator.LIKE).append(left.getFirstPart()).append(" ").append(buf));
                        }
                        return new BooleanExpression(context);
                    } else {
                        throw new JDOUserException("startsWith, endsWith, strContains and matches functions require a constant as parameter");
                    }
                    
                }
                case 37: {
                    Expression arg = getOperand(n, true);
                    return isEmptyExpression(arg);
                }

                case 39:
                    return getOrCreateParameter(n);
                

                case 41: {
                    Class type = (Class) n.getValue();
                    return getOperand(n, true).cast(type);
                }
                case 42:
                    return getOperand(n, true).unaryMinus();

                case 44: {
                    // Only a String literal child is accepted. Its text becomes raw SQL, and the
                    // flag lets the next boolean conversion accept it.
                    QueryNode nn = n.getLeft();
                    if (nn != null && nn.getType() == 1) {
                        extensionPending = true;
                        return new RawExpression(context, String.valueOf(nn.getValue()));
                    }
                    throw new JDOUserException("RESQ: extension requires String literal as parameter");
                }

                case 46:
                case 47: {
                    // Wraps the argument's SQL between UPPER( or LOWER( and a closing parenthesis.
                    String op = 46 == nt ? "UPPER(" : "LOWER(";
                    Expression arg = getOperand(n, true);
                    return new InfixExpression(context, op, ")", arg);
                }

                case 49: {
                    // A collection or map operand that stands alone as a condition is compared
                    // with TRUE; any other operand is returned unchanged.
                    Expression left = getOperand(n, true);
                    if (left instanceof CollectionOrMapExpression) {
                        left.compare(3, new ConstantExpression(context, Boolean.TRUE));
                        left = new BooleanExpression(context);
                    }
                    return left;
                }

                default:
                    throw new JDOFatalInternalException("Node avoided switch! Node:" + n);
            }
        }

        /**
         * A missing expression and a constant whose value is null both count as SQL NULL.
         */
        private boolean isNullOperand(Expression e) {
            return e == null || (e.isConstant() && e.getValue() == null);
        }

        /**
         * After an extension, a plain non-boolean expression is wrapped rather than rejected, and
         * the flag is cleared so this happens only once.
         */
        private BooleanExpression toBooleanExpression(Expression e) {
            if (!extensionPending) {
                return BooleanExpression.fromExpression(e);
            }
            extensionPending = false;
            if (e instanceof BooleanExpression || e instanceof RawExpression) {
                return BooleanExpression.fromExpression(e);
            } else {
                return new BooleanExpression(e);
            }
        }

        private Expression isEmptyExpression(Expression arg) {
            if (!(arg instanceof CollectionOrMapExpression)) {
                // throwIsEmptyError always throws, so the return after it is never reached.
                CollectionOrMapExpression.throwIsEmptyError();
                return null;
            }
            CollectionOrMapExpression e = (CollectionOrMapExpression) arg;
            return e.isEmptyCheck();
        }

        /**
         * An OrderByClause target is taken as a collection path and a ParameterExpression target
         * as a map parameter; the ordinal flag is true only for code 35.
         */
        private Expression buildContains(Expression target, Expression value, boolean ordinal) {
            if (target instanceof OrderByClause) {
                return buildCollectionContains((OrderByClause) target, value, ordinal);
            } else if (target instanceof ParameterExpression) {
                return buildMapContains((ParameterExpression) target, value, ordinal);
            } else {
                throw new JDOUserException("Contains must be applied on Collection or Map");
            }
        }

        /**
         * A non-variable element is compared with the path at once. A variable element is bound to
         * the path instead, and the result wraps the variable, which sets wrapsCompare for
         * combineAnd.
         */
        private Expression buildCollectionContains(OrderByClause orderBy, Expression e, boolean ordinal) {
            if (ordinal) {
                orderBy.markLastPair();
            }
            if (!(e instanceof VariableExpression)) {
                orderBy.compare(3, e);
                return new BooleanExpression(orderBy);
            }
            ((VariableExpression) e).bind(orderBy);
            return new BooleanExpression(e);
        }

        private Expression buildMapContains(ParameterExpression target, Expression value, boolean ordinal) {
            return target.contains2(value, ordinal);
        }

        private QueryImpl.Var getVariable(QueryNode n) {
            return (QueryImpl.Var) variables.get(n.getValue());
        }

        private void buildOperands(QueryNode n) {
            buildExpression(n.getLeft());
            buildExpression(n.getRight());
        }

        /**
         * Returns null for codes other than 20, 21 and 40, and for a filter on an unbound variable
         * whose binding state is not 1; callers then treat the node as an inner node. Code 40 is
         * always a map parameter, looked up in parameters by the root node's value.
         */
        private CollectionOrMapExpression buildLeaf(QueryNode n) {
            boolean isCollection = true;
            int nt = n.getType();
            childNodes.clear();
            switch (nt) {
                case 20: {
                    break;
                }
                case 21: {
                    n.toPostOrderList(childNodes);
                    isCollection = CollectionOrMapExpression.isCollectionFilter(childNodes);
                    break;
                }
                case 40: {
                    isCollection = false;
                    break;
                }
                default: {
                    return null;
                }
            }
            CollectionOrMapExpression rc;
            if (isCollection) {
                rc = new OrderByClause(context);
                // When the first node in post order is a variable, code 39, the leaf starts from
                // that variable: a bound variable gives its node, and an unbound one is resolved.
                if (!childNodes.isEmpty()) {
                    QueryNode firstChild = (QueryNode) childNodes.get(0);
                    if (firstChild.getType() == 39) {
                        VariableExpression pe = getOrCreateParameter(firstChild);
                        if (!pe.isBound()) {
                            QueryImpl.Var v = getVariable(firstChild);
                            if (v.getBindingState() != 1) {
                                return null;
                            }
                            rc = pe.resolve();
                        } else {
                            rc = pe.toNode();
                        }
                    }
                }
            } else {
                String variable = (String) n.getRoot().getValue();
                Object value = parameters.get(variable);
                rc = new ParameterExpression(context, value);
            }
            rc.setNode(n);
            return rc;
        }

        /**
         * Keyed by the node's value rather than the node, so every occurrence of one variable name
         * shares a single expression and binding.
         */
        private VariableExpression getOrCreateParameter(QueryNode n) {
            Object key = n.getValue();
            VariableExpression rc = (VariableExpression) nodeCache.get(key);
            if (rc == null) {
                rc = new VariableExpression(context, getVariable(n));
                nodeCache.put(key, rc);
            }
            return rc;
        }

        /**
         * The first path element names the variable that heads the path; par is null when no
         * expression was built for that name.
         */
        private OrderByClause buildPath(String[] path) {
            VariableExpression par = (VariableExpression) nodeCache.get(path[0]);
            return new OrderByClause(context, path, par);
        }

        /**
         * Each ordering pair holds a path array and a Boolean; TRUE is passed on as true, and any
         * other value as false.
         */
        private void applyOrdering() {
            Pair[] order = compiledQuery.getOrdering();
            if (order == null) {
                return;
            }
            for (int i = 0; i < order.length; i++) {
                OrderByClause clause = buildPath((String[]) order[i].first);
                clause.orderBy(Boolean.TRUE.equals(order[i].second));
            }
        }

        /**
         * Collects the object ids of rows while the result is read and stores them in the query
         * cache once every expected row has been seen. It listens for class changes while active.
         * Each way of ending goes through deactivate, which unregisters it and drops the collected
         * ids.
         */
        class QueryResultHandler implements SQLSession.ResultSetHandler, ClassModifyListener {

            /**
             * False once deactivated; the value callbacks check it first and return at once.
             */
            volatile boolean active;
            /**
             * EMPTY_MAP is a placeholder until onValue swaps in a TreeMap, which keeps ids in index
             * order.
             */
            Map results = Collections.EMPTY_MAP;
            /**
             * Stays -1 until onRead or a sized result supplies it.
             */
            int expectedSize = -1;

            /**
             * Registers for class-change notices only when the cache key is cacheable.
             */
            QueryResultHandler() {
                active = cacheKey.isCacheable();
                if (active) {
                    getPersistenceManager2(query).getClassModifyNotifier().registerModifyClassListener(this);
                }
            }

            private void deactivate() {
                active = false;
                getPersistenceManager2(query).getClassModifyNotifier().unregisterModifyClassListener(this);
                results = Collections.EMPTY_MAP;
            }

            /**
             * Ids reach the cache in index order, because the values of the TreeMap are sorted by
             * key.
             */
            private void storeResults() {
                getPersistenceManager2(query).storeCacheResult(cacheKey, new ArrayList(results.values()), resultMode == 1);
                deactivate();
            }

            private float getFetchThreshold() {
                return getConfiguration4(query).getPerformanceOptions().getCacheFetchThreshold();
            }

            /**
             * Compares the share of expected rows already seen with the configured threshold, for
             * example 30 of 40 gives 0.75.
             */
            private boolean isThresholdReached() {
                return ((float) results.size()) / expectedSize >= getFetchThreshold();
            }

            /**
             * When the share seen reaches the threshold and the result is a List, each index not
             * yet recorded is fetched. The handler is then deactivated in every case.
             */
            public void onQuery(SizedCloseableCollection resultset) {
                if (!active) {
                    return;
                }
                if (isThresholdReached()) {
                    if (resultset instanceof List) {
                        List list = (List) resultset;
                        for (int i = 0; i < expectedSize; i++) {
                            Integer index = IntegerProvider.get(i);
                            if (!results.containsKey(index)) {
                                // touch the rows that were not delivered yet
                                list.get(i);
                            }
                        }
                    }
                }
                deactivate();
            }

            /**
             * Keeps collecting when hasNoExcludedClass holds for the changed classes; otherwise
             * the partial result is dropped.
             */
            public void classesModified(JCredoPersistenceManager jdoPersistenceManager, Set classes) {
                if (!active) {
                    return;
                }
                if (cacheKey.hasNoExcludedClass(classes)) {
                    return;
                }
                deactivate();
            }

            public void onRead(SizedCloseableCollection resultset) {
                if (expectedSize < 0) {
                    expectedSize = resultset.size();
                }
            }

            /**
             * The first value replaces the shared empty map with a TreeMap, and a repeated index
             * is ignored. A row without an object id cannot be cached, so collecting stops. A
             * negative index is replaced by the number of ids stored so far, so the fourth such
             * row gets index 3. The ids are stored once their count equals expectedSize.
             */
            public void onValue(Integer index, Object row, SizedCloseableCollection resultset) {
                if (!active) {
                    return;
                }
                if (results.isEmpty()) {
                    results = new TreeMap();
                } else {
                    if (results.containsKey(index)) {
                        return;
                    }
                }
                Object pk = JDOHelper.getObjectId(row);
                if (pk == null) {
                    deactivate();
                    return;
                }
                if (index.intValue() < 0) {
                    index = IntegerProvider.get(results.size());
                }
                results.put(index, pk);
                if (expectedSize < 0 && resultset.isSizeKnown()) {
                    expectedSize = resultset.size();
                }
                if (expectedSize == results.size()) {
                    storeResults();
                }
            }

        }

    }

    /**
     * Template session set by the owner; executors take their session from acquireContext.
     */
    private transient SQLSession sqlContext;

    public SqlQuery(PersistenceManagerImpl pm) {
        this(pm, null);
    }

    public SqlQuery(PersistenceManagerImpl pm, Query from) {
        super(pm, from);
    }

    public final void setSqlContext(SQLSession context) {
        this.sqlContext = context;
    }

    protected final Object getDefaultValue() {
        return null;
    }

    /**
     * Returns a new executor with no query; setQuery attaches it to one.
     */
    protected final QueryEvaluator createCachedResultSource() {
        return new SQLQueryExecutor();
    }

    /**
     * Fills the template's class metadata from the candidate class on first use, then returns a
     * copy owned by this query.
     */
    private final SQLSession acquireContext() {
        if (sqlContext.getClassMetaData() == null) {
            sqlContext.setClassMetaData(persistenceManager.getMetaData(candidateClass));
        }
        SQLSession rc = sqlContext.copy();
        rc.setFetchManagerOwner(this);
        return rc;
    }

    /**
     * Static accessors that let the nested executor reach this query's inherited state.
     */
    static final PersistenceManagerImpl getPersistenceManager2(SqlQuery query) {
        return query.persistenceManager;
    }

    static final Configuration getConfiguration4(SqlQuery query) {
        return query.getConfiguration3();
    }

    static final boolean canUseCache(SqlQuery query, QueryOptionsImpl options) {
        return query.canUseQueryCache(options);
    }

    static final CacheQueryKey buildCacheKey(SqlQuery query, Map parameters, QueryEvaluator source) {
        return query.newCacheKey(parameters, source);
    }

    static final List lookupCachedResult(SqlQuery query, CacheQueryKey key) {
        return query.getCachedResult(key);
    }

    static final Logger getLogger() {
        return LOG;
    }

    static final QueryOptionsImpl buildQueryOptions(SqlQuery query, Map parameters) {
        return query.getQueryOptions(parameters);
    }

    static final SQLSession getContext(SqlQuery query) {
        return query.acquireContext();
    }

    static final QueryImpl.CompiledQuery getCompiledQuery(SqlQuery query) {
        return query.compiledQuery;
    }

    static final boolean isSubclassesIncluded(SqlQuery query) {
        return query.subclasses;
    }

}
