/*
 * Builds SELECT statements over object paths, turning each navigated relationship into column
 * joins. Joins gathered for a condition are kept on joinStack, one set per pushed condition,
 * merged by joinAnd and joinOr; buildWhereClause ANDs whatever is left into the WHERE clause.
 * Joins the dictionary cannot write in WHERE (supportsOuterJoin() of 0) go into fromJoins, are
 * written as LEFT OUTER JOIN ... ON by appendLockingClause, and tableIterator leaves their right
 * tables out of the plain table list. A dotted alias path in aliasBuffer maps each table to a
 * self-join copy, so one table can appear once per path.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.orm.ClassMapper;
import com.pridevia.jcredo.util.ObjectCopy;
import com.pridevia.util.ForwardCondIterator;
import com.pridevia.util.Pair;
import com.pridevia.util.Stack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A joining SQL statement builder. Supports both explicit and Oracle-style joins.
 * The builder re-orders tables and inserts joins into the proper places of the
 * resulting statement.
 */
public class JoinSqlBuilder extends QueryRequest
{
    /**
     * A pair of left and right columns; equality is the Pair's, so the same two columns make one
     * entry in the join sets.
     */
    private static class Join extends Pair
    {
        
        public final Column getLeft()
        {
            return (Column)first;
        }

        public final Column getRight()
        {
            return (Column)second;
        }

        Join(Column left, Column right)
        {
            super(left, right);
        }

        /**
         * WHERE-clause text of the join; moveOuterJoins sets it to null when the join becomes a
         * FROM join.
         */
        Buf sql;
        /**
         * -1 for an inner join, otherwise the dictionary's supportsOuterJoin() value; 0 marks a
         * join written in the FROM clause.
         */
        int outerType;

        public final String toString()
        {
            return sql.toString();
        }

        public final boolean matchesJoin(Object obj)
        {
            if(!(obj instanceof Join))
                return false;
            else
                return super.equals(obj);
        }

    }

    /**
     * Yields only those joins from the collection whose left column belongs to the given table.
     */
    private static class TablewiseIterator extends ForwardCondIterator
    {

        protected final boolean accept()
        {
            Join join = (Join)lookedForward;
            return table.equals(join.getLeft().getOwner());
        }

        /**
         * Adds to the caller's collection, so results for several tables can be gathered into one
         * set.
         */
        final void collectJoins(Collection coll)
        {
            while(hasNext()) 
                coll.add(next());
        }

        final Table table;

        TablewiseIterator(Collection collection, Table table1)
        {
            super(collection.iterator());
            table = table1;
        }
    }


    public JoinSqlBuilder(DBDictionary dict)
    {
        super(dict);
        // Holds the current dotted alias path; empty means tables are used without aliases.
        aliasBuffer = new Buf(10, -1);
        tableAliases = new LinkedHashMap();
        joinStack = new Stack(8);
    }

    public final JoinSqlBuilder copyBuilder()
    {
        JoinSqlBuilder theCopy = new JoinSqlBuilder(super.dictionary);
        theCopy.setStateManager(getStateManager());
        // The copy keeps its shared empty set unless there is something to add, since that set
        // cannot take additions.
        if(!whereJoins.isEmpty()) {
            theCopy.initWhereJoins();
            theCopy.whereJoins.addAll(whereJoins);
        }
        theCopy.tableAliases.putAll(tableAliases);
        theCopy.joinStack.pushAll(joinStack);
        theCopy.attributes.putAll(attributes);

        if(fromJoins != null) {
            // Join objects are shared with the copy, not duplicated.
            for(Iterator j = fromJoins.iterator(); j.hasNext();)
                theCopy.addFromJoin((Join)j.next(), true);

        }

        if(!operands.isEmpty()) {
            // Operands go through ObjectCopy.copy instead of being pushed as the same stack
            // entries.
            theCopy.operands.pushAll((Stack)ObjectCopy.copy(operands, true, true));
        }
        if(super.orderBy != null) {
            theCopy.orderBy = new ArrayList(super.orderBy);
        }

        theCopy.params = new ArrayList(super.params);

        theCopy.setForUpdate(isForUpdate());
        return theCopy;
    }

