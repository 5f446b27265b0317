package com.pridevia.jcredo.sql;

import java.io.Serializable;

/**
 * A SQLOperator represents a SQL operation such as "=" or "+".
 * <p>
 * Examples:
 * <p>
 * <ul>
 * <li>EQUALS (=)</li>
 * <li>ADD (+)</li>
 * <li>AND</li>
 * </ul>
 */
public final class SqlOperator implements Serializable
{

    /**
     * Instances of this class are immutable. Effectively, final members.
     */
    final String operation;

    /**
     * Instances of this class are immutable. Effectively, final members.
     */
    final int priority;

    /**
     * Instances of this class are immutable. Effectively, final members.
     */
    final boolean binary;

    /**
     * Creates a SQLOperator.
     *
     * @param operation The symbol of the operation.
     * @param priority The precedence; higher values bind tighter.
     * @param binary True if this is a binary operator.
     */
    private SqlOperator(String operation, int priority, boolean binary)
    {
        this.operation = operation;
        this.priority = priority;
        this.binary = binary;
    }

    /**
     * Higher priority binds tighter: OR 90 < AND 100 < comparisons 200 < ADD, SUBTRACT and NOT 300
     * < MULTIPLY and DIVIDE 1000. JoinSqlBuilder compares a condition's priority with AND's to
     * decide whether it needs parentheses before " AND " is added.
     */
    public final static SqlOperator AND = new SqlOperator("AND", 100, true);

    public final static SqlOperator OR = new SqlOperator("OR", 90, true);

    public final static SqlOperator EQ = new SqlOperator("=", 200, true);

    public final static SqlOperator NE = new SqlOperator("<>", 200, true);

    public final static SqlOperator LT = new SqlOperator("<", 200, true);

    public final static SqlOperator LE = new SqlOperator("<=", 200, true);

    public final static SqlOperator GT = new SqlOperator(">", 200, true);

    public final static SqlOperator GE = new SqlOperator(">=", 200, true);

    public final static SqlOperator LIKE = new SqlOperator("LIKE", 200, true);

    public final static SqlOperator IS = new SqlOperator("IS", 200, true);

    public final static SqlOperator ADD = new SqlOperator("+", 300, true);

    public final static SqlOperator SUBTRACT = new SqlOperator("-", 300, true);

    public final static SqlOperator DIVIDE = new SqlOperator("/", 1000, true);

    public final static SqlOperator MULTIPLY = new SqlOperator("*", 1000, true);

    /**
     * Integer.MAX_VALUE is never lower than any other priority, so a priority comparison never
     * puts NONE or COMMA in parentheses.
     */
    public final static SqlOperator NONE = new SqlOperator("", Integer.MAX_VALUE, false);

    public final static SqlOperator COMMA = new SqlOperator(",", Integer.MAX_VALUE, true);

    /**
     * -1 is below every other priority, so a comparison against AND always puts MOD and NEGATE in
     * parentheses.
     */
    public final static SqlOperator MOD = new SqlOperator("MOD", -1, true);

    public final static SqlOperator NOT = new SqlOperator("NOT", 300, false);

    /**
     * NEGATE and SUBTRACT share the symbol "-" and differ only in priority and binary, so the
     * symbol alone does not identify the operator.
     */
    public final static SqlOperator NEGATE = new SqlOperator("-", -1, false);

    public final String toString()
    {
        StringBuffer sb = new StringBuffer("SQLOperation[");
        sb.append("operation:").append(operation).append(", priority:").append(priority);
        sb.append(", binary:").append(binary).append("]");
        return sb.toString();
    }
}
