/*
 * A Plugin subclass whose key is its own Class object, loaded once by name and cached in a static
 * field; getKey hands that class to the Plugin base.
 */
package com.pridevia.jcredo.config;

public class JCAPlugin extends Plugin {
    public static final Class KEY = JCAPlugin.cachedKeyClass == null
            ? (JCAPlugin.cachedKeyClass = loadClass("com.pridevia.jcredo.config.JCAPlugin"))
            : JCAPlugin.cachedKeyClass;

    static Class cachedKeyClass;

    protected final Class getKey() {
        return KEY;
    }

    protected final String getProductName() {
        return "Enterprise";
    }

    static final Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error, so loadClass can run inside a static
            // field initialiser.
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

}