    public final void reset()
    {
        super.reset();
        tableAliases.clear();
        aliasBuffer.clear();
        joinStack.clear();
        if(fromJoins != null) 
            fromJoins.clear();
        // Guarded so the shared empty set is left alone.
        if(!whereJoins.isEmpty()) 
            whereJoins.clear();
        pendingAlias = null;
    }

    public final QueryBuilder addUnboundValue(Object obj, int jdbcType)
    {
        return addUnboundValueAs(obj, jdbcType, null);
    }

    public final QueryBuilder addUnboundValueAs(Object value, int jdbcType, Object valueSource)
    {
        // Wraps the value in a ColumnValue on a placeholder table with an empty column name and
        // the given JDBC type; valueSource becomes the label shown by ColumnValue.toString.
        return super.addParamValue(new ColumnValue(new Column(new Table("_$unbound$_"), "", jdbcType), value, valueSource), false);
    }

    public final QueryRequest pushBuffer(Buf buffer)
    {
        // The joins collected so far are stacked before the operand, so they belong to this
        // operand.
        pushWhereJoins();
        pushOperand(buffer);
        return this;
    }

    public final QueryRequest pushBuffers(Buf buffer1, Buf buffer2)
    {
        pushWhereJoins();
        pushOperand(buffer1);
        pushOperand(buffer2);
        return this;
    }

    protected final Iterator tableIterator()
    {
        if(fromJoins == null)
            return super.tableIterator();
        // Joins still waiting on joinStack are WHERE conditions, so they are taken out of
        // fromJoins; if none remain, the builder falls back to the plain table list.
        if(!joinStack.isEmpty()) {
            Collection unclosedJoins = drainJoins(false);
            removeFromJoins(unclosedJoins);
            if(fromJoins.isEmpty()) {
                fromJoins = null;
                return super.tableIterator();
            }
        }
        // tables reached through a FROM join are emitted with their join
        HashSet resolvedTables = new LinkedHashSet(attributes.keySet());
        Join join;
        // The update part removes the right table of the join just read.
        for(Iterator iter = fromJoins.iterator(); iter.hasNext(); resolvedTables.remove(join.getRight().getOwner()))
            join = (Join)iter.next();

        return resolvedTables.iterator();
    }

    private final boolean containsFromJoin(Join join)
    {
        if(fromJoins == null) {
            return false;
        } else {
            return fromJoins.contains(join);
        }
    }

    private final boolean containsWhereJoin(Join join)
    {
        return whereJoins.contains(join);
    }

    private final Join newJoin(Column left, Column right)
    {
        return new Join(left, right);
    }

    private final JoinSqlBuilder addJoin(Column left, Column right, boolean outer)
    {
        // Only the right column is resolved here; addJoinsInternal passes left columns already
        // resolved.
        Join join = newJoin(left, resolveAliasColumn(right));
        if(containsFromJoin(join) || containsWhereJoin(join)) {
            return this;
        } else {
            int outerType = -1;
            // Only outer joins ask the dictionary; inner joins keep -1 and always go to WHERE.
            if(outer)
                outerType = super.dictionary.supportsOuterJoin();
            join.outerType = outerType;
            // Every value but 0 becomes WHERE text: 2 gives "left*=right", 1 gives
            // "left=right(+)", and -1 gives "left=right".
            if(outerType != 0) {
                Buf joinSql = join.sql = new Buf();
                registerTable(left.getOwner());
                super.appendColumn(joinSql, left);
                if(2 == outerType)
                    joinSql.append("*=");
                else
                    joinSql.append("=");
                appendColumn(joinSql, right);
                // The shared empty set cannot take additions, so an empty set is replaced before
                // the add.
                if(whereJoins.isEmpty())
                    initWhereJoins();
                if(1 == outerType)
                    joinSql.append("(+)");
                whereJoins.add(join);
                return this;
            }
            
            // Reached only when the dictionary returned 0, so the join goes to the FROM clause.
            if(outer)
                addFromJoin(join, outer);
            return this;
        }
    }

