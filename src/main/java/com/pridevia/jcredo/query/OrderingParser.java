package com.pridevia.jcredo.query;

import com.pridevia.util.Pair;

import java.io.StreamTokenizer;
import java.util.ArrayList;

import javax.jdo.JDOUserException;

/**
 * User ordering string parser. Parses a user string order for Query, and returns an
 * array of pairs describing the key field chains and their direction.
 */
public class OrderingParser {

    final Tokenizer tokenizer = new Tokenizer();
    
    /**
     * Pairs of a String[] key (the broken field chain) and a Boolean value
     * (true if 'ascending', false if 'descending').
     */
    final ArrayList orderings;
    
    /** Default public constructor. */
    public OrderingParser() {
        // The parser tests for '.' as its own token, so dots must not join words.
        tokenizer.ordinaryDot();
        orderings = new ArrayList(2);
    }
    
    private final void failOrdering() {
        // Partial results are dropped so the reused list is empty for the next parse.
        orderings.clear();
        throw new JDOUserException("Invalid ordering");
    }
    
    /**
     * Wrapper method for {@link #parseDelimited}
     */
    public final Pair[] parseOrdering(String ordering) {
        return parseDelimited(ordering, ',');
    }

    /**
     * Parse a JDOQL expression describing an ascending or descending
     * key, in the form
     * 
     * "key.value.field ascending|descending [, ...]"
     * 
     * Any other input throws an exception.
     * 
     * @param ordring The delimited order string.
     * @param delim The delimiter between ordering elements.
     */
    private final Pair[] parseDelimited(String ordring, char delim) {
        // null gives null, while an empty string gives an empty array.
        if (ordring == null) {
            return null;
        }
        
        tokenizer.setSource(ordring);
        int token;
        final ArrayList fields = new ArrayList(4);
        for (token = tokenizer.nextToken(); token != StreamTokenizer.TT_EOF; token = tokenizer.nextToken()) {
        
            // An identifier should follow: start
            if (token != StreamTokenizer.TT_WORD) {
                failOrdering();
            }
            
            // Identifier
            fields.add(tokenizer.sval);
            token = tokenizer.nextToken();
            
            // The loop update reads the next token, which must be another word of the chain.
            if (token == '.') {
                continue;
            }
            
            // A word should follow
            if (token != StreamTokenizer.TT_WORD) {
                failOrdering();
            }
            
            // field name.field etc.
            final Object[] fieldNames = fields.toArray( new String[fields.size()] );
            final String order = tokenizer.sval;
            
            // Invalid ordering definition
            if (!"ascending".equals(order) &&
                !"descending".equals(order)) {
                failOrdering();
            }
            
            // Either the end of input or the delimiter must follow
            token = tokenizer.nextToken();
            // A trailing delimiter is accepted, because the loop then sees end of input.
            if (token != StreamTokenizer.TT_EOF &&
                token != delim) {
                failOrdering();
            }
            
            this.orderings.add(
                new Pair(fieldNames, 
                         Boolean.valueOf("ascending".equals(order))
                        ));

            fields.clear();
        }
        
        final Pair[] result = new Pair[orderings.size()];
        orderings.toArray( result );
        orderings.clear();
        
        // Releases a large backing array after a long ordering list.
        if (result.length > 10) {
            orderings.trimToSize();
        }
        return result;
    }


}
