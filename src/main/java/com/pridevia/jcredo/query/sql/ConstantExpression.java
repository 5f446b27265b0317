/*
 * Turns a Java value into SQL parts for the query being built. A Boolean standing alone becomes an
 * always true or false condition, a persistent object becomes one part per object-id value, and
 * null becomes the null literal. Other values become a placeholder with the value registered on
 * the select, or a literal when the executor has parameters turned off. getParts and bindValue
 * both render once and then reuse the parts, so a value is registered only once.
 */
package com.pridevia.jcredo.query.sql;

import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.query.QueryNode;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.QueryBuilder;
import com.pridevia.jcredo.sql.SQLSession;

import java.math.BigDecimal;
import java.util.List;

import javax.jdo.spi.PersistenceCapable;

/**
 * A literal of the filter or a value handed in from outside. Its SQL is made when the parts are
 * first read, so a constant that ends up as an IS NULL test or in a LIKE pattern binds nothing,
 * and bound values are added in the order their placeholders are read.
 */
class ConstantExpression extends Expression {

    private final Object value;

    ConstantExpression(SQLSession context, QueryNode node) {
        this(context, node.getValue());
    }

    ConstantExpression(SQLSession context, Object value) {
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
     * A boolean compared with nothing is a condition on its own and becomes an always true or
     * always false condition.
     */
    protected final List getParts() {
        if (!hasParts()) {
            // getPartner() is null when nothing is compared with this expression, and only then
            // does a Boolean render as a condition; the partner must be set before the first call,
            // since later calls reuse the parts.
            render(getPartner() == null);
        }
        return super.getParts();
    }

    /**
     * A number is negated here rather than in the SQL, where a negated placeholder has no type.
     */
    public final Expression unaryMinus() {
        if (value instanceof Number) {
            // Example: the Integer 5 becomes BigDecimal 5 and then -5, so a negated constant is
            // always a BigDecimal whatever its original type.
            BigDecimal n = value instanceof BigDecimal ? (BigDecimal) value
                    : new BigDecimal(value.toString());
            return new ConstantExpression(context, n.negate());
        }
        return super.unaryMinus();
    }

    /**
     * Renders the value now, as a value even if it is a boolean.
     */
    final void bindValue() {
        if (!hasParts()) {
            render(false);
        }
    }

    /**
     * A persistent object gives one part per object-id column, in the order of the key columns of
     * its class.
     */
    private final void render(boolean asCondition) {
        if (asCondition && value instanceof Boolean) {
            // asCondition is false when called from bindValue, so a Boolean there takes the value
            // branches below.
            addPart(((Boolean) value).booleanValue() ? trueCondition() : falseCondition());
        } else if (value instanceof PersistenceCapable) {
            // Each id value goes through toBuffer, so each one is bound or written on its own.
            Object[] keys = context.dissolveObjectId(value);
            for (int i = 0; i < keys.length; i++) {
                addPart(toBuffer(keys[i]));
            }
        } else {
            addPart(toBuffer(value));
        }
    }

    /**
     * Values are bound as parameters unless the query turned parameters off; then strings,
     * characters, numbers and booleans are written as literals by the dictionary, and other
     * values are still bound.
     */
    private final Buf toBuffer(Object v) {
        if (v == null) {
            // A null value writes the null literal and registers nothing on the select.
            return new Buf(getNullLiteral());
        }
        SqlQuery.SQLQueryExecutor executor = getExecutor();
        // Without an executor the value is always bound.
        if (executor != null && !executor.useParams) {
            DBDictionary dict = context.getDictionary();
            if (v instanceof String || v instanceof Character) {
                return new Buf(dict.getEscapedString(v.toString()));
            }
            if (v instanceof Number) {
                return new Buf(dict.formatNumber((Number) v));
            }
            if (v instanceof Boolean) {
                // The dictionary's boolean constant is returned as it is, without wrapping it in a
                // new Buf.
                return dict.getBooleanConst(((Boolean) v).booleanValue());
            }
        }
        // The value is registered at the moment its placeholder is made, which keeps registration
        // order the same as rendering order.
        context.getSelect().addUnboundValue(v, context.getFieldType(v));
        return new Buf(QueryBuilder.PLACEHOLDER);
    }
}