    private final void initWhereJoins()
    {
        whereJoins = new LinkedHashSet(6);
    }

    private final void addFromJoin(Join join, boolean outer)
    {
        if(fromJoins == null)
            fromJoins = new LinkedHashSet(4);
        fromJoins.add(join);
    }

    public final void addInnerJoins(Column left[], Column right[])
    {
        addJoinsInternal(null, null, left, right, false);
    }

    public final void suppressFieldJoins()
    {
        fieldJoinsSuppressed = true;
    }

    public final void setAlias(String alias)
    {
        pendingAlias = alias;
    }

    /**
     * Clears the path, the pending alias and the suppress and force flags, but keeps tableAliases,
     * so the same path later resolves to the same alias tables.
     */
    public final void resetState()
    {
        aliasBuffer.clear();
        pendingAlias = null;
        fieldJoinsSuppressed = false;
        forceOuter = false;
    }

    /**
     * Works on a clone, so the caller's array is left as it was.
     */
    public final Column[] resolveColumns(Column columns[])
    {
        Column copy[] = (Column[])columns.clone();
        for(int i = 0; i < copy.length; i++) 
            copy[i] = resolveAliasColumn(copy[i]);

        return copy;
    }

    protected final boolean containsColumn(Column column)
    {
        return super.containsColumn(resolveAliasColumn(column));
    }

    /**
     * Columns are resolved when added, under the path current at that moment; appendColumn skips
     * resolution during appendColumns.
     */
    public final QueryRequest addColumn(Column column)
    {
        return super.addColumn(resolveAliasColumn(column));
    }

    public final void addOrderBy(Column column, boolean ascending)
    {
        super.addOrderBy(resolveAliasColumn(column), ascending);
    }

    protected Buf appendColumns()
    {
        // Stops appendColumn from resolving again under whatever path is current at build time;
        // the finally block clears the flag even when building throws.
        inSubBuild = true;
        try {
            return super.appendColumns();
        } finally {
            inSubBuild = false;
        }
    }

    protected final Buf buildOrderByClause()
    {
        inSubBuild = true;
        try {
            return super.buildOrderByClause();
        } finally {
            inSubBuild = false;
        }
    }

    private final void pushWhereJoins()
    {
        // Each condition gets its own join set on joinStack, matching its operand; whereJoins
        // restarts as the shared empty set.
        joinStack.push(whereJoins);
        whereJoins = Collections.EMPTY_SET;
    }

    public final QueryBuilder addInCondition(Column column, Collection collection)
    {
        pushWhereJoins();
        return super.addInCondition(column, collection);
    }

    public final QueryBuilder addMultiRowCondition(Column columns[], Collection collection)
    {
        pushWhereJoins();
        return super.addMultiRowCondition(columns, collection);
    }

    protected final QueryBuilder addEqualCondition(Column column, Object obj)
    {
        pushWhereJoins();
        return super.addEqualCondition(column, obj);
    }

    public final QueryBuilder joinAnd()
    {
        // The right set can be empty and the left one the shared empty set, so when only the right
        // has joins it replaces the left entry instead of being added into it.
        Collection right = (Collection)joinStack.pop();
        Collection left = (Collection)joinStack.peek();
        if(!right.isEmpty())
            if(left.isEmpty()) {
                joinStack.pop();
                joinStack.push(right);
            } else {
                left.addAll(right);
            }
        return super.joinAnd();
    }

