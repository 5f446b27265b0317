/*
 * Filters a query's candidates in memory by evaluating the compiled query tree once per candidate,
 * then sorting the matches by the compiled ordering. execute first copies the compiled query, the
 * parameter map and the variable map into fields. It then turns numeric parameters into
 * BigDecimal, runs collectCandidates and sortResults, and always ends with resetState. The fields
 * candidate, parameters, variables and patternCache are shared by every evaluation method for the
 * length of one execute call. Declared variables get values either from extent iteration or from
 * contains nodes that walk a container's elements. evaluateChild turns a NullPointerException or
 * ClassCastException from a subtree into a null operand, so a type mismatch usually makes an
 * expression not TRUE instead of failing the query.
 */
package com.pridevia.jcredo.query;

import com.pridevia.jcredo.core.StateManagerImpl;
import com.pridevia.jcredo.excp.InvalidPersistenceManagerException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.jdo.Extent;
import javax.jdo.JDOUserException;

/**
 * Evaluates a compiled query in memory against the candidates of a QueryImpl.
 */
public class MemoryQueryEvaluator implements QueryEvaluator {
    
    /** Thrown internally when an operand is not of the expected type. */
    private static final NullPointerException NULL_POINTER = new NullPointerException();

    /** The current query to be evaluated. */
    private QueryImpl query;
    
    /** The compiled representation of the query being processed. */
    private QueryImpl.CompiledQuery compiled;
    
    /** The parameter map. */
    private Map parameters;
    
    /** Map where user defined variables are stored. */
    private Map variables;
    
    /** Current candidate to be evaluated. */
    private Object candidate;

    /** Cache of compiled regular expressions. */
    private Map patternCache;

    
    /** Cached java.util.Collection class. */
    static Class collectionClass;

    /** Cached java.util.Map class. */
    static Class mapClass;
    
    // STATIC INTERNAL METHODS

    private static final boolean isSimpleValue(Object o) {
        // null counts as simple, so an ordering key whose value is missing can still be sorted.
        return (o == null) ||
               (o instanceof Number)  ||
               (o instanceof String)  ||
               (o instanceof Date)    ||
               (o instanceof Character);
    }
    
