/*
 * Holds one token of a query expression as a tree node: a type code from TokenConstants, an
 * optional value, and left and right children that the parser sets directly through
 * package-private fields. Static tables give each type a left and a right binding power, which
 * bindingDifference compares between two nodes. Trees can be flattened in pre-order or post-order
 * into any collection, or printed as nested XML-like text using TYPE_NAMES.
 */
package com.pridevia.jcredo.query;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;

public final class QueryNode implements Serializable, TokenConstants {

    /**
     * Indexed by type code, so the order must follow TokenConstants exactly: 50 names for codes 0
     * to 49, with "UNKNOWN" filling code 23, which has no constant.
     */
    private static final String[] TYPE_NAMES = {
        "END",
        "STRING",
        "NUMBER",
        "EQUAL",
        "NOT_EQUAL",
        "GREATER",
        "GREATER_EQUAL",
        "LESS",
        "LESS_EQUAL",
        "MUL",
        "DIV",
        "MOD",
        "SUB",
        "ADD",
        "BIT_OR",
        "BIT_AND",
        "LOGIC_OR",
        "LOGIC_AND",
        "OPEN_BRACKET",
        "CLOSE_BRACKET",
        "ID",
        "DOT",
        "BOOLEAN",
        "UNKNOWN",
        "THIS",
        "NULL",
        "BIT_INVERT",
        "L_SHIFT",
        "R_SHIFT",
        "XOR",
        "NOT",
        "CHAR",
        "CONTAINS",
        "STARTS_WITH",
        "ENDS_WITH",
        "CONTAINS_KEY",
        "CONTAINS_VALUE",
        "IS_EMPTY",
        "REFLECT_EXEC",
        "VAR",
        "PARAM",
        "CAST",
        "UNARY_MINUS",
        "UNARY_PLUS",
        "RESQ:",
        "STR_CONTAINS",
        "UPPER_CASE",
        "LOWER_CASE",
        "MATCHES",
        "NOP"
    };

    /**
     * Both tables are indexed by type code, and 64 slots cover codes 0 to 49. Codes the static
     * block never assigns keep 0 in both tables, like END.
     */
    private static final byte[] leftBinding = new byte[64];
    private static final byte[] rightBinding = new byte[64];

    private static final byte MAX_BINDING = 127;

    /**
     * Literals and names take HIGH_BINDING and prefix operators STD_BINDING; binary operators step
     * down from STD_BINDING, giving right powers from 90 for MUL to 40 for LOGIC_OR.
     */
    private static final byte HIGH_BINDING = 126;
    private static final byte STD_BINDING = 100;
    private static final byte LOW_BINDING = 10;

    static {

        setBindingPower(END, 0, false);
        setLogicalBindings();

        setBindingPower(NUMBER, HIGH_BINDING, true);
        setBindingPower(STRING, HIGH_BINDING, true);
        setBindingPower(ID, HIGH_BINDING, true);
        setBindingPower(THIS, HIGH_BINDING, true);
        setBindingPower(NULL, HIGH_BINDING, true);
        setBindingPower(BOOLEAN, HIGH_BINDING, true);
        setBindingPower(VAR, HIGH_BINDING, true); // same as parameter
        setBindingPower(PARAM, HIGH_BINDING, true); // same as parameter

        // DOT gets left 126 and right 101; CAST gets 122 on both sides because it is not left
        // associative.
        setBindingPair(DOT, HIGH_BINDING, STD_BINDING + 1); // binds very tightly
        setBindingPower(CAST, HIGH_BINDING - 4, false); // binds very tightly

        // Keyword calls get left 120 and right 126, a pair setBindingPower cannot produce, since
        // it only ever makes left equal to right or one higher.
        setBindingPair(STARTS_WITH, STD_BINDING + 20, HIGH_BINDING);
        setBindingPair(ENDS_WITH, STD_BINDING + 20, HIGH_BINDING);
        setBindingPair(IS_EMPTY, STD_BINDING + 20, HIGH_BINDING);
        setBindingPair(CONTAINS, STD_BINDING + 20, HIGH_BINDING);
        setBindingPair(CONTAINS_KEY, STD_BINDING + 20, HIGH_BINDING);
        setBindingPair(CONTAINS_VALUE, STD_BINDING + 20, HIGH_BINDING);
        setBindingPair(MATCHES, STD_BINDING + 20, HIGH_BINDING);
        setBindingPair(STR_CONTAINS, STD_BINDING + 20, HIGH_BINDING);
        setBindingPair(LOWER_CASE, STD_BINDING + 20, HIGH_BINDING);
        setBindingPair(UPPER_CASE, STD_BINDING + 20, HIGH_BINDING);

        setBindingPower(BIT_INVERT, STD_BINDING, false); // binds weaker as DOT
        setBindingPower(NOT, STD_BINDING, false);
        setBindingPower(UNARY_MINUS, STD_BINDING, false);
        setBindingPower(UNARY_PLUS, STD_BINDING, false);
        setBindingPower(RESQ, STD_BINDING, false);

        // Left-associative binary operators get right = power and left = power + 1, so MUL is
        // right 90 and left 91, while ADD is right 80 and left 81.
        setBindingPower(MUL, STD_BINDING - 10, true);
        setBindingPower(DIV, STD_BINDING - 10, true);
        setBindingPower(MOD, STD_BINDING - 10, true);
        setBindingPower(ADD, STD_BINDING - 20, true);
        setBindingPower(SUB, STD_BINDING - 20, true);

        setBindingPower(GREATER, STD_BINDING - 30, true);
        setBindingPower(GREATER_EQUAL, STD_BINDING - 30, true);
        setBindingPower(LESS, STD_BINDING - 30, true);
        setBindingPower(LESS_EQUAL, STD_BINDING - 30, true);

        setBindingPower(EQUAL, STD_BINDING - 35, true);
        setBindingPower(NOT_EQUAL, STD_BINDING - 35, true);

        setBindingPower(BIT_AND, STD_BINDING - 40, true);
        setBindingPower(XOR, STD_BINDING - 45, true);
        setBindingPower(BIT_OR, STD_BINDING - 50, true);

        setBindingPower(LOGIC_AND, STD_BINDING - 55, true);
        setBindingPower(LOGIC_OR, STD_BINDING - 60, true);

    }