    public final QueryBuilder joinOr()
    {
        Collection right = (Collection)joinStack.pop();
        Collection left = (Collection)joinStack.pop();
        // With the same joins on both sides, the branches are ORed first and the joins ANDed once:
        // with p, q and join j this yields "((p OR q) AND j)", and an empty set is stacked for the
        // result.
        if(left.equals(right)) {
            super.joinOr();
            Buf uniqueBuf = appendJoinCondition(right, popBuffer());
            operands.push(uniqueBuf);
            joinStack.push(Collections.EMPTY_LIST);
            return this;
        }
        Buf rhs = popBuffer();
        Buf lhs = popBuffer();
        // joins present on both sides are kept for the enclosing condition
        Collection mutual = Collections.EMPTY_LIST;
        // A one-sided join would drop rows matching only the other branch, so where the dictionary
        // writes outer joins in FROM, those inner joins become LEFT OUTER joins instead.
        if(left.isEmpty()) {
            moveOuterJoins(right);
        } else
        if(right.isEmpty()) {
            moveOuterJoins(left);
        } else {
            mutual = new LinkedHashSet(left);
            mutual.retainAll(right);
            if(!mutual.isEmpty()) {
                left.removeAll(mutual);
                right.removeAll(mutual);
            }
            moveOuterJoins(right);
            moveOuterJoins(left);
        }
        appendJoinCondition(right, rhs);
        appendJoinCondition(left, lhs);
        operands.push(lhs);
        operands.push(rhs);
        joinStack.push(mutual);
        // Joins kept inside an OR branch can repeat rows, so the result is made distinct.
        if(!left.isEmpty() || !right.isEmpty())
            setDistinct(true);
        return super.joinOr();
    }

    private final void moveOuterJoins(Collection joins)
    {
        // Only applies when outer joins go in the FROM clause; other dictionaries keep all joins
        // in WHERE.
        if(joins.isEmpty() || super.dictionary.supportsOuterJoin() != 0) {
            return;
        }
        
        for(Iterator iter = joins.iterator(); iter.hasNext();) {
            Join join = (Join)iter.next();
            // Only inner joins are moved; they leave the branch's condition and become FROM joins
            // without WHERE text.
            if(join.outerType == -1) {
                join.outerType = 0;
                join.sql = null;
                iter.remove();
                addFromJoin(join, true);
            }
        }

    }

    private final Column resolveAliasColumn(Column column)
    {
        Table owner = column.getOwner();
        Table aliasTable = aliasTable(owner, true);
        // A different alias table is returned only under a path; the column with the same name is
        // then taken from that copy.
        if(owner != aliasTable)
            column = aliasTable.getColumn(column.getName());
        return column;
    }

    protected final Buf appendColumn(Buf buffer, Column column)
    {
        // Skipped while columns or order-by terms are written, because those were resolved when
        // added.
        if(!inSubBuild) {
            column = resolveAliasColumn(column);
            registerTable(column.getOwner());
        }
        return super.appendColumn(buffer, column);
    }

    /**
     * Key of table name and current path, so the same table under two paths gets two aliases.
     */
    private final Object aliasKey(Table table)
    {
        return new Pair(table.getName(), aliasBuffer.toString());
    }

    private final Table aliasTable(Table table, boolean createIfNecessary)
    {
        // A pending alias is moved onto the path before the lookup, so it takes effect on the
        // first table resolved after setAlias.
        flushAlias();
        if(aliasBuffer.isEmpty())
            return table;
        Object k = aliasKey(table);
        Table aliasTable = (Table)tableAliases.get(k);
        if(aliasTable == null && createIfNecessary) {
            // The argument is the count of aliases made so far, so the first alias gets 0, the
            // next 1, and so on.
            Table newAlias = table.getSelfJoin(tableAliases.size());
            tableAliases.put(k, newAlias);
            registerTable(newAlias);
            aliasTable = newAlias;
        }
        return aliasTable;
    }

