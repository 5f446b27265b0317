/*
 * Holds one typed configuration property: a non-null key, a value class limited to String,
 * Boolean, Integer or Pair, and the value itself. The value comes from the constructor, from
 * setVal and its int and boolean helpers, or from fromProps, which converts a string from a
 * Properties object into the value class. Once a value exists and fromProps has seen the
 * override-forbidden flag set, later fromProps calls leave the property alone. The allowed Class
 * objects are loaded by name on first use and cached in static fields shared by all instances.
 */
package com.pridevia.jcredo.config;

import com.pridevia.util.Equals;
import com.pridevia.util.IntegerProvider;

import java.util.Properties;

import javax.jdo.JDOUserException;

/**
 * Holds key-value config data. Key - String, value - Object - typically String, Integer or
 * Boolean.
 * 
 */
final class JDOProperty {
    /**
     * Built for each instance from the static class caches, loading each class the first time any
     * instance needs it.
     */
    final Class[] supportedTypes = { stringClass == null ? (stringClass = loadClass("java.lang.String"))
            : stringClass,
            booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean"))
                    : booleanClass,
            integerClass == null ? (integerClass = loadClass("java.lang.Integer"))
                    : integerClass, pairClass == null ? (pairClass = loadClass("com.pridevia.util.Pair"))
                    : pairClass };

    String key;

    Object val;

    Class valClazz;

    private boolean overrideForbidden;

    /**
     * @param key
     *            Proeprty key.
     * @param valClazz
     *            Property value class.
     */
    JDOProperty(String key, Class valClazz) {
        if (key == null) {
            throw new IllegalArgumentException(
                    "Key for config property was null!");
        }
        this.key = key;
        // This constructor leaves val null, so hasVal is false until a setter or fromProps
        // supplies a value.
        if (!checkValClass(valClazz)) {
            throw new IllegalArgumentException(new StringBuffer("Config paramater '")
                    .append(key).append("' value class is not supported!").toString());
        }
        this.valClazz = valClazz;
    }

    /**
     * @param key
     *            Property key.
     * @param val
     *            Property val.
     */
    JDOProperty(String key, Object val) {
        if (key == null || val == null) {
            throw new IllegalArgumentException(
                    "Key or value for config property was null!");
        }
        this.key = key;
        this.val = val;
        // The value's runtime class must exactly match one of the four types, and that class also
        // becomes valClazz.
        Class clazz = val.getClass();
        if (checkValClass(clazz)) {
            this.valClazz = clazz;
        } else {
            throw new IllegalArgumentException(new StringBuffer("Config paramater '")
                    .append(key).append("' value class is not supported!").toString());
        }
    }
    
    private final boolean checkValClass(Class clazz){
        for (int i = 0; i < supportedTypes.length; i++) {
            // Identity comparison, so subclasses of a supported type are not accepted.
            if (supportedTypes[i] == clazz) {
                return true;
            }
        }
        return false;
    }

    final String getKey() {
        return key;
    }

    final boolean hasVal() {
        return val != null;
    }

    final Object getVal() {
        return val;
    }

    final int getInt() {
        // An unset value reads as 0; a String or Boolean value fails the Number cast with
        // ClassCastException.
        return val == null ? 0 : ((Number)val).intValue();
    }

    final boolean getBool() {
        // True only for a Boolean TRUE value; null, false or the string "true" all give false.
        return Boolean.TRUE.equals(val);
    }

    final String getString() {
        return (String)val;
    }

    /**
     * Sets the value only if it is not null and of the property's value class.
     */
    final void setVal(Object val) {
        // For an Integer property, setVal("5") is ignored without any error and the old value
        // stays.
        if (val != null && valClazz == val.getClass()) {
            this.val = val;
        }
    }

    final void setInt(int val) {
        setVal(IntegerProvider.get(val));
    }

    final void setBool(boolean val) {
        setVal(val);
    }

    /**
     * Sets value by key, unless a value is already present and overriding is forbidden.
     * 
     * @param props
     */
    final void fromProps(Properties props) {
        if (val != null && overrideForbidden) {
            return;
        }
        String rawValue = props.getProperty(key);
        // The flag is refreshed from every Properties object passed in, even one that lacks this
        // property's key.
        overrideForbidden = isOverrideForbidden(props);
        //if null do nothing;
        if (rawValue != null) {
            //convert string to desired obj type.
            if (valClazz == (stringClass == null ? (stringClass = loadClass("java.lang.String"))
                    : stringClass)) {
                val = rawValue;
            } else if (valClazz == (booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean"))
                    : booleanClass)) {
                // Any text other than a case-insensitive "true" becomes false; for example, "yes"
                // gives false.
                val = Boolean.valueOf(rawValue);
            } else if (valClazz == (integerClass == null ? (integerClass = loadClass("java.lang.Integer"))
                    : integerClass)) {
                try {
                    // Text such as "12a" or " 5" fails here and is reported with the key and the
                    // raw value.
                    val = Integer.valueOf(rawValue);
                } catch (NumberFormatException nfe) {
                    throw new JDOUserException("Invalid value [" + rawValue
                            + "] for config property " + key, nfe, new Object[] { key,
                            rawValue });
                }
            }
        }

    }

    private final boolean isOverrideForbidden(Properties props) {
        // Uses get, so defaults chained into the Properties object are not consulted; a missing
        // entry becomes the string "null" and therefore false.
        return Boolean.valueOf(
                String.valueOf(props.get("com.pridevia.jcredo.config.overrideForbidden")))
                .booleanValue();
    }

    public final int hashCode() {
        return Equals.hashCode(key, val, valClazz);
    }

    public final boolean equals(Object otherObj) {
        if (this == otherObj) {
            return true;
        }
        if (!(otherObj instanceof JDOProperty)) {
            return false;
        }

        JDOProperty other = (JDOProperty)otherObj;

        return Equals.equals(key, other.key) && Equals.equals(val, other.val)
                && Equals.equals(valClazz, other.valClazz);
    }

    static Class pairClass;

    static Class booleanClass;

    static Class integerClass;

    static Class stringClass;

    static final Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }

}
