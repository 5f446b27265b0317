/*
 * Splits a string of import declarations such as "import a.b.C; import d.*" into the names "a.b.C"
 * and "d.*". One parser keeps its tokenizer and name list across calls, fills the list on each
 * call, copies it into the returned array and clears it again. A malformed declaration empties the
 * list and throws JDOUserException.
 */
package com.pridevia.jcredo.query;

import java.util.ArrayList;

import javax.jdo.JDOUserException;

public class ImportParser {

    final Tokenizer lexer;
    final ArrayList imports;

    public ImportParser() {
        lexer = new Tokenizer();
        // Registers '*' as a word character, so a wildcard such as "d.*" ends in a word token and
        // passes the word check after the last dot.
        lexer.wordChars('*', '*');
        lexer.ordinaryDot();
        imports = new ArrayList(8);
    }

    /**
     * Clears first so a rejected string leaves no partial names behind for the next call.
     */
    private final void failImport() {
        imports.clear();
        throw new JDOUserException("Invalid import declaration");
    }

    public final String[] parseImports(final String importDef) {
        if (importDef == null) {
            return null;
        }

        lexer.setSource(importDef);
        imports.clear();

        final StringBuffer b = new StringBuffer(32);
        int t = lexer.nextToken();

        // -1: end of input, -3: word
        while (t != -1) {
            if (t != -3) {
                failImport();
            }

            if (!"import".equals(lexer.sval)) {
                failImport();
            }

            b.setLength(0);
            while (true) {
                if (lexer.nextToken() != -3) {
                    failImport();
                }

                b.append(lexer.sval);
                final int n = lexer.nextToken();
                // A declaration ends at ';' or at end of input, so the last one may omit its
                // semicolon.
                if (n == ';' || n == -1) {
                    imports.add(b.toString());
                    t = lexer.nextToken();
                    break;
                } else if (n == '.') {
                    b.append((char) n);
                } else {
                    failImport();
                }
            }
        }

        final String[] out = new String[imports.size()];
        imports.toArray(out);
        imports.clear();
        // A long result has grown the backing array, so it is trimmed back after the clear.
        if (out.length > 20) {
            imports.trimToSize();
        }
        return out;
    }

}