    protected final void appendLockingClause(Buf buffer, Table table, int lockTiming)
    {
        super.appendLockingClause(buffer, table, lockTiming);
        if(fromJoins == null) {
            return;
        }
        
        // Walks the FROM joins breadth-first: tables reached on the right are queued so their own
        // joins follow; for T joined to U on two columns this writes " LEFT OUTER JOIN U <alias>
        // ON (T.a=U.a AND T.b=U.b) ".
        Collection currentTableJoins = new LinkedHashSet(4);
        List lookupTables = new ArrayList(8);
        lookupTables.add(table);
        for(int i = 0; i < lookupTables.size(); i++) {
            TablewiseIterator tableJoins = new TablewiseIterator(fromJoins, (Table)lookupTables.get(i));
            tableJoins.collectJoins(currentTableJoins);
            while(!currentTableJoins.isEmpty()) {
                Table currentTable = null;
                for(Iterator iter = currentTableJoins.iterator(); iter.hasNext();) {
                    Join join = (Join)iter.next();
                    Table rightTable = join.getRight().getOwner();
                    // The first remaining join picks the right table; every join to that table is
                    // written and removed in this pass, and the while loop repeats for other right
                    // tables.
                    if(currentTable == null) {
                        currentTable = rightTable;
                        buffer.append(" LEFT OUTER JOIN ").append(currentTable.getName()).append(" ").append(aliasFor(currentTable));
                        super.appendLockingClause(buffer, table, lockTiming);
                        buffer.append(" ON (");
                    }
                    if(rightTable == currentTable) {
                        appendColumn(buffer, join.getLeft()).append("=");
                        appendColumn(buffer, join.getRight());
                        buffer.append(" AND ");
                        Table nextTable = join.getRight().getOwner();
                        if(!lookupTables.contains(nextTable))
                            lookupTables.add(nextTable);
                        iter.remove();
                    }
                }

                // Drops the trailing " AND " left by the last join before closing the ON list.
                buffer.removeLast();
                buffer.append(") ");
            }
        }

    }

    public final void forceOuterJoins()
    {
        forceOuter = true;
    }

    /**
     * Adds the tables of target, the class of a variable reached from source, under the current
     * alias path and linked by target's own key columns.
     */
    public final JoinSqlBuilder addJoin(ClassMapper source, ClassMapper target)
    {
        // Every table of the target is registered under the current path before the target adds
        // its own key joins.
        Table tables[] = target.getTables();
        for(int i = 0; i < tables.length; i++)
            registerTable(aliasTable(tables[i], true));

        target.addTableJoins(this);
        return this;
    }

    public final JoinSqlBuilder addOuterJoins(Column left[], Column right[])
    {
        return addOuterJoinsFor(null, null, left, right);
    }

    public final JoinSqlBuilder addOuterJoinsFor(FieldMetaData fmd, ClassMapper cm, Column left[], Column right[])
    {
        addJoinsInternal(fmd, cm, left, right, true);
        return this;
    }

    public final JoinSqlBuilder addJoinsFor(FieldMetaData fmd, ClassMapper cm, Column left[], Column right[])
    {
        return addJoinsInternal(fmd, cm, left, right, false);
    }

    public final JoinSqlBuilder flushAliasFor(ClassMapper cm, ClassMapper prefix)
    {
        flushAlias();
        return this;
    }

    /**
     * Clears pendingAlias after moving it to the path, so it is added once.
     */
    private final void flushAlias()
    {
        if(pendingAlias != null) {
            appendAlias(pendingAlias);
            pendingAlias = null;
        }
    }

    private final boolean appendAlias(String s)
    {
        // A null or empty name leaves the path unchanged; otherwise it is added after a dot, so
        // "a" then "b" gives "a.b".
        boolean added = s != null && s.length() > 0;
        if(added) {
            if(!aliasBuffer.isEmpty())
                aliasBuffer.append(".");
            aliasBuffer.append(s);
        }
        return added;
    }

