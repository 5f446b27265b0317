/*
 * Converts a glob-style pattern to SQL LIKE form, turning * into % and ? into _, with a backslash
 * making the next character literal. The private constructor leaves only the static method.
 */
package com.pridevia.jcredo.dbschema;

public class SimpleRegExprHandler {

    private static char NO_CHAR = 0;

    private SimpleRegExprHandler() {
    }


    public static String replaceWildCards(String pRegExpr) {
        StringBuffer result = new StringBuffer(pRegExpr.length());
        char current = NO_CHAR;
        char last;

        // Scan the regexp constant...
        for (int i = 0; i < pRegExpr.length(); i++) {
            last = current;
            current = pRegExpr.charAt(i);
            // Tracing a\*b?: the backslash is skipped and the * after it is copied as is, giving
            // a*b_. Resetting current means a doubled backslash yields one backslash, and a
            // trailing lone backslash is dropped.
            if (last == '\\') {
                result.append(current);
                current = NO_CHAR;
            } else if (current == '\\') {
                continue;
            } else {
                if (current == '*') {
                    current = '%';
                } else if (current == '?') {
                    current = '_';
                }
                result.append(current);
            }
        }
        return result.toString();
    }

}
