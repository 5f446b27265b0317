package com.pridevia.jcredo.sql;

import com.pridevia.util.AsyncStringBuffer;

import java.util.Iterator;

/**
 * Generates the SQL string of an INSERT statement.
 */
public class InsertSqlBuilder extends UpdateEntry
{
    /**
     * Appends the column list and the VALUES placeholders to the set clause.
     *
     * @return the set clause
     */
    private final Buf buildValuesClause()
    {
        // One "?" per value, in getValues() order, so parameters must be bound in that order.
        // Columns A and B give "(A, B) VALUES(?, ?)". No values give "() VALUES()".
        AsyncStringBuffer varsClause = new AsyncStringBuffer("(");
        AsyncStringBuffer valsClause = new AsyncStringBuffer("VALUES(");
        Iterator iter = this.getValues().iterator();
        while(iter.hasNext()) {
            varsClause.append(((ColumnValue)iter.next()).getColumn().getName());
            valsClause.append("?");
            if(iter.hasNext()) {
                varsClause.append(", ");
                valsClause.append(", ");
            }
        }
        varsClause.append(")");
        valsClause.append(")");
        // Appends to setClause. buildStatement only calls the builder while statement is empty.
        setClause.append(varsClause.toString()).append(" ").append(valsClause.toString());
        return setClause;
    }

    protected final void buildStatement2()
    {
        statement.append("INSERT INTO ");
        // Example: "INSERT INTO T (A, B) VALUES(?, ?)".
        statement.append(buildFromClause()).append(buildValuesClause());
    }

}
