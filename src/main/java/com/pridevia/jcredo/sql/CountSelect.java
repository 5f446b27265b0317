/*
 * Builds a "count(...)" SELECT that, when made from a QueryRequest, reuses that query's FROM
 * clause, WHERE clause and parameter list. appendColumns writes the count expression into buffer2.
 * appendFromClause and buildWhereClause delegate to the source query when there is one and to the
 * inherited builder otherwise. The WHERE part gets a GROUP BY over this object's own columns when
 * the dictionary asks for one.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.dbschema.DBDictionary;

import java.util.Iterator;

public class CountSelect extends JoinSqlBuilder {

    private Boolean countDistinctOverride;

    private QueryRequest source;

    public CountSelect(DBDictionary dictionary) {
        super(dictionary);
    }

    public CountSelect(QueryRequest query) {
        this(query.dictionary);
        // Only the parameters are shared with the source; this object's own column list starts
        // empty, so its columns are whatever is added to the count itself.
        source = query;
        params = source.params;
    }

    public final void finish() {
    }

    @Override
    protected final Buf appendColumns() {
        Iterator it;
        Column c;
        buffer2.append("count(");

        // The DISTINCT form lists every own column through the source's appendColumn and drops the
        // trailing comma, e.g. columns a and b give "count(DISTINCT a,b)".
        if (source != null && source.isDistinct() && !columns.isEmpty()) {
            // 'distinct count' logic.
            buffer2.append("DISTINCT ");
            it = columns.iterator();
            while (it.hasNext()) {
                c = ((Column) it.next());
                source.appendColumn(buffer2, c).append(",");
            }
            buffer2.removeLast();
        } else if (columns.size() != 1) {
            buffer2.append("*");
        } else {
            c = (Column) columns.get(0);
            appendColumn(buffer2, c);
        }
        buffer2.append(")");
        return buffer2;
    }

    @Override
    protected final boolean usesAliases() {
        // The value given to setCountOverride replaces the inherited alias decision; until it is
        // called the inherited one is used.
        return countDistinctOverride == null ? super.usesAliases() : countDistinctOverride.booleanValue();
    }

    public final void setCountOverride(boolean distinct) {
        countDistinctOverride = distinct;
    }

    @Override
    protected final void appendFromClause(Buf buf, boolean useAliases, int lockMode) {
        if (source != null) {
            source.appendFromClause(buf, useAliases, lockMode);
        } else {
            super.appendFromClause(buf, useAliases, lockMode);
        }
    }

    @Override
    protected final Buf buildWhereClause() {
        Buf buf = source != null
                ? source.buildWhereClause()
                : super.buildWhereClause();
        // A count without columns of its own gets no GROUP BY, whatever the dictionary says.
        if (columns.isEmpty()) {
            return buf;
        }
        return appendGroupByColumns(buf);
    }

    @Override
    public final int getSelectKind() {
        return 3;
    }

    protected final Buf appendGroupByColumns(Buf buf) {
        if (dictionary.useGroupByInSelectCount()) {
            buf.append(" GROUP BY ");
            int size = columns.size();
            for (int i = 0; i < size; i++) {
                appendColumn(buf, (Column) columns.get(i));
                buf.append(",");
            }
            buf.removeLast();
        }
        return buf;
    }

}
