/*
 * Deserializes objects, first resolving each class the standard way. Only when that fails does it
 * retry through a ClassResolver set up with a context class and an optional class loader. The
 * resolver is built on the first failure and reused for the rest of the stream. Without a context
 * class there is no retry, and the original ClassNotFoundException propagates.
 */
package com.pridevia.jcredo.util;

import com.pridevia.jcredo.core.ClassResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class ContextObjectInputStream extends ObjectInputStream {

    final Class contextClass;
    final ClassLoader classLoader;
    ClassResolver classResolver;

    public ContextObjectInputStream(
            final InputStream in,
            final Class contextClass
    )
            throws IOException {
        this(in, contextClass, null);
    }

    public ContextObjectInputStream(
            final InputStream in,
            final Class contextClass,
            final ClassLoader classLoader
    )
            throws IOException {
        super(in);
        this.contextClass = contextClass;
        this.classLoader = classLoader;
    }

    private final ClassResolver getClassResolver() {
        if (contextClass == null)
            return null;
        if (classResolver == null) {
            // With no loader given, the resolver's default constructor is used instead of the
            // loader-taking one.
            if (classLoader == null)
                classResolver = new ClassResolver();
            else
                classResolver = new ClassResolver(classLoader);
            classResolver.init((String[]) null, contextClass);
        }
        return classResolver;
    }

    protected final Class resolveClass(final ObjectStreamClass desc)
            throws
            ClassNotFoundException,
            IOException {
        try {
            return super.resolveClass(desc);
        }
        catch (ClassNotFoundException e) {
            // Any outcome other than a non-null class ends in the original exception being thrown.
            // That includes no resolver, a null result, or a ClassNotFoundException from the
            // resolver, so callers see the first failure's message.
            Class clazz;
            try {
                final ClassResolver classResolver = getClassResolver();
                if (classResolver == null)
                    throw e;
                clazz = classResolver.forName(desc.getName());
                if (clazz != null)
                    return clazz;
            }
            catch (ClassNotFoundException e1) {
            }
            throw e;
        }
    }

}