    /**
     * Throws ArrayIndexOutOfBoundsException for any code outside 0 to 49.
     */
    public final static String typeName(final int n) {
        return TYPE_NAMES[n];
    }

    /**
     * With left_associative the left power is one higher, so power must stay at or below 126 to
     * fit a byte; NUMBER, with HIGH_BINDING, gets left 127 and right 126.
     */
    private final static void setBindingPower(final int type, final int power, final boolean left_associative) {
        rightBinding[type] = (byte) power;
        leftBinding[type] = (byte) (power + (left_associative ? 1 : 0));
    }

    private final static void setBindingPair(final int type, final int lbp, final int rbp) {
        leftBinding[type] = (byte) lbp;
        rightBinding[type] = (byte) rbp;
    }

    /**
     * Brackets are asymmetric: '(' is 10 on the left and 126 on the right, and ')' is 127 on the
     * left and 10 on the right.
     */
    private final static void setLogicalBindings() {
        leftBinding[OPEN_BRACKET] = LOW_BINDING;
        leftBinding[CLOSE_BRACKET] = MAX_BINDING;

        rightBinding[CLOSE_BRACKET] = LOW_BINDING;
        rightBinding[OPEN_BRACKET] = HIGH_BINDING;
    }

    /**
     * Set directly by the parser in this package; type starts at 0, which is END.
     */
    QueryNode left;
    QueryNode right;

    Object value;
    int type;

    public QueryNode() {}

    public final Object getValue() {
        return value;
    }

    public final int getType() {
        return type;
    }

    public final QueryNode getLeft() {
        return left;
    }

    public final QueryNode getRight() {
        return right;
    }

    /**
     * Subtracts the other node's right power from this node's left power: ADD against MUL gives 81
     * - 90 = -9, and MUL against ADD gives 91 - 80 = 11.
     */
    public final int bindingDifference(final QueryNode node) {
        return (leftBinding[this.type] - rightBinding[node.type]);
    }

    /**
     * Follows left children down to the leftmost descendant and returns this when there is no left
     * child; it never walks upward.
     */
    public final QueryNode getRoot() {
        QueryNode root = this;
        while (root.left != null) {
            root = root.left;
        }
        return root;
    }

    /**
     * A null collection is replaced by a new LinkedList, and a given one is appended to without
     * being cleared. For ADD with children 1 and 2, the order is 1, 2, ADD.
     */
    public final Collection toPostOrderList(Collection see) {
        if (see == null) {
            see = new LinkedList();
        }
        appendPostOrder(see);
        return see;
    }

    private final void appendPostOrder(final Collection see) {
        if (left != null) {
            left.appendPostOrder(see);
        }
        if (right != null) {
            right.appendPostOrder(see);
        }
        see.add(this);
    }

    /**
     * Same contract as toPostOrderList, but each node comes before its children: ADD, 1, 2.
     */
    public final Collection toPreOrderList(Collection see) {
        if (see == null) {
            see = new LinkedList();
        }
        appendPreOrder(see);
        return see;
    }

    private final void appendPreOrder(final Collection see) {
        see.add(this);
        if (left != null) {
            left.appendPreOrder(see);
        }
        if (right != null) {
            right.appendPreOrder(see);
        }
    }

    /**
     * Children are printed recursively inside <left> and <right>, and the value goes through its
     * own toString without escaping.
     */
    public final String toString() {
        final StringBuffer out = new StringBuffer();
        out.append("<node><type>").append(TYPE_NAMES[type]).append("</type>");

        if (value != null) {
            out.append("<value>").append(value).append("</value>");
        }

        if (left != null) {
            out.append("<left>");
            out.append(left);
            out.append("</left>");
        }

        if (right != null) {
            out.append("<right>");
            out.append(right);
            out.append("</right>");
        }

        out.append("</node>");
        return out.toString();
    }

    public final static QueryNode createTrueNode() {
        final QueryNode node = new QueryNode();
        node.type = BOOLEAN;
        node.value = Boolean.TRUE;
        return node;
    }
}
