package com.pridevia.jcredo.core;

import com.pridevia.util.ClassResolverInterface;

/**
 * Access to encode and decode {@link IDKey} instance to and from string.
 */
public interface ObjectIDEncoderDecoder {
    public String encode(IDKey oid);
    /**
     * May throw any exception, which the caller must handle.
     */
    public IDKey decode(String oidStr, ClassMetaData cmd, ClassResolverInterface cri) throws Exception;

}
