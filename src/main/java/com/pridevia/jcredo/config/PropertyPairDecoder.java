package com.pridevia.jcredo.config;

import com.pridevia.config.Decoder;
import com.pridevia.util.StringParser;

/**
 * A decoder that converts string in to a PropertyPair.
 */
public class PropertyPairDecoder extends Decoder{
    /**
     * One parser is reset by setItem on every decode, so calls on the same decoder must not
     * overlap.
     */
    private final StringParser sp=new StringParser("", '=');

    /**
     * the string should be in the following format: <key>= <value>
     * @param o a String
     * @return the PropertyPair created.
     */
    public final Object decode(String o){
        sp.setItem(o);
        // The key is used as returned here; only the value is trimmed.
        String key=sp.nextElement();
        String value=sp.tillTheEnd().trim(); // skip blanks after the = sign
        PropertyPair pp=new PropertyPair(key, value);
        return pp;
    }
}
