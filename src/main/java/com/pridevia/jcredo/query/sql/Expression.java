/*
 * Holds the SQL buffers for one filter term, one buffer per column, and turns comparisons between
 * two terms into buffer pushes and operator calls on the session's select. Arithmetic and unary
 * minus build new expressions from the first buffer of each side. compare pairs the buffers column
 * by column and joins the pairs with AND. Subclasses override getParts, the constant checks, cast
 * and getValue. The partner link is set only while compare runs, so that an overridden getParts
 * can see the other side.
 */
package com.pridevia.jcredo.query.sql;

import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.JoinSqlBuilder;
import com.pridevia.jcredo.sql.QueryBuilder;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.SqlOperator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.jdo.JDOUnsupportedOptionException;

class Expression {

    protected SQLSession context;
    /**
     * Created lazily by addPart; null and empty both mean there are no parts, which hasParts
     * checks.
     */
    protected List parts;
    /**
     * The opposite side of the compare in progress; null outside compare.
     */
    private Expression partner;

    /**
     * Always-false SQL, used for constant filters and for a not-equals between two nulls.
     */
    static final Buf falseCondition() {
        return new Buf("7=0");
    }

    /**
     * Always-true SQL, used for constant filters and for an equals between two nulls.
     */
    static final Buf trueCondition() {
        return new Buf("0=0");
    }

    public Expression(SQLSession context) {
        this.context = context;
    }

    protected void addPart(Buf b) {
        if (parts == null) {
            parts = new LinkedList();
        }
        parts.add(b);
    }

    protected final SqlQuery.SQLQueryExecutor getExecutor() {
        return (SqlQuery.SQLQueryExecutor) context.getUserValue(SqlQuery.SQLQueryExecutor.executorKey);
    }

    protected final String getNullLiteral() {
        return "NULL";
    }

    protected final boolean hasParts() {
        return parts != null && !parts.isEmpty();
    }

    protected List getParts() {
        return parts;
    }

    protected Expression cast(Class target) {
        throw new JDOUnsupportedOptionException("Casting 'simple' data is not supported");
    }

    public Object getValue() {
        throw new JDOUnsupportedOptionException("getValue must be called on constants only");
    }

    protected boolean isConstant() {
        return false;
    }

    protected boolean isBooleanConstant() {
        return isConstant() && getValue() instanceof Boolean;
    }

    /**
     * Requires at least one part; a null or empty part list makes this throw.
     */
    protected final Buf getFirstPart() {
        return (Buf) getParts().get(0);
    }

    /**
     * Tests only the first column and pushes the result as one finished condition, for example
     * column a with eq false gives a IS NOT NULL.
     */
    public final void appendIsNull(boolean eq) {
        String nullLiteral = getNullLiteral();
        String op = eq ? " IS " : " IS NOT ";
        Buf b = new Buf(SqlOperator.IS).append(getFirstPart()).append(op).append(nullLiteral);
        context.getSelect().pushBuffer(b);
    }

    /**
     * Any code not listed yields the text ERROR, including 11, which applyArithmetic renders as
     * MOD instead.
     */
    private static final String operatorSymbol(int op) {
        switch (op) {
            case 9:
                return "*";
            case 10:
                return "/";
            case 12:
                return "-";
            case 13:
                return "+";
            default:
                return "ERROR";
        }

    }

    /**
     * Code 11 renders as MOD (a,b); the others render infix without spaces and grouped, such as (a*b).
     */
    public Expression applyArithmetic(int type, Expression right) {
        // The result gets two parts: mul, which the switch fills, and left. For a code outside 9
        // to 13, mul stays empty and left is this expression's own first buffer.
        Expression rc = new Expression(context);
        Buf mul = new Buf();
        rc.addPart(mul);
        Buf left = getFirstPart();
        Buf r = right.getFirstPart();
        switch (type) {
        case 9:
        case 10:
        case 12:
        case 13: {
            left = mul.append("(").append(left).append(operatorSymbol(type)).append(r).append(")");
            break;
        }
        case 11: {
            left = mul.append("MOD (").append(left).append(",").append(r).append(")");
            break;
        }
        }
        rc.addPart(left);
        return rc;
    }

    /**
     * Negates the text itself: a leading minus is removed rather than doubled, so -x gives x and x
     * gives -x. Only the trimmed first part is kept.
     */
    public Expression unaryMinus() {
        Expression rc = new Expression(context);
        Buf mul = new Buf();
        rc.addPart(mul);
        String left = getFirstPart().toString().trim();
        if (left.length() > 0 && left.charAt(0) == '-') {
            left = left.substring(1);
        } else {
            mul.append("-");
        }
        mul.append(left);
        return rc;
    }

    protected final Expression getPartner() {
        return partner;
    }

    /**
     * Copies the other expression's link, which is non-null only while that expression is inside
     * compare.
     */
    protected final void copyPartner(Expression other) {
        this.partner = other.partner;
    }

    /**
     * Adds one part per column in column order, and compare depends on that order to pair columns.
     */
    protected final void addColumns(Column[] columns) {
        QueryBuilder select = context.getSelect();
        for (int i = 0; i < columns.length; i++) {
            addPart(select.newColumnBuffer(columns[i]));
        }
    }

    /**
     * Pairs the parts by position and stops at the end of the shorter list. Each pair is pushed
     * and an operator is applied; from the second pair on, the result is ANDed with the earlier
     * one, so a two-column key gives a1=b1 AND a2=b2. A code outside 3 to 8 pushes the pair
     * without applying an operator.
     */
    public void  compare(int tokenType, Expression right) {
        JoinSqlBuilder select = context.getSelect();
        Expression left = this;
        left.partner = right;
        right.partner = left;
        Iterator lp = left.getParts().iterator();
        Iterator rp = right.getParts().iterator();
        int i = 0;
        while (lp.hasNext() && rp.hasNext()) {
            Buf lb = (Buf) lp.next();
            Buf rb = (Buf) rp.next();
            select.pushBuffers(lb, rb);
            switch (tokenType) {
            case 3:
                select.applyEquals();
                break;
            case 4:
                select.applyNotEquals();
                break;
            case 5:
                select.applyGreaterThan();
                break;
            case 6:
                select.applyBetweenStart();
                break;
            case 7:{
                select.applyLessThan();
                break;
            }
            case 8:{
                select.applyIn();
                break;
            }
            }
            if (i > 0) {
                select.joinAnd();
            }
            i++;
        }
        left.partner = right.partner = null;
    }

}
