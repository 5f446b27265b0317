package com.pridevia.jcredo.sql;

import java.util.Iterator;

/**
 * Utility that generates SQL strings for various DML statements.
 */
public abstract class BaseSqlBuilder
    extends QueryBuilder
{
    /**
     * The statement buffer.
     */
    protected Buf statement;

    /**
     * The FROM clause.
     */
    protected Buf fromClause;

    /**
     * True until markNotPristine is called.
     */
    protected boolean pristine;

    /**
     * Creates a BaseSqlBuilder.
     */
    public BaseSqlBuilder()
    {
        pristine = true;
        statement = new Buf();
    }

    /**
     * Clear all state.
     */
    public void reset()
    {
        fromClause = null;
        pristine = true;
        // Clearing statement makes the next buildStatement rebuild.
        statement.clear();
    }
    
    /**
     * Returns the first table from table iterator.
     *
     * @return the first table, or null if there is none.
     */
    protected final Table firstTable()
    {
        Iterator iter = tableIterator();
        // Null when the table iterator yields no table.
        return iter.hasNext() ? (Table)iter.next() : null;
    }

    /**
     * Builds the FROM clause: the first table's name and a trailing space.
     */
    protected final Buf buildFromClause()
    {
        // One Buf is reused. A buffer returned earlier is cleared by the next call.
        if(fromClause == null) {
            fromClause = new Buf();
        } else {
            fromClause.clear();
        }
        Table table = firstTable();
        if(table != null) {
            // The trailing space lets the next clause follow directly: "T " then "(A) VALUES(?)".
            fromClause.append(table.getName()).append(" ");
        }
        return fromClause;
    }

    /**
     * Marks the builder as not pristine any longer.
     */
    protected final void markNotPristine()
    {
        pristine = false;
    }

    protected final boolean usesAliases()
    {
        return false;
    }

    /**
     * Builds the statement, if not built yet, and returns the text.
     */
    public final Buf buildStatement()
    {
        // Built once and cached. Later changes show only after reset. If buildStatement2 appends
        // nothing, it runs again on every call.
        if(statement.isEmpty()) {
            buildStatement2();
        }
        return statement;
    }

    /**
     * @return true if the builder is still pristine
     */
    public final boolean isPristine()
    {
        return pristine;
    }
    
    /**
     * Do a real build.
     */
    protected abstract void buildStatement2();
}
