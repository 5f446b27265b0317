/*
 * Builds an object from a class name and a string parameter. The class is resolved through a
 * private copy of a ClassResolver, and primitive types are mapped to their wrappers. Simple value
 * types, meaning String, Boolean, the numeric wrappers, Character, BigDecimal, BigInteger and
 * Date, are parsed directly from the text. Any other class is treated as persistent: the text
 * becomes an object id through the PersistenceManager, with a numeric fallback for IDKey ids, and
 * the instance is fetched by that id. The wrapper and value classes are looked up by name once and
 * cached in static fields shared by toWrapperClass and parseValue.
 */
package com.pridevia.jcredo.util;

import com.pridevia.jcredo.core.ClassResolver;
import com.pridevia.jcredo.core.IDKey;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;

public class HeuristicObjectCreator
{
    /**
     * Package-private, so only code in this package can create instances.
     */
    HeuristicObjectCreator()
    {
    }

    /**
     * Each instance has its own list, built lazily by dateFormatIterator. SimpleDateFormat is not
     * thread-safe, which is why parseDate is synchronized on the instance that owns these formats.
     */
    private List dateFormats;

    private final Class toWrapperClass(
            final Class primitiveClass
    )
    {
        // Covers all nine primitive types, including void. Any non-primitive class reaches
        // InternalError, which is why createObject calls this only after isPrimitive().
        if (primitiveClass == Boolean.TYPE) {
            return (booleanClass == null) ?
                    (booleanClass = classForName("java.lang.Boolean")) : booleanClass;
        }
        if (primitiveClass == Byte.TYPE) {
            return (byteClass == null) ?
                    (byteClass = classForName("java.lang.Byte")) : byteClass;
        }
        if (primitiveClass == Short.TYPE) {
            return (shortClass == null) ?
                    (shortClass = classForName("java.lang.Short")) : shortClass;
        }
        if (primitiveClass == Character.TYPE) {
            return (characterClass == null) ?
                    (characterClass = classForName("java.lang.Character")) : characterClass;
        }
        if (primitiveClass == Integer.TYPE) {
            return (integerClass == null) ?
                    (integerClass = classForName("java.lang.Integer")) : integerClass;
        }
        if (primitiveClass == Long.TYPE) {
            return (longClass == null) ?
                    (longClass = classForName("java.lang.Long")) : longClass;
        }
        if (primitiveClass == Float.TYPE) {
            return (floatClass == null) ?
                    (floatClass = classForName("java.lang.Float")) : floatClass;
        }
        if (primitiveClass == Double.TYPE) {
            return (doubleClass == null) ?
                    (doubleClass = classForName("java.lang.Double")) : doubleClass;
        }
        if (primitiveClass == Void.TYPE) {
            return (voidClass == null) ?
                    (voidClass = classForName("java.lang.Void")) : voidClass;
        }

        throw new InternalError();
    }

    private final synchronized Object parseDate(final String value)
    {
        // The first pattern whose parse does not throw wins. Each failure is swallowed, and the
        // next pattern is tried.
        for (final Iterator iter = dateFormatIterator(); iter.hasNext(); ) {
            final DateFormat dateFormat = (DateFormat) iter.next();
            try {
                return dateFormat.parse(value);
            }
            catch (final Exception e) {
            }
        }
        // Reached only when every pattern has rejected the text.
        throw new JDOUserException("Can not parse date: " + value);
    }

