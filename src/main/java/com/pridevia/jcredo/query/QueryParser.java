/*
 * Turns query text from a Tokenizer into a stream of QueryNode objects, one per nextNode call,
 * without linking them into a tree. Each read uses lookahead and pushBack to join multi-character
 * operators, and asks the QueryImpl context to tell calls, casts, variables and parameters apart.
 * The node last returned stays in current: it decides whether '+' or '-' is a sign, and strict
 * JDOQL checks compare it with the new node. reset clears it before a new expression.
 */
package com.pridevia.jcredo.query;

import com.pridevia.util.IntegerProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOUserException;

public class QueryParser {

    /**
     * Names that get their own token type, but only when followed by '('; several spellings share
     * RESQ and STR_CONTAINS.
     */
    private static final Map tokenByWord = createKeywordTokens();
    /**
     * Java modifier words that strict mode rejects when they appear as a plain ID.
     */
    private static final Set modifierWords = createModifierWords();

    final Tokenizer lexer;
    final QueryImpl context;

    /**
     * Node returned by the latest nextNode call, or null at the start of an expression.
     */
    QueryNode current;

    private static final Map createKeywordTokens() {
        final Map map = new HashMap();
        map.put("endsWith", IntegerProvider.get(TokenConstants.ENDS_WITH));
        map.put("startsWith", IntegerProvider.get(TokenConstants.STARTS_WITH));
        map.put("contains", IntegerProvider.get(TokenConstants.CONTAINS));
        map.put("containsKey", IntegerProvider.get(TokenConstants.CONTAINS_KEY));
        map.put("containsValue", IntegerProvider.get(TokenConstants.CONTAINS_VALUE));
        map.put("isEmpty", IntegerProvider.get(TokenConstants.IS_EMPTY));

        map.put("resq:", IntegerProvider.get(TokenConstants.RESQ));
        map.put("RESQ:", IntegerProvider.get(TokenConstants.RESQ));
        map.put("sql:", IntegerProvider.get(TokenConstants.RESQ));
        map.put("SQL:", IntegerProvider.get(TokenConstants.RESQ));
        map.put("strContains", IntegerProvider.get(TokenConstants.STR_CONTAINS));
        map.put("stringContains", IntegerProvider.get(TokenConstants.STR_CONTAINS));
        map.put("toUpperCase", IntegerProvider.get(TokenConstants.UPPER_CASE));
        map.put("toLowerCase", IntegerProvider.get(TokenConstants.LOWER_CASE));
        map.put("matches", IntegerProvider.get(TokenConstants.MATCHES));

        return map;
    }

    private static final Set createModifierWords() {
        final Set words = new HashSet();
        words.add("new");
        words.add("final");
        words.add("static");
        words.add("void");
        words.add("private");
        words.add("protected");
        words.add("public");
        return words;
    }

    public QueryParser(Tokenizer lexer, QueryImpl queryDef) {
        this.lexer = lexer;
        this.context = queryDef;
    }

    /**
     * Makes the next '+' or '-' read as a sign, as at the very start of input.
     */
    final void reset() {
        current = null;
    }

    /**
     * A '+' or '-' is a sign after nothing, a comparison, a binary arithmetic, logical or bitwise
     * operator, '!', a cast or '('. After '~', a shift
     * or another sign it is a sign only when strict JDOQL is off. After anything else, such as an
     * operand or ')', it is binary. For example, "x * -1" gives MUL then UNARY_MINUS, while "x -1"
     * gives SUB.
     */
    private final boolean allowsUnaryNode() {
        // No previous node means the start of an expression.
        if (current == null) {
            return true;
        }

        switch (current.type) {
            case TokenConstants.EQUAL:
            case TokenConstants.NOT_EQUAL:
            case TokenConstants.GREATER:
            case TokenConstants.GREATER_EQUAL:
            case TokenConstants.LESS:
            case TokenConstants.LESS_EQUAL:
            case TokenConstants.MUL:
            case TokenConstants.DIV:
            case TokenConstants.MOD:
            case TokenConstants.OPEN_BRACKET:
            case TokenConstants.ADD:
            case TokenConstants.SUB:
            case TokenConstants.LOGIC_AND:
            case TokenConstants.LOGIC_OR:
            case TokenConstants.BIT_AND:
            case TokenConstants.BIT_OR:
            case TokenConstants.XOR:
            case TokenConstants.NOT:
            case TokenConstants.CAST:
                return true;
            case TokenConstants.BIT_INVERT:
            case TokenConstants.L_SHIFT:
            case TokenConstants.R_SHIFT:
                return !context.isStrictJdoql();
            case TokenConstants.UNARY_MINUS:
            case TokenConstants.UNARY_PLUS:
                return !context.isStrictJdoql();

            default:
                return false;
        }
    }