    /**
     * Nulls sort after every non-null value: compareValues(null, 5) returns 1 and compareValues(5,
     * null) returns -1.
     */
    private static final int compareValues(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return 0;
        }
        if (o1 == null) {
            return 1;
        }
        if (o2 == null) {
            return -1;
        }
        // When the first operand is a Number of a different class, the comparison goes through
        // BigDecimal, so Integer 2 against Double 2.0 gives 0 rather than a ClassCastException
        // from Integer.compareTo; any other mismatched pair falls through to compareTo.
        if (!o1.getClass().equals(o2.getClass())) {
            if (o1 instanceof Number) {
                return compareNumbers((Number) o1, (Number) o2);
            }
        }
        return ((Comparable) o1).compareTo(o2);
    }

    
    /**
     * When either operand is BigDecimal or BigInteger, the arithmetic helpers compute exactly in
     * BigDecimal. Numeric parameters are already BigDecimal after normalizeParameters, so any
     * expression that uses a parameter takes this path.
     */
    private static final boolean isBigNumeric(Object a, Object b) {
        return ((a instanceof BigDecimal) || (b instanceof BigDecimal) ||
                (a instanceof BigInteger) || (b instanceof BigInteger));
    }
    
    private static final Number multiplyValues(Object a, Object b) {
        if (isBigNumeric(a, b)) {
            return toBigDecimal(a).multiply(toBigDecimal(b));
        }
        // Otherwise both operands are widened to double, so Integer 3 times Integer 4 yields
        // Double 12.0, not an Integer.
        return new Double(((Number) a).doubleValue() *
                          ((Number) b).doubleValue());
    }
    
    
    private static final Number divideValues(Object a, Object b) {
        if (isBigNumeric(a, b)) {
            BigDecimal newA = toBigDecimal(a);
            BigDecimal newB = toBigDecimal(b);
            // The quotient keeps at least 16 decimal places, or the larger operand scale if that
            // is bigger, and ROUND_UP rounds away from zero: 1 divided by 3 gives
            // 0.3333333333333334. A zero BigDecimal divisor throws ArithmeticException, which
            // evaluateChild does not catch; the double path gives Infinity or NaN instead.
            int maxscale    = Math.max(16, Math.max(newA.scale(), newB.scale()) );
            return newA.divide( newB, maxscale, BigDecimal.ROUND_UP );
        }
        return new Double(((Number) a).doubleValue() /
                          ((Number) b).doubleValue());
    }
    
    private static final Number addValues(Object a, Object b) {
        if (isBigNumeric(a, b)) {
            return toBigDecimal(a).add(toBigDecimal(b));
        }
        return new Double(((Number) a).doubleValue() +
                          ((Number) b).doubleValue());
    }
    
    private static final Number subtractValues(Object a, Object b) {
        if (isBigNumeric(a, b)) {
            return toBigDecimal(a).subtract(toBigDecimal(b));
        }
        return new Double(((Number) a).doubleValue() -
                          ((Number) b).doubleValue());
    }

    private static final BigDecimal toBigDecimal(Object a) {
        if (a instanceof BigDecimal)     return (BigDecimal) a;
        if (a instanceof BigInteger)      return new BigDecimal((BigInteger) a);
        // Double and Float go through new BigDecimal(double), which keeps the exact binary value
        // rather than the shortest decimal. Any other Number is cut to its long value, and a
        // non-Number throws ClassCastException.
        if (a instanceof Double || a instanceof Float)
            return new BigDecimal(((Number) a).doubleValue());
        return BigDecimal.valueOf(((Number) a).longValue());
    }
    
    /**
     * A BigDecimal is truncated toward zero, so 7.9 becomes 7. Other Numbers go through longValue,
     * so Double 2.5 becomes 2.
     */
    private static final BigInteger toBigInteger2(Object a) {
        if (a instanceof BigDecimal)  return ((BigDecimal) a).toBigInteger();
        if (a instanceof BigInteger)  return (BigInteger) a;           
        return BigInteger.valueOf(((Number) a).longValue());
    }

    /**
     * BigDecimal.compareTo ignores scale, so 2 and 2.00 compare as equal.
     */
    private static final int compareNumbers(Number a, Number b) {
        return toBigDecimal(a).compareTo(toBigDecimal(b));
    }

    // IMPLEMENTATION OF THE QUERYEVALUATOR INTERFACE
    
    /** Sets the query to be evaluated. */
    public final void setQuery(QueryImpl querie) {
        // Must be called before execute, which reads query.compiledQuery.
        this.query = querie;
    }
    
    /** Return true if the query is to be filtered in-memory. */
    public final boolean isFilterable() {
        return true;
    }
    
    /**
     * Collects the extents of the declared variables that are bound to an extent.
     * Returns null if there are no declared variables.
     */
    private final Extent[] getExtents() {
        // The returned array is indexed like compiled.variables and holds null for each variable
        // whose bindingState is not 1. It stays null when no variable has bindingState 1, and
        // collectCandidates then evaluates the tree directly.
        final QueryImpl.Var[] vars = this.compiled.variables;
        if (vars == null) {
            return null;
        }
        
        Extent[] extents = null;
        for (int i = 0; i < vars.length; i++) {
            if (vars[i].bindingState == 1) {
                if (extents == null) {
                    extents = new Extent[vars.length];
                }
                extents[i] = query.persistenceManager.getExtent(vars[i].getType(), true);
                extents[i].iterator();
            }
        }
        
        return extents;
    }

    /**
     * Binds the variables from depth onwards to each object of their extents and
     * evaluates the filter, stopping on the first TRUE result.
     */
    private final Object iterateExtents(final Extent[] extents, int depth) {
        // Skip levels without an extent
        while (depth < extents.length && extents[depth] == null) {
            // Slots without an extent are skipped. With extents [A, null, B], the recursion binds
            // A at depth 0 and then B at depth 2.
            depth++;
        }
            
        // Stop at leaf... execute evaluator compiled logic over the 
        //   current contextual declared variables
        if (depth == extents.length) {
            // Each extent-bound variable now has a value, so the whole filter is evaluated once
            // for this combination.
            return evaluateNode(this.compiled.tree);
        }
            
        final Extent extent = extents[depth];
        final QueryImpl.Var var = this.compiled.variables[depth];
        final Iterator iter = extent.iterator();
        try {
            // Walks the cross product depth-first. For two extents of sizes 3 and 4, up to 12
            // combinations are tried for one candidate, stopping at the first TRUE.
            while (iter.hasNext()) {
                // Object value is bound to a declared variable object
                var.cachedObject = iter.next();

                // Invoke iteration until TRUE or finished
                final Object evaluation = iterateExtents(extents, depth + 1);
                // An early return leaves var.cachedObject bound to the matching object for the
                // rest of this candidate's evaluation.
                if (Boolean.TRUE.equals( evaluation )) {
                    return evaluation;
                }
            }
        } finally {
            // The iterator is closed even when the loop returns early or the filter throws.
            extent.close(iter);
        }
        // null means no combination satisfied the filter, and collectCandidates treats it as no
        // match.
        return null;
    }
    
    /**
     * Returns the candidates of the query that satisfy the filter.
     */
    private final List collectCandidates() {
        ArrayList candidates = new ArrayList(256);
        final QueryImpl.Var[] vars = this.compiled.variables;
        // Extents are fetched once per execute and reused for every candidate; each recursion
        // opens a fresh iterator on them.
        Extent[] extents     = this.getExtents();
        try {
            final Iterator iter  = query.openIterator();
            try {
                while (iter.hasNext()) {
                    // evaluateNode reads this field for candidate field access and for the
                    // candidate node, so it must be set before evaluation.
                    this.candidate = iter.next();
                    Object result = null;
                    
                    if (extents != null) {
                        result = iterateExtents(extents, 0);
                    }
                    else {
                        result = evaluateNode(this.compiled.tree);
                    }
                    // Only an exact Boolean.TRUE keeps the candidate. null from a failed
                    // subexpression, or any non-Boolean result, drops it.
                    if (Boolean.TRUE.equals( result )) {
                        candidates.add(this.candidate);
                    }
                    
                    // Clear the variable bindings before the next candidate
                    if (vars != null) {
                        for (int i = 0; i < vars.length; i++) {
                            // cachedObject and cachedValues otherwise keep whatever the last
                            // evaluation set, so clearCache runs on each variable between
                            // candidates.
                            vars[i].clearCache();
                        }
                    }
                }
            } finally {
                // The candidate iterator is handed back to the query even if evaluation throws.
                query.closeIterator(iter);
            }
        } finally {
            if (extents != null) {
                for (int i = 0; i < extents.length; i++) {
                    if (extents[i] != null) {
                        // closeAll runs only after the candidate loop and releases the iterators
                        // each extent handed out.
                        extents[i].closeAll();
                    }
                }
            }
        }
        return candidates;
    }

    /**
     * Evaluate a parse tree in memory.
     * 
     * @param node a node of the compiled query tree.
     */
    private final Object evaluateNode(QueryNode node) {
        
        // The left child is always evaluated first, before dispatching on the type. A child that
        // throws NullPointerException or ClassCastException arrives here as null.
        final int nodeType = node.type;
        // short circuit evaluation
        final Object left = evaluateChild(node, true);
        // Types 16 and 17 short-circuit. For 16, a TRUE left returns true without evaluating the
        // right subtree; for 17, a left that is not TRUE returns false the same way.
        if (nodeType == 16) {
            return (Boolean.TRUE.equals(left)) ||
                 (Boolean.TRUE.equals( evaluateChild(node, false) ));
        }
        else if (nodeType == 17) {
            return (Boolean.TRUE.equals(left)) &&
                (Boolean.TRUE.equals( evaluateChild(node, false) ));
        }
        
        // For type 21, the right child's value is used as a field name rather than evaluated, so
        // the right subtree is skipped.
        final Object right = (nodeType != 21) ? 
                                  evaluateChild(node, false) : null;
        switch (nodeType) {
        // 1: literals
        case 1:
        case 2:
        case 22:
            return node.value;
        
        // 2: identifiers
        case 20:
            // A null candidate makes getStateField throw NULL_POINTER, which the parent's
            // evaluateChild turns into null.
            return getCandidateField((String) node.value);
        case 24:
            return candidate;
        case 40:
            // Reads the normalized map, so numeric parameters are already BigDecimal. An absent
            // name yields null.
            return parameters.get(node.value);
        case 39:
            return getVariableValue(node);
        case 25:
            return null;
        case 41:
            // null passes through, and a value assignable to the node's Class is returned
            // unchanged. Any other value throws ClassCastException, which becomes null in the
            // parent.
            final Class clazz = (Class) node.value;
            if (left != null && !clazz.isAssignableFrom(left.getClass())) {
                throw new ClassCastException("cannot cast: " + left.getClass() + " to " + clazz);
            }
            return left;

        case 21:
            // Navigates one step: the field named by the right child is read from the left object.
            // A null left throws NULL_POINTER.
            return getStateField(left, (String) node.right.value);
            
        // 3: comparison operations
        case 3:
        // Two Comparables compare by value, so Integer 2 equals BigDecimal 2.00; unrelated
        // Comparable types throw ClassCastException, which becomes null in the parent. Two nulls
        // are equal, a null left is unequal, and other values use equals.
        case 4: {
            boolean result = true;
            if (left instanceof Comparable && right instanceof Comparable) {
                result = (compareValues(left,right) == 0);
            }
            else if (left == null && right == null) {
                result = true;
            }
            else if (left == null) {
                result = false;
            }
            else {
                result = left.equals(right);
            }
            // Type 4 inverts the result through XOR: a true equality gives true ^ true, which is
            // false.
            return result ^ (nodeType == 4);
        }
            
        case 5:
            // These comparisons are false whenever either side is null, unlike compareValues,
            // which sorts null last.
            return left != null && right != null && (compareValues(left, right) >  0);
        case 6:
            return left != null && right != null && (compareValues(left, right) >= 0);
        case 7:
            return left != null && right != null && (compareValues(left, right) <  0);
        case 8:
            return left != null && right != null && (compareValues(left, right) <= 0);
            
        // 4: arithmetic operations
        case 9:
            // Arithmetic needs two Numbers. Otherwise the shared NULL_POINTER is thrown, and the
            // parent's evaluateChild maps the expression to null.
            if (bothNumbers(left, right)) {
                return multiplyValues(left, right);
            }
            throw NULL_POINTER;
        case 10:
            if (bothNumbers(left, right)) {
                return divideValues(left, right);
            }
            throw NULL_POINTER;
        case 11:
            if (bothNumbers(left, right)) {
                // Both operands are truncated to long, so 7.9 % 2 gives Long 1. A zero right
                // operand throws ArithmeticException.
                return new Long(((Number) left).longValue() %
                    ((Number) right).longValue());
            }
            throw NULL_POINTER;
        case 12:
            if (bothNumbers(left, right)) {
                return subtractValues(left, right);
            }
            throw NULL_POINTER;
        case 13:
            // '+' adds numbers or concatenates strings
            if (bothNumbers(left, right)) {
                return addValues(left, right);
            }
            else if (bothStrings(left, right)) {
                return left.toString() + right;  
            }
            // Mixed operands, such as a String and a Number, are not concatenated and end here.
            throw NULL_POINTER;
            
        // 5: logical operations
        case 14:
            // Types 14 and 15 evaluate both children without short-circuiting, and treat anything
            // but Boolean.TRUE, including null, as false.
            return (Boolean.TRUE.equals(left) | Boolean.TRUE.equals(right));
        case 15:
            return (Boolean.TRUE.equals(left) & Boolean.TRUE.equals(right));

        // 6: unary operations
        case 43:
            return (Number) left;
        case 42:
            // Subtracting from BigInteger.ZERO makes isBigNumeric true, so negating Integer 5
            // gives BigDecimal -5.
            return subtractValues(BigInteger.ZERO, (Number) left);
        case 30:
            // Only an exact Boolean.FALSE negates to true. A null from a failed subexpression
            // negates to false.
            return Boolean.FALSE.equals(left);
        
        // 7: bitwise operations
        case 26:
            // Bitwise results are always BigInteger, with operands first truncated by
            // toBigInteger2.
            return toBigInteger2(left).not();
        case 27:
            // The shift count is the right operand's intValue, so 1 shifted left by 3 gives 8.
            return toBigInteger2(left).shiftLeft(((Number) right).intValue());
        case 28:
            return toBigInteger2(left).shiftRight(((Number) right).intValue());
        case 29:
            // Boolean or integral operands
            if (left instanceof Boolean) {
                // A Boolean left needs a Boolean right; otherwise the cast or unboxing fails and
                // the parent sees null. Integral operands use BigInteger xor, so 6 xor 3 gives 5.
                return (Boolean) left ^ (Boolean) right;
            }
            return toBigInteger2(left).xor(toBigInteger2(right));

        // 8: string operations
        case 45:
            if (bothStrings(left, right)) {
                // Substring test; non-String operands give false rather than null.
                return left.toString().indexOf(right.toString()) >= 0;
            }
            return false;
        case 34:
             if (bothStrings(left, right)) {
                return left.toString().endsWith(right.toString());
             }
             return false;
        case 33:
            if (bothStrings(left, right)) {
                return left.toString().startsWith(right.toString());
            }
            return false;
            
        case 46:
            // Case conversion uses the default locale and maps null to null. A non-String left
            // throws ClassCastException, which the parent sees as null.
            return (left == null) ? null : ((String) left).toUpperCase();
        case 47:
            return (left == null) ? null : ((String) left).toLowerCase();
        case 48:
            if (bothStrings(left, right)) {
                // matches() needs the whole left string to match, so "abc" against "b" is false.
                // An invalid pattern throws PatternSyntaxException, which is not caught here.
                return getCachedPattern(right.toString()).matcher(left.toString()).matches();
            }
            return false;
                
            
        // 9: collection contains
        case 32:
        case 35:
        case 36: {
            boolean result = false;
            
            // Special handling when the right operand is a variable
            if (node.right.type == 39) {
                final QueryImpl.Var var = this.getVariable(node.right);
                if (left != null) {
                    // A non-null cachedValues means the nested evaluateNode call below has reached
                    // this node again. That call reports true, and the rest of the filter judges
                    // the bound element.
                    if (var.cachedValues == null) {
                        Object evaluation = Boolean.FALSE;
                        var.cachedValues = getCollectionOperand(left, node);
                        
                        for (Iterator iter = var.cachedValues.iterator(); iter.hasNext();) {
                            var.cachedObject = iter.next();
                            
                            // Only elements matching the variable type are evaluated
                            if (var.matchesType(var.cachedObject)) {
                                evaluation = evaluateNode(this.compiled.tree);
                            }
                            
                            // Stop-on-first-occurrence semantics
                            if (Boolean.TRUE.equals(evaluation)) {
                                break;
                            }
                        }
                        
                        // Resetting cachedValues lets the next evaluation of this node start a
                        // fresh walk. On success, cachedObject keeps the matching element for the
                        // rest of the outer evaluation.
                        var.cachedValues = null;
                        result = Boolean.TRUE.equals( evaluation );
                        if (!result) {
                            var.cachedObject = null;
                        }
                    }
                    else {
                        result = true;
                    }
                }
                else if (query.isStrictJdoql()) {
                    // Strict mode still checks the type of the contains() target
                    checkContainsTarget(node);
                }
            }
            else if (left != null) {
                // A plain membership test on the collection, key set or value set. It follows the
                // collection's equals-based contains, not the value comparison used by equality
                // nodes. A null container gives false.
                result = getCollectionOperand(left, node)
                            .contains(right);
            }
            return result;
        }
        
        // 10: collection isEmpty
        case 37:
            // A null container counts as empty. A value that is neither a Collection nor a Map
            // counts as not empty.
            if (left == null) {
                return Boolean.TRUE;
            }
            if (left instanceof Collection) {
                return ((Collection) left).isEmpty();
            }
            if (left instanceof Map) {
                return ((Map) left).isEmpty();
            }
            return false;

        case 44:
            // Type 44 always fails in memory, and a JDOUserException is not caught by
            // evaluateChild.
            throw new JDOUserException("RESQ: extension cannot be applied to in-memory queries");

        case 49:
            return left;
            
        default:
            // Unknown node types yield null, which never counts as TRUE.
            return null;

        }
    }
    
    /**
     * null is never an instance, so a null operand makes these checks false.
     */
    private static final boolean bothStrings(Object a, Object b) {
        return ((a instanceof String) &&
                (b instanceof String));
    }

    private static final boolean bothNumbers(Object a, Object b) {
        return ((a instanceof Number) &&
                (b instanceof Number));
    }
    
    /**
     * Return the Collection operand of a contains(), containsKey() or containsValue() node.
     * 
     * @param container The collection or map operand.
     * @param node The contains node.
     */
    private final Collection getCollectionOperand(Object container, QueryNode node) {
        try {
            switch (node.type) {
            case 32:
                return (Collection) container;
            case 35:
                return ((Map) container).keySet();
            case 36:
                return ((Map) container).values();
            default:
                
            }
        }
        catch (java.lang.ClassCastException ccastExc) {
            // In strict mode the declared type is checked first, so a declaration that is not a
            // Collection or Map raises JDOUserException. Otherwise the ClassCastException is
            // rethrown and becomes null in the parent.
            if (query.isStrictJdoql()) {
                checkContainsTarget(node);
            }
            throw ccastExc;
        }
        // Reached only for node types other than 32, 35 and 36.
        return null;
    }
    
    /** Checks that the declared type of a contains() target is a Collection or Map. */
    private final void checkContainsTarget(QueryNode node) {
        final QueryNode left  = node.left;
        Class targetType = null;
        boolean isCompatible = true;
            
        // Only variable and parameter targets have a declared type. Any other left child leaves
        // targetType null and passes.
        switch (left.type) {
        case 39:
            targetType = this.getVariable(left).type;
            break;
        case 40:
            targetType =
                ((QueryImpl.Param) this.compiled.getParameterMap()
                    .get(node.value)).type;
            break;
        default:
        }
        if (targetType != null) {
            switch (node.type) {
            case 32:
                // collectionClass and mapClass are loaded on first use and then cached in static
                // fields.
                isCompatible = ( collectionClass != null ? 
                                 collectionClass : (collectionClass = classForName("java.util.Collection")) 
                            ).isAssignableFrom(targetType);
                break;
            case 35:
            case 36:
                isCompatible = ( mapClass != null ? 
                                mapClass : (mapClass = classForName("java.util.Map")) 
                            ).isAssignableFrom(targetType);
                break;
            default:
            }

            // A declared type passes when it is assignable to Collection or Map, so a variable
            // declared as java.util.List passes for type 32.
            if (!isCompatible) {
                throw new JDOUserException("Attemp to execute contains() on var/param" , left.value);
            }
        }
    }
    
    // CODE METHODS
    
    private final QueryImpl.Var getVariable(QueryNode node) {
        // Looked up by the node's value in the map taken from compiled.getVariableMap(); that map
        // is null outside execute.
        return (QueryImpl.Var) this.variables.get(node.value);
    }
    
    /** Return a variable value, bound to a candidate object. */
    private final Object getVariableValue(QueryNode node) {
        final QueryImpl.Var var = getVariable(node);
        // An unknown variable reads as null. A known one yields the cachedObject last bound by the
        // extent loop or a contains node.
        return (var == null) ? null : var.cachedObject;
    }
    
    /**
     * Returns the value of the given field of the current candidate.
     */
    private final Object getCandidateField(String field) {
        return getStateField(this.candidate, field);
    }
    
    /** Returns a field value read through the state manager of the given object. */
    private final Object getStateField(final Object test, final String field) {
        // A null object throws the shared NULL_POINTER, so the parent's evaluateChild maps the
        // expression to null.
        if (test == null) {
            throw NULL_POINTER;
        }
        final StateManagerImpl stateMan =
                query.persistenceManager.getStateMan(test);
        // An object without a state manager from the query's persistence manager raises
        // InvalidPersistenceManagerException.
        if (stateMan == null) {
            throw new InvalidPersistenceManagerException(test);
        }
        return stateMan.getField(field);
    }

    private final Pattern getCachedPattern(final String patternExp) {
        // The cache is created on first use and dropped by resetState, so compiled patterns are
        // reused across candidates within one execute only.
        if (patternCache == null) {
            patternCache = new HashMap(4);
        }
        Pattern pattern = (Pattern) patternCache.get(patternExp);
        if (pattern == null) {
            pattern = Pattern.compile(patternExp);
            patternCache.put(patternExp, pattern);
        }
        return pattern;
    }
    
    /**
     * Evaluates the left or right child of a node. Returns null if the child is
     * missing or if its evaluation throws a NullPointerException or a
     * ClassCastException.
     */
    private final Object evaluateChild(QueryNode node, boolean leftChild) {
        // Catching only these two exceptions lets null navigation and type mismatches anywhere in
        // a subtree become a null operand. Other exceptions, such as ArithmeticException,
        // propagate.
        try {
            final QueryNode child =
                (leftChild) ? node.left : node.right;
                                    
            return (child != null) ? evaluateNode(child) : null;
        }
        catch (NullPointerException nullExc) {
        }
        catch (ClassCastException ccastExc) {
        }
        return null;
    }
    
    /** Sorts the results by the compiled ordering, if there is one. */
    private final void sortResults(final List results) {
        // Without an ordering the candidates stay in iterator order.
        if (this.compiled.ordering != null) {
            Collections.sort(results, new OrderComparator());
        }
    }
    
    /**
     * Compares candidates key by key and moves to the next ordering key only on a tie.
     */
    class OrderComparator implements Comparator {

        /**
         * The field chains of the ordering elements, taken from the compiled ordering.
         */
        final String[][] orders;
        
        final boolean[] ascending;
        
        OrderComparator() {
            // Built inside execute, while compiled is set, from the compiled ordering pairs.
            int count = getCompiledQuery(MemoryQueryEvaluator.this).ordering.length;
            
            ascending = new boolean[count];
            orders    = new String[count][];
            for (int i = 0; i < count; i++) {
                orders[i]    = 
                    (String[]) getCompiledQuery(MemoryQueryEvaluator.this).ordering[i].first;
                // Anything other than Boolean.TRUE in the second element sorts descending.
                ascending[i] = 
                    Boolean.TRUE.equals(getCompiledQuery(MemoryQueryEvaluator.this).ordering[i].second);
            }
        }
        
        /**
         * Compares two candidates by the field chain at the given position. A leading
         * "this" or "super" element is set to null and skipped. If the resolved values
         * are not simple values, an exception is thrown.
         */
        private final int compareByKey(Object o1, Object o2, int pos) {
            final String[]  fieldChain = this.orders[pos];
            final boolean asc          = this.ascending[pos];
            
            for (int i = 0; i < fieldChain.length; i++) {
                String field = fieldChain[i];
                if (field != null) {
                    if (i == 0 && ("this".equals(field) || "super".equals(field))) {
                        // orders[pos] is the same array held by the compiled ordering. Writing
                        // null there makes later comparisons skip the element through the null
                        // check.
                        field = fieldChain[i] = null;
                    }
                    else {
                        // Each remaining element reads one field deeper through the state manager.
                        // A chain {this, address, city} reads address and then city from each
                        // object, and a null along the way throws NULL_POINTER out of the sort.
                        o1 = getFieldOf(MemoryQueryEvaluator.this, o1, field);
                        o2 = getFieldOf(MemoryQueryEvaluator.this, o2, field);
                    }
                }
            }
            
              // Nulls are simple and sort after any non-null value.
              if (isSimpleOperand(o1) && isSimpleOperand(o2)) {
                 // Descending order negates the result, which also moves nulls to the front.
                 int cmp = compareForOrder(o1, o2);
                 return (!asc) ? -cmp : cmp;
            }
            throw new JDOUserException("Invalid order type " + o1 + " and/or " + o2);
        }

        public final int compare(Object o1, Object o2) {
            int result = 0;
            // Stops at the first key that tells the objects apart. A tie on all keys returns 0,
            // and the stable Collections.sort keeps their input order.
            for (int i = 0, max = orders.length; i < max && result == 0; i++) {
                result = compareByKey(o1, o2, i);
            }
            return result;
        }
    }

    /**
     * Evaluates the query with the given parameters.
     * 
     * @return A read-only list of result objects.
     * 
     * @exception JDOUserException Non-comparable ordering objects.
     */
    public final Collection execute(final Map parameters) {
        // Every later step reads this.compiled, so it is set first.
        this.compiled = this.query.compiledQuery;
        this.parameters = parameters;
        List result;
        try {
            this.variables = compiled.getVariableMap();
            // Must run after parameters is set and before evaluation, because parameter nodes read
            // the normalized map.
            this.normalizeParameters();
            List candidates = this.collectCandidates();
            this.sortResults(candidates);
            // The list is wrapped read-only; resetState does not touch it.
            result = Collections.unmodifiableList(candidates);
        }
        finally {
            // Runs even when evaluation throws, so no candidate, parameter map or pattern cache
            // outlives the call.
            this.resetState();
        }
        return result;
    }
    
    /**
     * In-memory evaluation has no dependencies.
     */
    public final Set getDependencies(Map parameters) {
        // Returns the shared immutable empty set whatever the parameters are.
        return Collections.EMPTY_SET;
    }
    
    public final void setRange(int range) {
        // Ranges are not applied in memory
    }

    /**
     * Converts numeric parameter values to BigDecimal.
     */
    private final void normalizeParameters() {
        // A null map stays null. Parameter nodes then throw NullPointerException on lookup, which
        // evaluateChild turns into null.
        if (parameters == null) {
            return;
        }
        
        // Values go into a new map, so the caller's map is not modified.
        final Map newQueryParameters = new HashMap(this.parameters.size());
        for (Iterator iter = parameters.entrySet().iterator(); iter.hasNext();) {
            final Map.Entry entry = (Map.Entry) iter.next();
            Object value = entry.getValue();
            // Same conversion as toBigDecimal: Integer 5 becomes BigDecimal 5, Double 0.5 becomes
            // exactly 0.5, and BigDecimal and non-numeric values pass unchanged.
            if (value instanceof Number &&
                !(value instanceof BigDecimal)) {
               
                if (value instanceof BigInteger)
                {
                    value = new BigDecimal( (BigInteger) value);
                }
                else if (value instanceof Double || value instanceof Float)
                {
                    value = new BigDecimal(((Number) value).doubleValue());
                }
                else {
                    value = BigDecimal.valueOf(((Number) value).longValue());
                }
            }

            newQueryParameters.put(entry.getKey(), value);
        }
        
        this.parameters = newQueryParameters;
    }
    
    private final void resetState() {
        this.candidate = null;
        parameters = null;
        variables  = null;
        patternCache    = null;
        
        // Wrapped in a catch of Exception so that a failure here cannot replace the exception that
        // triggered the finally block in execute.
        try {
            final QueryImpl.Var[] vars = this.compiled.variables;
            if (vars != null) {
                for (int i = 0; i < vars.length; i++) {
                    vars[i].clearCache();
                }
            }
        }
        catch (Exception e) {
            // Ignored: cleanup must not fail
        }
    }

    // STATIC HELPER METHODS
    
    /** Helper method that avoids declaring exceptions unnecessarily. */
    static final Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfExc) {
            // The error keeps the message of the ClassNotFoundException.
            throw new java.lang.NoClassDefFoundError(cnfExc.getMessage());
        }
    }

    /** Accessor for the compiled query of an evaluator. */
    static final QueryImpl.CompiledQuery getCompiledQuery(MemoryQueryEvaluator query) {
        // These static accessors give the inner OrderComparator the evaluator's compiled query,
        // field reading and comparison helpers.
        return query.compiled;
    }

    /** Accessor for reading a field of an object through an evaluator. */
    static final Object getFieldOf(MemoryQueryEvaluator query, Object candidate, String field) {
        return query.getStateField(candidate, field);
    }    

    
    /** Accessor for isSimpleValue. */
    static final boolean isSimpleOperand(Object value) {
        return MemoryQueryEvaluator.isSimpleValue(value);
    }
    
    /** Accessor for compareValues. */
    static final int compareForOrder(Object c1, Object c2) {
        return MemoryQueryEvaluator.compareValues(c1, c2);
    }

}
