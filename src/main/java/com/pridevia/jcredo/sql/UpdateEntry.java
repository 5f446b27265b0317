/*
 * Collects column and value pairs for one UPDATE statement. addColumn records each column once and
 * registers its table. buildStatement2 writes the tables, a SET list with one placeholder per
 * column and the where clause. bindParameters sets the column values first and the where
 * parameters after them. reset clears everything so the builder can be reused.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.dbschema.PrepStmtSetter;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds "UPDATE <tables> SET a = ?, b = ? <where>" from the added columns.
 */
public class UpdateEntry extends BaseSqlBuilder {

    //////////////////////////////////////////////////
    // members
    final Map entries;
    final Buf setClause;
    
    public UpdateEntry() {
        super();
        // A LinkedHashMap keeps insertion order, so the SET list and the values bound by
        // bindParameters line up one to one.
        entries = new LinkedHashMap(16);
        setClause = new Buf();
    }

    public final void reset() {
        super.reset();
        entries.clear();
        setClause.clear();
    }

    /**
     * The first value for a column wins; later adds for the same column are ignored.
     */
    public final void addColumn(final Column column, final Object obj) {
        if (entries.containsKey(column))
            return;

        // The table is registered only when the column is new.
        registerTable(column.getOwner());
        entries.put(column, new ColumnValue(column, obj));
    }

    /**
     * Appends to setClause without clearing it, so call it once per reset.
     */
    public final Buf buildSetClause() {
        for (final Iterator iterator = getValues().iterator(); iterator.hasNext();) {
            final ColumnValue columnValue = (ColumnValue) iterator.next();
            // Example: columns a then b give a = ?, b = ?; with no columns the clause stays empty.
            appendColumn(setClause, columnValue.getColumn()).append(" = ").append("?");
            if (iterator.hasNext())
                setClause.append(", ");
        }

        return setClause;
    }

    protected final Collection getValues() {
        return entries.values();
    }

    public final String toValuesString() {
        return getValues().toString();
    }

    public final void bindParameters(final SQLSession session) throws SQLException {
        final PrepStmtSetter ps = session.getPrepStmtSetter();
        ps.setParameters(getValues());
        // WHERE parameters are numbered after the SET ones; with 3 columns they start at index 4.
        ps.setParameters(entries.size()+1, params);
    }

    protected void buildStatement2() {
        // buildSetClause runs once here, which keeps to its once-per-reset rule as long as each
        // statement is built only once.
        statement.append("UPDATE ").append(buildFromClause()).append(" SET ").append(buildSetClause()).append(buildWhereClause());
    }
}
