/*
 * Wraps a statement that is already built so it can be used wherever a QueryRequest is expected;
 * buildStatement hands back the given buffer, while reset, adding columns or order-by terms, and
 * the other building steps throw.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.dbschema.DBDictionary;

import javax.jdo.JDOFatalInternalException;

/**
 * A builder around an already built statement; all building operations fail.
 */
public class FixedSqlBuilder extends QueryRequest
{

    public FixedSqlBuilder(DBDictionary dict, Buf buffer)
    {
        super(dict);
        // Kept as given and returned by every buildStatement call.
        buffer2 = buffer;
    }

    public final Buf buildStatement()
    {
        return buffer2;
    }

    public final int getSelectKind()
    {
        // Fixed select kind for this builder, returned whatever the buffer holds.
        return 3;
    }

    public final void reset()
    {
        throw unsupported();
    }

    /**
     * Builds the exception rather than throwing it, so each caller writes throw unsupported().
     */
    private final RuntimeException unsupported()
    {
        return new JDOFatalInternalException();
    }

    protected final Buf buildSelectBody(int i)
    {
        throw unsupported();
    }

    protected final Buf appendColumns()
    {
        throw unsupported();
    }

    public final int getColumnCount()
    {
        throw unsupported();
    }

    protected final Buf buildOrderByClause()
    {
        throw unsupported();
    }


    public final boolean isForUpdate()
    {
        // Answers false rather than throwing, so callers can still ask; setForUpdate throws.
        return false;
    }

    public final void addOrderBy(Column column, boolean ascending)
    {
        throw unsupported();
    }

    protected final void appendTable(Buf buffer, Table table)
    {
        throw unsupported();
    }

    public final void noteColumnLob(Column column)
    {
        throw unsupported();
    }

    protected final boolean hasSelectableColumns()
    {
        throw unsupported();
    }

    public final boolean setForUpdate(boolean flag)
    {
        throw unsupported();
    }



    public final QueryRequest addColumn(Column column)
    {
        throw unsupported();
    }

    public final void setDistinct(boolean flag)
    {
        throw unsupported();
    }
}
