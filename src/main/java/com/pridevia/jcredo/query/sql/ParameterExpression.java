/*
 * Carries the Java value of a query parameter and turns it into SQL while the select is built.
 * setNode walks a field path from the parameter on the Java side, reading fields through the
 * persistence manager's state managers, so only the final value reaches SQL. Rendering is left to
 * ConstantExpression: through getParts the value may become a condition, through bindValue it is
 * always a value. contains2 and isEmptyCheck decide from the Java collection or map itself and
 * produce conditions without a subquery.
 */
package com.pridevia.jcredo.query.sql;

import com.pridevia.jcredo.core.StateManagerImpl;
import com.pridevia.jcredo.excp.InvalidPersistenceManagerException;
import com.pridevia.jcredo.query.QueryNode;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.SqlOperator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOUserException;

/**
 * The value of a query parameter, or of a field path that starts at one. It is known while the
 * select is built, so it is used like a constant, and collection or map values can be tested
 * with isEmpty and the contains methods.
 */
final class ParameterExpression extends CollectionOrMapExpression {

    /**
     * Not final, because setNode replaces it with the value found at the end of the path.
     */
    private Object value;

    ParameterExpression(SQLSession context, Object value) {
        super(context);
        this.value = value;
    }

    protected final boolean isConstant() {
        return true;
    }

    public final Object getValue() {
        return value;
    }

    /**
     * The node is the parameter itself or a path that starts at it: each field name of the path
     * is read from the value reached so far, and a null value stays null. A cast must fit the
     * value reached.
     */
    final CollectionOrMapExpression setNode(QueryNode node) {
        // The post-order list is walked from the parameter outward. Nodes of type 1 or 20 read the
        // field named by the node value, type 41 checks a cast, and all other types are skipped.
        for (Iterator i = node.toPostOrderList(null).iterator(); i.hasNext();) {
            QueryNode n = (QueryNode) i.next();
            switch (n.getType()) {
                case 1:
                case 20:
                    value = readField(value, (String) n.getValue());
                    break;
                case 41:
                    cast((Class) n.getValue());
                    break;
                default:
            }
        }
        return this;
    }

    private final Object readField(Object o, String name) {
        if (o == null) {
            return null;
        }
        StateManagerImpl sm = context.getPersistenceManager().getStateMan(o);
        // A non-null object for which this persistence manager has no state manager cannot be
        // read, and building the query stops with an exception.
        if (sm == null) {
            throw new InvalidPersistenceManagerException(o);
        }
        return sm.getField(name);
    }

    protected final Expression cast(Class target) {
        // A null value passes every cast.
        if (value != null && !target.isInstance(value)) {
            throw new JDOUserException("Cannot cast parameter value " + value.getClass().getName()
                    + " to " + target.getName());
        }
        return this;
    }

    /**
     * Rendered as a constant; a null value gives NULL.
     */
    protected final List getParts() {
        if (!hasParts()) {
            ConstantExpression c = new ConstantExpression(context, value);
            // The partner is copied first, so a Boolean parameter compared with nothing becomes an
            // always true or false condition, just as a literal would.
            c.copyPartner(this);
            // Taking over the constant's parts makes hasParts true, so later calls do not register
            // the value again.
            parts = c.getParts();
        }
        return super.getParts();
    }

    public final Expression unaryMinus() {
        return new ConstantExpression(context, value).unaryMinus();
    }

    final void bindValue() {
        if (!hasParts()) {
            // elementParts renders without the condition case, so a Boolean here is bound as a
            // value.
            parts = elementParts(value);
        }
    }

    /**
     * A null value is empty.
     */
    final BooleanExpression isEmptyCheck() {
        boolean empty;
        if (value == null) {
            empty = true;
        } else if (value instanceof Collection) {
            empty = ((Collection) value).isEmpty();
        } else if (value instanceof Map) {
            empty = ((Map) value).isEmpty();
        } else {
            // Only collections and maps can be empty; any other value is handed to
            // throwIsEmptyError, and null is returned if that call returns.
            throwIsEmptyError();
            return null;
        }
        return BooleanExpression.fromConstant(context, empty);
    }

    /**
     * Pushes the condition that the target is one of the elements: a collection's elements, or
     * a map's keys when key is set and its values otherwise. One column gives target IN (...),
     * several columns, as for persistent elements, give one ANDed row per element, ORed. An
     * empty or null container gives an always false condition.
     */
    final Expression contains2(Expression target, boolean key) {
        // A variable target is refused with an exception before anything is rendered.
        if (target instanceof VariableExpression) {
            throw new JDOUserException("A variable cannot be bound to the parameter collection");
        }
        Collection elements;
        if (value == null) {
            elements = null;
        } else if (value instanceof Map) {
            // For a map, key selects the key set or the values; a collection is accepted only when
            // key is false, so containsKey on a collection fails.
            elements = key ? ((Map) value).keySet() : ((Map) value).values();
        } else if (value instanceof Collection && !key) {
            elements = (Collection) value;
        } else {
            throw new JDOUserException(key ? "containsKey must be applied on Map"
                    : "Contains must be applied on Collection or Map");
        }
        if (elements == null || elements.isEmpty()) {
            // Without elements no row can match, so an always false condition is pushed instead of
            // an empty IN list, which SQL does not accept.
            context.getSelect().pushBuffer(falseCondition());
            return new BooleanExpression(context);
        }
        List columns = target.getParts();
        Buf condition;
        if (columns.size() == 1) {
            // Example: with parameters on, column T.ID and elements {3, 7} give T.ID IN (?, ?),
            // with 3 and 7 registered in that order because each element is rendered while its
            // placeholder is appended.
            condition = new Buf(SqlOperator.EQ).append(columns.get(0)).append(" IN (");
            for (Iterator i = elements.iterator(); i.hasNext();) {
                // Only the first part of each element is used, which matches the single-column
                // target.
                condition.append(elementParts(i.next()).get(0));
                if (i.hasNext()) {
                    condition.append(", ");
                }
            }
            condition.append(")");
        } else {
            condition = new Buf(SqlOperator.OR);
            for (Iterator i = elements.iterator(); i.hasNext();) {
                List values = elementParts(i.next());
                condition.append("(");
                for (int j = 0; j < columns.size(); j++) {
                    if (j > 0) {
                        condition.append(" AND ");
                    }
                    // Example: columns A and B with two persistent elements give (A=? AND B=?) OR
                    // (A=? AND B=?), with each element's id values taken in key-column order.
                    condition.append(columns.get(j)).append("=").append(values.get(j));
                }
                condition.append(")");
                if (i.hasNext()) {
                    condition.append(" OR ");
                }
            }
        }
        context.getSelect().pushBuffer(condition);
        return new BooleanExpression(context);
    }

    private final List elementParts(Object element) {
        // A fresh constant for each element keeps that element's binding separate from this
        // expression's own parts.
        ConstantExpression c = new ConstantExpression(context, element);
        c.bindValue();
        return c.getParts();
    }
}
