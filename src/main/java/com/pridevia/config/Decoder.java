/*
 * Converts element text into a mutator argument. CfgReader instantiates subclasses reflectively,
 * and ClassMapper.decode calls decode only for the exact class a subclass is bound to.
 */
package com.pridevia.config;

/**
 * Turns the text of a configuration element into the object that its mutator takes. A decoder is
 * bound to the class it produces by a <code>decoder</code> entry of the ClassMapper's
 * <code>Decoders</code> element, and CfgReader creates it through this constructor.
 */
public abstract class Decoder {
    public Decoder() {}

    /**
     * @param s the element text
     * @return the decoded object, which is handed to the mutator
     */
    public abstract Object decode(String s);
}
