/*
 * Defines the integer type codes that QueryParser assigns to nodes. QueryNode implements this
 * interface and uses the codes as indexes into its name and binding tables. Codes run
 * consecutively from 0 to 49, except 23, which has a name in TYPE_NAMES but no constant here.
 */
package com.pridevia.jcredo.query;

public interface TokenConstants {

    /**
     * 0 is also the type of any QueryNode whose type was never set.
     */
    final static int END = 0;
    final static int STRING = 1;
    final static int NUMBER = 2;

    final static int EQUAL = 3;
    final static int NOT_EQUAL = 4;
    final static int GREATER = 5;
    final static int GREATER_EQUAL = 6;
    final static int LESS = 7;
    final static int LESS_EQUAL = 8;

    final static int MUL = 9;
    final static int DIV = 10;
    final static int MOD = 11;
    final static int SUB = 12;
    final static int ADD = 13;

    final static int BIT_OR = 14;
    final static int BIT_AND = 15;
    final static int LOGIC_OR = 16;
    final static int LOGIC_AND = 17;

    final static int OPEN_BRACKET = 18;
    final static int CLOSE_BRACKET = 19;

    final static int ID = 20;
    final static int DOT = 21;
    final static int BOOLEAN = 22;

    final static int THIS = 24;
    final static int NULL = 25;

    final static int BIT_INVERT = 26;
    final static int L_SHIFT = 27;
    final static int R_SHIFT = 28;
    final static int XOR = 29;
    final static int NOT = 30;
    final static int CHAR = 31;

    final static int CONTAINS = 32;
    final static int STARTS_WITH = 33;
    final static int ENDS_WITH = 34;
    final static int CONTAINS_KEY = 35;
    final static int CONTAINS_VALUE = 36;
    final static int IS_EMPTY = 37;
    final static int REFLECT_EXEC = 38;
    /**
     * VAR and PARAM mark names the query context declares as variables or parameters; ID covers
     * every other plain name.
     */
    final static int VAR = 39;
    final static int PARAM = 40;
    final static int CAST = 41;

    final static int UNARY_MINUS = 42;
    final static int UNARY_PLUS = 43;

    final static int RESQ = 44; // resq expression (sql:expression)
    final static int STR_CONTAINS = 45;
    final static int UPPER_CASE = 46;
    final static int LOWER_CASE = 47;
    final static int MATCHES = 48;

    /**
     * Highest code: TYPE_NAMES and the 64-slot binding tables must cover it, so a new code needs a
     * name in matching order and must stay below 64.
     */
    final static int NOP = 49;

}
