package com.pridevia.jcredo.query;

import com.pridevia.util.Pair;

import java.io.StreamTokenizer;
import java.util.ArrayList;

import javax.jdo.JDOUserException;

/**
 * Parser for declaration lists separated by comma ',' or semicolon ';'.
 */
public class DeclarationParser {

    /**
     * One tokenizer per instance, so one parse at a time per parser.
     */
    final Tokenizer tokenizer = new Tokenizer();
    
    /** Pairs of type name (String) and declared name (String). */
    final ArrayList declarations;
    
    /**
     * Default public constructor.
     */
    public DeclarationParser() {
        tokenizer.ordinaryDot();
        this.declarations = new ArrayList(4);
    }
    
    private final void failDeclaration() {
        declarations.clear();
        throw new JDOUserException("Invalid declaration");
    }
    
    /**
     * Wrapper method for {@link #parseList}
     */
    public final Pair[] parseCommaSeparated(String decls) {
        return parseList(decls, ',');
    }

    /**
     * Wrapper method for {@link #parseList}
     */
    public final Pair[] parseSemicolonSeparated(String decls) {
        return parseList(decls, ';');
    }
    
    /**
     * Parses declarations of the form "dotted.type.Name name", separated by the
     * given separator.
     */
    private final Pair[] parseList(String declaration, char separator) {
        if (declaration == null) {
            return null;
        }
        
        tokenizer.setSource(declaration);
        int token;
        final StringBuffer fqn = new StringBuffer(32);
        
        // There is no update clause; the token is advanced inside the loop, including past the
        // separator.
        for (token = tokenizer.nextToken(); token != StreamTokenizer.TT_EOF;) {
            
            fqn.setLength(0);
            while (true) {
                
                // A word is expected
                if (token != StreamTokenizer.TT_WORD) {
                    failDeclaration();
                }

                fqn.append(tokenizer.sval);
                
                token = tokenizer.nextToken();
                // Dots are kept, so "java.util.List l; int n" gives ("java.util.List", "l") and
                // ("int", "n").
                if (token == '.') {
                    fqn.append    ((char) token);
                    token = tokenizer.nextToken();
                    continue; // chained nodes, eager
                }
                else if (token != StreamTokenizer.TT_WORD) {
                    failDeclaration();
                }
                else {
                    break; // leaf definition finished
                }
            }

            // tokenizer.sval still holds the declared name read at 1107.
            this.declarations.add( new Pair (
                fqn.toString(),
                tokenizer.sval
            ));
            
            // Either the end of input or the separator must follow
            token = tokenizer.nextToken();
            // A trailing separator is accepted, since the next read then gives end of input.
            if (token != StreamTokenizer.TT_EOF &&
                token != separator) {
                failDeclaration();
            }
            else {
                // Advance to next, skipping separator token
                token = tokenizer.nextToken();
            }
        }

        final Pair[] ordering = new Pair[this.declarations.size()];
        this.declarations.toArray( ordering );
        this.declarations.clear();
        
        // Releases a large backing array after a long declaration list.
        if (ordering.length > 10) {
            this.declarations.trimToSize();
        }
        return ordering;
    }

}