    /**
     * Always throws, so its declared return value is never produced; the message includes the
     * offending node's text.
     */
    private final JDOUserException rejectUnsupported() {
        throw new JDOUserException("Node >>" + current +
                "<< is not supported unless option 'com.pridevia.jcredo.query.strictJDOQL' is set to false");
    }

    /**
     * Runs after current holds the new node, with prev as the node before it. With strict JDOQL
     * on, it rejects a modifier word read as an ID, '~', shifts, exec: calls, and a sign that
     * directly follows another sign; with strict JDOQL off, nothing is checked.
     */
    private final void checkStrict(QueryNode prev) {
        if (this.current == null) {
            return;
        }

        if (context.isStrictJdoql()) {
            switch (this.current.type) {
                case TokenConstants.ID:
                    if (modifierWords.contains(this.current.value)) {
                        rejectUnsupported();
                    }
                    break;
                case TokenConstants.BIT_INVERT:
                case TokenConstants.L_SHIFT:
                case TokenConstants.R_SHIFT:
                case TokenConstants.REFLECT_EXEC: {
                    // just throw
                    rejectUnsupported();
                    break;
                }
                case TokenConstants.UNARY_MINUS:
                case TokenConstants.UNARY_PLUS:
                    if (prev != null) {
                        if (prev.type == TokenConstants.UNARY_MINUS || prev.type == TokenConstants.UNARY_PLUS) {
                            rejectUnsupported();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Order matters: readNode runs while current still holds the previous node, which
     * allowsUnaryNode reads to classify '+' and '-', and checkStrict runs only after current is
     * replaced because its error prints current.
     */
    public final QueryNode nextNode() {
        final QueryNode prev = this.current;
        this.current = readNode();

        checkStrict(prev);
        return this.current;
    }

    /**
     * Reads exactly one node, consuming one to three tokens; lookahead that does not belong to the
     * node is pushed back.
     */
    private final QueryNode readNode() {
        final Tokenizer lexer = this.lexer;
        final int token = lexer.nextToken();

        final QueryNode node = new QueryNode();
        int type = -1;

        switch (token) {
            case -3: { // word
                final String word = lexer.sval;
                // Literal words are matched first, so true, false, this and null never become IDs,
                // variables or parameters.
                if ("true".equals(word) || "false".equals(word)) {
                    type = TokenConstants.BOOLEAN;
                    node.value = Boolean.valueOf(word);
                } else if ("this".equals(word)) {
                    type = TokenConstants.THIS;
                } else if ("null".equals(word)) {
                    type = TokenConstants.NULL;
                } else {
                    // Peeks one token to see whether the word is a call, then pushes it back so
                    // the '(' is read as the following node.
                    final boolean isCall = (lexer.nextToken() == '(');
                    lexer.pushBack();

                    if (isCall) {
                        final Number id = (Number) tokenByWord.get(word);
                        if (id != null) {
                            type = id.intValue();
                        } else if (word.startsWith("exec:")) {
                            type = TokenConstants.REFLECT_EXEC;
                            node.value = word.substring("exec:".length());
                        } else {
                            node.value = word;
                        }
                    } else if (context != null && context.hasVariable(word)) {
                        type = TokenConstants.VAR;
                        node.value = word;
                    } else if (context != null && context.hasParameter(word)) {
                        type = TokenConstants.PARAM;
                        node.value = word;
                    } else {
                        type = TokenConstants.ID;
                        node.value = word;
                    }
                }
                break;
            }

            case -2: // number
                type = TokenConstants.NUMBER;
                node.value = lexer.nval;
                break;
            // A '\n' token ends the expression as END.
            case '\n':
                type = TokenConstants.END;
                break;
            case '!': {
                if (lexer.nextToken() == '=') {
                    type = TokenConstants.NOT_EQUAL;
                } else {
                    lexer.pushBack();
                    type = TokenConstants.NOT;
                }
                break;
            }
            case '%':
                type = TokenConstants.MOD;
                break;
            // Tries to read "(Name)" as a cast. If the next token is a word that is neither a
            // variable nor a parameter, a ')' follows, and the context resolves the word to a
            // class, the node is a CAST holding that Class and all three tokens are consumed. So
            // "(String) x" starts with a CAST, while "(a)" with a declared variable a, or a word
            // that resolves to no class, gives OPEN_BRACKET.
            case '(': {
                final int next = lexer.nextToken();
                final String word = lexer.sval;
                if (next == -3 && context != null) {
                    final boolean plainWord = !context.hasVariable(word) && !context.hasParameter(word);
                    if (plainWord) {
                        // "(Name)" is a cast when the name resolves to a class
                        if (lexer.nextToken() == ')') {
                            final Class castType = context.resolveClass(word);
                            if (castType != null) {
                                node.value = castType;
                                type = TokenConstants.CAST;
                                break;
                            }
                        }
                        // The cast attempt read past the word, so the word is handed back by value
                        // in addition to the pushBack below.
                        lexer.pushBackValue(word);
                    }
                }
                // Without a context, or when the token after '(' is not a word, this is an
                // ordinary bracket.
                if (type < 0) {
                    type = TokenConstants.OPEN_BRACKET;
                    lexer.pushBack();
                }
                break;
            }

            case ')':
                type = TokenConstants.CLOSE_BRACKET;
                break;
            case '*':
                type = TokenConstants.MUL;
                break;
            case '+': {
                // The choice depends on current, which here is still the previous node.
                if (allowsUnaryNode()) {
                    type = TokenConstants.UNARY_PLUS;
                } else {
                    type = TokenConstants.ADD;
                }
                break;
            }

            case '-': {
                if (allowsUnaryNode()) {
                    type = TokenConstants.UNARY_MINUS;
                } else {
                    type = TokenConstants.SUB;
                }
                break;
            }

            case '.':
                type = TokenConstants.DOT;
                break;
            case '/':
                type = TokenConstants.DIV;
                break;
            case '\"':
                type = TokenConstants.STRING;
                node.value = lexer.sval;
                break;
            case '\'':
                type = TokenConstants.CHAR;
                if (lexer.sval.length() > 1) {
                }
                // Only the first character of the quoted text is kept, so 'ab' gives 'a'.
                node.value = new Character(lexer.sval.charAt(0));
                break;
            // A lone '=' is rejected as assignment; the token after it is consumed either way.
            case '=':
                final int n = lexer.nextToken();
                if (n != '=') {
                    throw new JDOUserException("Can not use assigment in query!");
                }
                type = TokenConstants.EQUAL;
                break;
            // One token of lookahead joins "<=" and "<<"; anything else is pushed back and '<'
            // stands alone. '>' below follows the same pattern.
            case '<': {
                final int next = lexer.nextToken();
                if (next == '=') {
                    type = TokenConstants.LESS_EQUAL;
                } else if (next == '<') {
                    type = TokenConstants.L_SHIFT;
                } else {
                    lexer.pushBack();
                    type = TokenConstants.LESS;
                }
                break;
            }

            case '>': {
                final int next = lexer.nextToken();
                if (next == '=') {
                    type = TokenConstants.GREATER_EQUAL;
                } else if (next == '>') {
                    type = TokenConstants.R_SHIFT;
                } else {
                    lexer.pushBack();
                    type = TokenConstants.GREATER;
                }
                break;
            }

            case '~':
                type = TokenConstants.BIT_INVERT;
                break;
            case '^':
                type = TokenConstants.XOR;
                break;
            // "||" and "&&" are logical; a single '|' or '&' is bitwise, and the peeked token is
            // returned to the lexer.
            case '|': {
                final int next = lexer.nextToken();
                if (next == '|') {
                    type = TokenConstants.LOGIC_OR;
                } else {
                    lexer.pushBack();
                    type = TokenConstants.BIT_OR;
                }
                break;
            }

            case '&': {
                final int next = lexer.nextToken();
                if (next == '&') {
                    type = TokenConstants.LOGIC_AND;
                } else {
                    lexer.pushBack();
                    type = TokenConstants.BIT_AND;
                }
                break;
            }

        }

        // Any token without a case here, including end of input (-1), leaves type at -1, so the
        // node keeps its default type 0, END.
        if (type >= 0) {
            node.type = type;
        }

        return node;
    }
}
