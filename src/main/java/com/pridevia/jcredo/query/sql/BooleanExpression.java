/*
 * Wraps a filter condition so that AND, OR and NOT can be applied to it. In the general case each
 * combination first pushes its operands onto the select through ensureCondition, then asks the
 * select to join them, and returns a new literal instance that stands for the combined condition.
 * A literal instance has no parts and only marks that its condition is already on the select. A
 * wrapping instance defers to its operand, and a condition instance holds one SQL buffer of its
 * own. fromExpression turns raw, constant Boolean and existing boolean expressions into this type
 * and rejects any other expression.
 */
package com.pridevia.jcredo.query.sql;

import com.pridevia.jcredo.query.QueryNode;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.SQLSession;

import java.util.List;

import javax.jdo.JDOUserException;

final class BooleanExpression extends Expression {

    private final Expression operand;
    /**
     * True only for the context-only constructor; such an instance has no parts, and
     * ensureCondition treats it as already pushed.
     */
    private final boolean isLiteral;
    /**
     * Set when the operand is a VariableExpression; combineAnd then neither pushes nor joins.
     */
    private boolean wrapsCompare;
    /**
     * Guards ensureCondition so that a condition is pushed onto the select at most once.
     */
    private boolean normalized;

    public BooleanExpression(SQLSession context) {
        super(context);
        isLiteral = true;
        operand = null;
    }

    public BooleanExpression(Expression operand) {
        super(operand.context);
        this.operand = operand;
        wrapsCompare = operand instanceof VariableExpression;
        isLiteral = false;
    }

    public BooleanExpression(SQLSession context, Buf condition) {
        super(context);
        addPart(condition);
        this.operand = null;
        isLiteral = false;
    }

    /**
     * A raw expression is first turned into its condition form, and a constant Boolean is wrapped.
     * Any other value must already be a BooleanExpression, and a null input passes through the
     * cast as null. A non-boolean expression surfaces as a JDOUserException, not as a
     * ClassCastException.
     */
    static final BooleanExpression fromExpression(Expression e) {
        if (e instanceof RawExpression) {
            e = ((RawExpression) e).toCondition();
        }
        if (e != null && e.isBooleanConstant()) {
            e = new BooleanExpression(e);
        } else {
            try {
                return (BooleanExpression) e;
            } catch (ClassCastException cc) {
                throw new JDOUserException("Invalid boolean expression", cc);
            }
        }
        return (BooleanExpression) e;
    }

    public final Expression applyArithmetic(int tokenType, Expression e) {
        throw new JDOUserException("Boolean expression cannot participate in math operations");
    }

    /**
     * When both sides wrap variable compares, the right side is returned and nothing is joined.
     * When only one side does, a new literal is returned and neither side is pushed. Otherwise
     * both conditions are pushed, left first, and the select joins them with AND.
     */
    public final BooleanExpression combineAnd(Expression e) {
        BooleanExpression b = fromExpression(e);
        if (wrapsCompare || b.wrapsCompare) {
            if (!wrapsCompare || !b.wrapsCompare) {
                return new BooleanExpression(context);
            }
            return b;
        } else {
            ensureCondition();
            b.ensureCondition();
            context.getSelect().joinAnd();
            return new BooleanExpression(context);
        }
    }

    /**
     * Returns this instance rather than a new literal; its normalized flag stays set, so a later
     * ensureCondition pushes nothing a second time.
     */
    public final BooleanExpression not() {
        ensureCondition();
        fromExpression(operand);
        context.getSelect().applyNot();
        return this;
    }

    /**
     * Has no variable case: the left condition is pushed before the right one is converted and
     * pushed, and the select then joins them with OR.
     */
    public final BooleanExpression combineOr(Expression e) {
        ensureCondition();
        BooleanExpression b = fromExpression(e);
        b.ensureCondition();
        context.getSelect().joinOr();
        return new BooleanExpression(context);        
    }

    /**
     * A literal has nothing to compare, so any compare against one is rejected. The partner, which
     * Expression.compare sets for the length of its run, must itself convert to a boolean. With no
     * own parts, the operand's parts are used.
     */
    protected final List getParts() {
        if (isLiteral) {
            throw new JDOUserException("Double compare is not supported");
        }
        fromExpression(getPartner());
        if (!super.hasParts()) {
            return operand.getParts();
        }
        return super.getParts();
    }

    /**
     * Only codes 3 and 4 are accepted, which Expression.compare maps to equals and not-equals. Any
     * other code raises an error naming the token.
     */
    public final void compare(int tokenType, Expression e) {
        switch (tokenType) {
            case 3:
            case 4: {
                super.compare(tokenType, e);
                break;
            }
            default: {
                throw new JDOUserException(String.valueOf(new StringBuffer("Invalid compare type ")
                        .append(QueryNode.typeName(tokenType))
                        .append(" for boolean expression")));
            }
        }
    }

    /**
     * For an operand that is not an OrderByClause, the first part, its own or the operand's
     * through getParts, is pushed onto the select. An OrderByClause operand is instead compared
     * with TRUE when it is a Boolean constant; otherwise only its getParts is called.
     */
    public final BooleanExpression ensureCondition() {
        if (normalized) {
            return this;
        }
        if (isLiteral) {
            return this;
        }
        Buf condition;
        if (!(operand instanceof OrderByClause)) {
            condition = getFirstPart();
            context.getSelect().pushBuffer(condition);
        } else {
            if (operand.isBooleanConstant()) {
                operand.compare(
                        3,
                        new ConstantExpression(context, Boolean.TRUE));
            } else {
                operand.getParts();
            }
        }
        normalized = true;
        return this;
    }

    /**
     * Builds a condition instance around an always-true or always-false comparison, so that a
     * constant filter still yields valid SQL.
     */
    public static final BooleanExpression fromConstant(SQLSession context, boolean b) {
        return new BooleanExpression(context, b ? trueCondition() : falseCondition() );
    }

}