    private final JoinSqlBuilder addJoinsInternal(FieldMetaData fmd, ClassMapper cm, Column left[], Column right[], boolean outer)
    {
        // Once suppressFieldJoins was called, only joins that come with no field metadata are
        // added.
        if(fieldJoinsSuppressed && fmd != null)
            return this;
        // Right columns are read with the same indexes, so right needs at least as many entries as
        // left.
        int size = left.length;
        if(size == 0)
            return this;
        // left columns are resolved without the pending alias
        String savedAlias = pendingAlias;
        // With pendingAlias cleared, left columns resolve under the existing path; for path "a",
        // pending "v" and field "f", left uses "a", the field name makes "a.f", and resolving the
        // first right column flushes "v" to give "a.f.v".
        pendingAlias = null;
        Column resolvedLeft[] = new Column[size];
        for(int i = 0; i < size; i++) 
            resolvedLeft[i] = resolveAliasColumn(left[i]);

        pendingAlias = savedAlias;
        appendAlias(fmd != null ? fmd.getName() : null);
        for(int i = 0; i < size; i++) 
            addJoin(resolvedLeft[i], right[i], outer || forceOuter);

        if(cm != null)
            cm.addTableJoins(this);
        return this;
    }

    private final Buf appendJoinCondition(Collection conditions, Buf buffer)
    {
        if(conditions.isEmpty()) {
            return buffer;
        } else {
            // An empty buffer becomes "(j1 AND j2)"; a non-empty one becomes "(cond AND j1 AND
            // j2)", with cond first wrapped in parentheses when its operator binds looser than
            // AND, such as OR.
            boolean emptyBefore = buffer.isEmpty();
            buffer.pref("(");
            if(!emptyBefore) {
                if(buffer.operation != null && buffer.operation.priority < SqlOperator.AND.priority) {
                    buffer.pref("(");
                    buffer.append(")");
                }
                buffer.append(" AND ");
            }
            Join join;
            // The update part appends " AND " after each join; removeLast then drops the final
            // one.
            for(Iterator iter = conditions.iterator(); iter.hasNext(); buffer.append(" AND ")) {
                join = (Join)iter.next();
                buffer.append(join.sql);
            }

            buffer.removeLast();
            buffer.append(")");
            return buffer;
        }
    }

    private final void removeFromJoins(Collection toRemove)
    {
        if(fromJoins == null) {
            return;
        } else {
            fromJoins.removeAll(toRemove);
            return;
        }
    }

    private final Collection drainJoins(boolean discardCollected)
    {
        // With several join sets, all are popped and joined into one; unless discarded, that union
        // is pushed back as the only entry.
        if(joinStack.size() > 1) {
            Collection unclosedJoins = new LinkedHashSet(16);
            Collection joins;
            for(; !joinStack.isEmpty(); unclosedJoins.addAll(joins))
                joins = (Collection)joinStack.pop();

            if(!discardCollected)
                joinStack.push(unclosedJoins);
            return unclosedJoins;
        } else {
            return (Collection)(discardCollected ? joinStack.pop() : joinStack.peek());
        }
    }

    public final boolean isTableJoined(Table table)
    {
        // Creation is off, so an unseen path yields null and the table counts as not joined.
        Table aliasTable = aliasTable(table, false);
        return aliasTable != null ? attributes.containsValue(aliasTable) : false;
    }

    private final Buf appendPendingJoins(Buf buffer)
    {
        if(joinStack.isEmpty()) {
            return buffer;
        } else {
            Collection conditions = drainJoins(false);
            appendJoinCondition(conditions, buffer);
            return buffer;
        }
    }

    private final Buf popBuffer()
    {
        return (Buf)operands.pop();
    }

    protected Buf buildWhereClause()
    {

        // An empty operand gives the pending joins somewhere to go; if it is still empty
        // afterwards it is popped, so no WHERE clause is built from it.
        if(operands.isEmpty())
            operands.push(new Buf());
        pushWhereJoins();
        appendPendingJoins((Buf)operands.peek());
        if(((Buf)operands.peek()).isEmpty())
            operands.pop();
        return super.buildWhereClause();
    }


    private static final int UNSET = -1;
    private final Stack joinStack;
    private final Buf aliasBuffer;
    private final Map tableAliases;
    private String pendingAlias;
    private Collection whereJoins = Collections.EMPTY_SET;
    private Collection fromJoins;
    private boolean fieldJoinsSuppressed;
    private boolean inSubBuild;
    private boolean forceOuter;
}