    /**
     * The list is built on first use and kept for the life of this instance. Its order decides
     * which pattern wins when more than one accepts the text, so a pattern with a time comes
     * before the same one without, and yy before yyyy (yy still reads 2020 as written).
     */
    private final Iterator dateFormatIterator()
    {
        if (dateFormats == null) {
            dateFormats = new ArrayList(8);
            dateFormats.add(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"));
            dateFormats.add(new SimpleDateFormat("MM/dd/yy"));
            dateFormats.add(new SimpleDateFormat("MM/dd/yyyy"));
            // MMM month names are matched against the default locale, since the format is built
            // without an explicit locale.
            dateFormats.add(new SimpleDateFormat("MMM dd yyyy HH:mm"));
            dateFormats.add(new SimpleDateFormat("MMM dd yyyy"));
            dateFormats.add(new SimpleDateFormat("dd.MM.yy"));
            dateFormats.add(new SimpleDateFormat("dd.MM.yyyy"));
        }
        return dateFormats.iterator();
    }

    /**
     * Shared by all instances, each filled on first comparison and reused after that.
     */
    static Class stringClass;
    static Class booleanClass;
    static Class byteClass;
    static Class shortClass;
    static Class characterClass;
    static Class integerClass;
    static Class longClass;
    static Class floatClass;
    static Class doubleClass;
    static Class voidClass;
    static Class bigDecimalClass;
    static Class bigIntegerClass;
    static Class dateClass;

    private final Object parseValue(
            final Class wrapperClass,
            final String value
    )
    {
        // Classes are compared by identity. A return of null means the class is not one of the
        // simple value types.
        if (wrapperClass ==
                ((stringClass == null) ?
                        (stringClass = classForName("java.lang.String")) : stringClass))
            return value;
        if (wrapperClass ==
                ((booleanClass == null) ?
                        (booleanClass = classForName("java.lang.Boolean")) : booleanClass))
            return Boolean.valueOf(value);
        if (wrapperClass ==
                ((byteClass == null) ?
                        (byteClass = classForName("java.lang.Byte")) : byteClass))
            return Byte.valueOf(value);
        if (wrapperClass ==
                ((shortClass == null) ?
                        (shortClass = classForName("java.lang.Short")) : shortClass))
            return Short.valueOf(value);
        if (wrapperClass ==
                ((characterClass == null) ?
                        (characterClass = classForName("java.lang.Character")) : characterClass))
            return new Character(value.charAt(0));
        if (wrapperClass ==
                ((integerClass == null) ?
                        (integerClass = classForName("java.lang.Integer")) : integerClass))
            return Integer.valueOf(value);
        if (wrapperClass ==
                ((longClass == null) ?
                        (longClass = classForName("java.lang.Long")) : longClass))
            return Long.valueOf(value);
        if (wrapperClass ==
                ((floatClass == null) ?
                        (floatClass = classForName("java.lang.Float")) : floatClass))
            return Float.valueOf(value);
        if (wrapperClass ==
                ((doubleClass == null) ?
                        (doubleClass = classForName("java.lang.Double")) : doubleClass))
            return Double.valueOf(value);
        if (wrapperClass ==
                ((bigDecimalClass == null) ?
                        (bigDecimalClass = classForName("java.math.BigDecimal")) :
                        bigDecimalClass))
            return new BigDecimal(value);
        if (wrapperClass ==
                ((bigIntegerClass == null) ?
                        (bigIntegerClass = classForName("java.math.BigInteger")) :
                        bigIntegerClass))
            return new BigInteger(value);
        if (wrapperClass ==
                ((dateClass == null) ?
                        (dateClass = classForName("java.util.Date")) : dateClass))
            return parseDate(value);
        // Tells createObject to treat the class as persistent and look it up by id.
        return null;
    }

    public final Object createObject(
            final PersistenceManager persistenceManager,
            final ClassResolver classResolver,
            final Class contextClass,
            final String[] packages,
            final String className,
            final String param
    )
    {
        // Works on a copy so that init with these packages and this context class leaves the
        // caller's resolver unchanged.
        final ClassResolver resolver = classResolver.createNotOwnedCopy();
        resolver.init(packages, contextClass);

        Class clazz = resolver.forName(className);
        if (clazz == null) {
            throw new JDOUserException("Cannot resolve class: " + className);
        }
        // parseValue compares only against wrapper classes, so a primitive is mapped first. For
        // example, Integer.TYPE with "42" yields Integer 42.
        if (clazz.isPrimitive()) {
            clazz = toWrapperClass(clazz);
        }
        final Object obj = parseValue(clazz, param);
        if (obj != null) {
            return obj;
        }
        // A null id class stops creation with a user exception, because no object id can be built
        // for it.
        final Class objectIdClass = persistenceManager.getObjectIdClass(clazz);
        if (objectIdClass == null) {
            throw new JDOUserException(
                    "Don't know how to create instance of class: " + className
            );
        }
        Object oid = null;
        // For IDKey ids, the PersistenceManager's own conversion is tried first. If it throws, the
        // parameter is read as a long, so "17" becomes new IDKey(17, clazz). Non-numeric text
        // leaves oid null and reaches the user exception below.
        if (objectIdClass == IDKey.OBJECT_INSTANCE.getClass()) {
            try {
                oid = persistenceManager.newObjectIdInstance(clazz, param);
            }
            catch (Exception e) {
                try {
                    final long id = Long.parseLong(param);
                    oid = new IDKey(id, clazz);
                }
                catch (NumberFormatException ignored) {
                }
            }
        }
        else {
            // For any other id class, exceptions from the conversion propagate unchanged.
            oid = persistenceManager.newObjectIdInstance(clazz, param);
        }
        if (oid == null) {
            throw new JDOUserException("Can not create OID instance with: " + param);
        }
        // With validate set to false, the PersistenceManager may return an instance without first
        // checking that it exists in the datastore.
        return persistenceManager.getObjectById(oid, false);
    }

    final static Class classForName(final String name)
    {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            // Rethrows as an Error so that callers need no throws clause for
            // ClassNotFoundException.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
