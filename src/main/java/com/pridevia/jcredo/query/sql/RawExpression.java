/*
 * Passes user SQL through unchanged: the text is the single part from construction on, and
 * toCondition wraps a copy of it in parentheses.
 */
package com.pridevia.jcredo.query.sql;

import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.SQLSession;

/**
 * SQL text given in the filter through the sql: extension, passed on unchanged. As a condition
 * it is put in parentheses, so operators around it cannot split it.
 */
final class RawExpression extends Expression {

    private final String sql;

    RawExpression(SQLSession context, String sql) {
        super(context);
        this.sql = sql;
        addPart(new Buf(sql));
    }

    final BooleanExpression toCondition() {
        // Example: a=1 OR b=2 becomes (a=1 OR b=2), so an AND placed next to it applies to the
        // whole text.
        return new BooleanExpression(context, new Buf(sql).pref("(").append(")"));
    }
}
