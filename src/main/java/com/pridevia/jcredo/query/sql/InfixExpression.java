/*
 * Wraps every column part of another expression, so a multi-column argument gives one wrapped part
 * per column; the parts are built on the first getParts call and then kept.
 */
package com.pridevia.jcredo.query.sql;

import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.SQLSession;

import java.util.Iterator;
import java.util.List;

/**
 * Wraps each column of its argument in a prefix and a suffix, such as "UPPER(" and ")". The
 * argument is read only when the parts are, so it sees the partner of this expression.
 */
final class InfixExpression extends Expression {

    private final String prefix;

    private final String suffix;

    private final Expression argument;

    InfixExpression(SQLSession context, String prefix, String suffix, Expression argument) {
        super(context);
        this.prefix = prefix;
        this.suffix = suffix;
        this.argument = argument;
    }

    protected final List getParts() {
        if (!hasParts()) {
            // The partner is copied before the argument renders, so a constant argument chooses
            // between value and condition exactly as this expression would.
            argument.copyPartner(this);
            for (Iterator i = argument.getParts().iterator(); i.hasNext();) {
                addPart(new Buf(prefix).append(i.next()).append(suffix));
            }
        }
        return super.getParts();
    }
}
