/*
 * Tracks one declared variable and the path it ranges over. bind or resolve must set the binding
 * before toNode or getParts is called, since both throw without one. Each toNode call copies the
 * binding's path and appends the variable, so a caller can extend its copy without changing the
 * binding; each call also makes the select distinct.
 */
package com.pridevia.jcredo.query.sql;

import com.pridevia.jcredo.query.QueryImpl;
import com.pridevia.jcredo.sql.SQLSession;

import java.util.List;

import javax.jdo.JDOUserException;

/**
 * A declared query variable. It gets its binding either from a contains() on a collection path,
 * or, when it is used without one, from the extent of its type. Every path through the variable
 * then starts with the binding's entries followed by the variable name and a cast to its type,
 * so all uses of the variable share one alias.
 */
final class VariableExpression extends Expression {

    final QueryImpl.Var variable;

    private OrderByClause binding;

    VariableExpression(SQLSession context, QueryImpl.Var variable) {
        super(context);
        this.variable = variable;
    }

    final boolean isBound() {
        return binding != null;
    }

    /**
     * Binds the variable to the elements of the collection path of a contains().
     */
    final void bind(OrderByClause collection) {
        binding = collection;
    }

    /**
     * Binds the variable to the extent of its type and returns a path at the variable.
     */
    final CollectionOrMapExpression resolve() {
        // A new path starting at this variable stands for the whole extent, and any earlier
        // binding is replaced.
        binding = new OrderByClause(this);
        return toNode();
    }

    /**
     * Returns a new path of the binding's entries with the variable entries after its last field,
     * to which callers add their own entries. A candidate row repeats for every element the
     * variable matches, so the select is made distinct.
     */
    final CollectionOrMapExpression toNode() {
        if (binding == null) {
            throw new JDOUserException("Variable " + variable.getName() + " is not bound");
        }
        // Set on every call, so any use of the variable forces DISTINCT.
        context.getSelect().setDistinct(true);
        OrderByClause rc = new OrderByClause(context);
        // The binding is copied rather than shared, so entries a caller adds do not appear in
        // later paths.
        rc.copyOrderFrom(binding);
        rc.insertVariable(this);
        return rc;
    }

    /**
     * The variable used as a value stands for the element columns of its collection. A variable
     * over an extent has no such columns and is usable through its fields only.
     */
    protected final List getParts() {
        if (!hasParts()) {
            // A variable in the BOUND state is refused here and can only be reached through field
            // paths.
            if (variable.getBindingState() == QueryImpl.Var.BOUND) {
                throw new JDOUserException("Variable " + variable.getName()
                        + " is not bound by contains() and can only be used through its fields");
            }
            Expression path = toNode();
            // The partner is copied so the path renders its columns in the same role as this
            // expression.
            path.copyPartner(this);
            parts = path.getParts();
        }
        return super.getParts();
    }
}
