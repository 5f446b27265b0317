/*
 * Copies values for the persistence layer and converts between JDO object ids and arrays of
 * primary key components. copy tries a fixed ladder of strategies, ending with a serialization
 * round trip. dissolveObjectId and createObjectId go through JDOImplHelper for concrete classes,
 * using PrimaryKeyFieldManager to map key fields onto an Object[] indexed by primary key position.
 * For abstract classes they read or write the id's fields directly. The remaining helpers make an
 * empty collection or map of the same kind as a given one, box arrays into Object[], and grow an
 * array by one element.
 */
package com.pridevia.jcredo.util;

import com.pridevia.io.ByteBufStream;
import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.IDKey;
import com.pridevia.jcredo.core.PersistenceManagerImpl;
import com.pridevia.util.IntegerProvider;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractSequentialList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.RandomAccess;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.jdo.JDOException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;
import javax.jdo.spi.JDOImplHelper;

public class ObjectCopy {
  private static final Class NO_PARAM_TYPES[] = {},
            STRING_PARAM_TYPES[] = {"".getClass()};

  private static final Object NO_ARGS[] = {};

  /**
   * This set is formed from wrappers of primitives,<br/>
   * java.lang.String,<br/>
   * java.lang.Class,<br/>
   * java.util.Locale,<br/>
   * java.net.URL,<br/>
   * java.net.URI.
   * 
   * <br/> Because they are immutable objects they do not need to be copied.
   */
  private static final Set IMMUTABLE_TYPES = new HashSet(Arrays
                                               .asList(new Class[] {
                                                     STRING_PARAM_TYPES[0],//java.lang.String  
                                                     ObjectCopy.booleanClass == null ? (ObjectCopy.booleanClass = loadClassOrError("java.lang.Boolean")) : ObjectCopy.booleanClass,
                                                     ObjectCopy.byteClass == null ? (ObjectCopy.byteClass = loadClassOrError("java.lang.Byte")) : ObjectCopy.byteClass,
                                                     ObjectCopy.shortClass == null ? (ObjectCopy.shortClass = loadClassOrError("java.lang.Short")) : ObjectCopy.shortClass,
                                                     ObjectCopy.characterClass == null ? (ObjectCopy.characterClass = loadClassOrError("java.lang.Character")) : ObjectCopy.characterClass,
                                                     ObjectCopy.integerClass == null ? (ObjectCopy.integerClass = loadClassOrError("java.lang.Integer")) : ObjectCopy.integerClass,
                                                     ObjectCopy.longClass == null ? (ObjectCopy.longClass = loadClassOrError("java.lang.Long")) : ObjectCopy.longClass,
                                                     ObjectCopy.doubleClass == null ? (ObjectCopy.doubleClass = loadClassOrError("java.lang.Double")) : ObjectCopy.doubleClass,
                                                     ObjectCopy.floatClass == null ? (ObjectCopy.floatClass = loadClassOrError("java.lang.Float")) : ObjectCopy.floatClass,
                                                     ObjectCopy.bigIntegerClass == null ? (ObjectCopy.bigIntegerClass = loadClassOrError("java.math.BigInteger")) : ObjectCopy.bigIntegerClass,
                                                     ObjectCopy.bigDecimalClass == null ? (ObjectCopy.bigDecimalClass = loadClassOrError("java.math.BigDecimal")) : ObjectCopy.bigDecimalClass,
                                                     ObjectCopy.classClass == null ? (ObjectCopy.classClass = loadClassOrError("java.lang.Class")) : ObjectCopy.classClass,
                                                     ObjectCopy.localeClass == null ? (ObjectCopy.localeClass = loadClassOrError("java.util.Locale")) : ObjectCopy.localeClass,
                                                     ObjectCopy.urlClass == null ? (ObjectCopy.urlClass = loadClassOrError("java.net.URL")) : ObjectCopy.urlClass,
                                                     ObjectCopy.uriClass == null ? (ObjectCopy.uriClass = loadClassOrError("java.net.URI")) : ObjectCopy.uriClass
              }));

  /**
   * Caches for the lookups in IMMUTABLE_TYPES, whose initialiser runs before this declaration;
   * they have no initialiser of their own, so the values set there are kept.
   */
  static Class booleanClass, byteClass, characterClass, classClass, doubleClass, floatClass,
            integerClass, longClass, shortClass, bigDecimalClass, bigIntegerClass,
            uriClass, urlClass, localeClass;

  private ObjectCopy() {
  }

  static final boolean DEBUG = false;

  public static final Object copy(Object vFrom) {
    return copy(vFrom, true);
  }

  public static final Object copy(Object vFrom, boolean deep) {
    return copy(vFrom, deep, false);
  }

  /**
   * Returns the first strategy that works. Null stays null. IDKey, Object[], CloneX and Date are
   * cloned. An instance whose exact class is in IMMUTABLE_TYPES is returned itself, so a subclass
   * of one of those is not. Other Cloneable objects are cloned reflectively. Next a public String
   * constructor is fed toString(). Finally, when deep is set, a Serializable object is serialized
   * and read back. If nothing works, a JDOUserException is thrown, carrying the serialization
   * failure if there was one.
   */
  public static final Object copy(Object vFrom, boolean deep,
      boolean skipStringRecovery) {
    if (null == vFrom)
      return null;

    if (vFrom instanceof IDKey) {
      return ((IDKey) vFrom).clone();
    }

    // Object arrays get a shallow clone even when deep is true, so elements are shared with the
    // source.
    if (vFrom instanceof Object[]) {
      return ((Object[]) vFrom).clone();
    }

    if (vFrom instanceof CloneX) {
      return ((CloneX) vFrom).clone();
    }

    if (vFrom instanceof Date) {
      return ((Date) vFrom).clone();
    }

    if (IMMUTABLE_TYPES.contains(vFrom.getClass())) {
      return vFrom;
    }

    if (vFrom instanceof Cloneable) {
      try {
        return ReflectGetter.objectGet(vFrom, "clone");
      } catch (Exception ex) {
      }
    }
    if (!skipStringRecovery)
      try {
        // Rebuilds the object from its string form, e.g. a StringBuffer holding "abc" becomes new
        // StringBuffer("abc"); any failure, including a missing constructor, falls through.
        return vFrom.getClass().getConstructor(STRING_PARAM_TYPES).newInstance(
            new Object[] {vFrom.toString()});
      } catch (Exception ex) {
      }

    Exception ex = null;
    if (deep && vFrom instanceof Serializable) {
      try {
        return deepCopy(vFrom, null);
      } catch (Exception ex2) {
        ex = ex2;
      }
    }

    throw new JDOUserException("Cannot copy object from class: " + vFrom.getClass().getName(), ex);
  }

  /**
   * Writes source to an in-memory buffer that starts at 1024 bytes and reads it back, copying the
   * whole object graph. Closing the output first flushes every byte before reading. The source's
   * class and cl (null when called from copy) are given to the input stream for resolving classes.
   * Serialization errors propagate.
   */
  public static final Object deepCopy(Object source, ClassLoader cl)
      throws Exception {
    final ByteBufStream bbs = new ByteBufStream(1024);
    final ObjectOutputStream oos = new ObjectOutputStream(bbs);
    oos.writeObject(source);
    oos.close();

    final ContextObjectInputStream ois = new ContextObjectInputStream(bbs
        .toByteArrayInputStream(), source.getClass(), cl);
    return ois.readObject();
  }

  /**
   * obj must be an array. Primitive arrays are boxed element by element, e.g. int[]{1, 2} becomes
   * Object[]{Integer 1, Integer 2}, and always yield a new array. Object arrays are copied into a
   * new Object[] or, when copy is false, returned as the same instance.
   */
  public static final Object[] convertArray(Object obj, boolean copy) {
    if (null == obj)
      return null;

    Object[] result;
    if (obj.getClass().getComponentType().isPrimitive()) {
      final int length = Array.getLength(obj);
      result = new Object[length];
      for (int i = 0; i < length; i++) {
        result[i] = Array.get(obj, i);
      }
    } else {
      if (copy) {
        result = new Object[((Object[]) obj).length];
        System.arraycopy(obj, 0, result, 0, result.length);
      } else {
        result = (Object[]) obj;
      }
    }
    return result;
  }

  /**
   * This method splits an object id into its primary key components.
   */
  public static final Object[] dissolveObjectId(
      PersistenceManagerImpl pmImpl, ClassMetaData metaData, Object objectId) {
    // One slot per primary key component; a null id yields this array with every slot null.
    final Object result[] = new Object[metaData.getPKCount()];

    if (null == objectId)
      return result;

    // Identity type 0 carries one IDKey; its number fills slot 0, converted to the desired type
    // unless that type is -1.
    if (metaData.getIdentityType() == 0) {
      final IDKey idKey = (IDKey) objectId;
      final byte desiredDSIdentityType = metaData.getDesiredDSIdentityType();
      if (desiredDSIdentityType == -1)
        result[0] = idKey.toNumber();
      else
        result[0] = idKey.toNumber(desiredDSIdentityType);
    } else {
      if (null != objectId) {
        final Class clazz = metaData.getClazz();
        final FieldMetaData[] fieldMetaData = metaData.getPersistentFields();
        if (isConcreteClass(clazz)) {
          // JDOImplHelper pushes each key field of the id into the field manager, which writes it
          // straight into result at that field's PK index.
          pmImpl.getJDOImplHelper().copyKeyFieldsFromObjectId(clazz,
              new PrimaryKeyFieldManager(result, metaData.getPersistentFields()),
              objectId);
        } else {
          try {
            // Abstract classes read each key field of the id reflectively; a negative PK index
            // marks a non-key field, which is skipped.
            for (int i = 0; i < fieldMetaData.length; i++) {
              final int pkIndex = fieldMetaData[i].getPKIndex();
              if (pkIndex >= 0) {
                result[pkIndex] = fieldMetaData[i].getObjectIdField().get(objectId);
              }
            }
          } catch (Exception ex) {
            throw new JDOFatalInternalException("Cannot dissolve AppId", ex);
          }
        }
      }
    }
    return result;
  }

  private static final boolean isConcreteClass(Class clazz) {
    return !ClassUtil.isAbstract(clazz);
  }

  /**
   * For identity type 0 the first component must be a Number; its long value and the class form an
   * IDKey.
   */
  public static final Object createObjectId(PersistenceManagerImpl pmImpl,
      ClassMetaData metaData, Object[] primaryKeyComponents) {
    if (metaData.getIdentityType() == 0)
      return new IDKey(((java.lang.Number) primaryKeyComponents[0]).longValue(),
          metaData.getClazz());

    try {
      final Class clazz = metaData.getClazz();
      final FieldMetaData[] fieldMetaData = metaData.getPersistentFields();
      Object objectId;

      if (isConcreteClass(clazz)) {
        final JDOImplHelper jdoHelper = pmImpl.getJDOImplHelper();
        // A fresh id from JDOImplHelper has its key fields filled by fetching from
        // primaryKeyComponents at each field's PK index.
        objectId = jdoHelper.newObjectIdInstance(clazz);
        jdoHelper.copyKeyFieldsToObjectId(clazz,
            new PrimaryKeyFieldManager(primaryKeyComponents, fieldMetaData),
            objectId);
      } else {
        // The id class needs an accessible no-argument constructor. Components are taken in the
        // order key fields appear among the persistent fields, not by PK index: with fields name,
        // id (key), code (key), id gets component 0 and code component 1.
        objectId = metaData.getObjectIdClazz().newInstance();
        for (int n = 0, i = 0; i < fieldMetaData.length; i++) {
          if (fieldMetaData[i].isPK()) {
            fieldMetaData[i].getObjectIdField().set(objectId, primaryKeyComponents[n++]);
          }
        }
      }
      return objectId;
    } catch (Exception ex) {
      throw new JDOFatalInternalException("Cannot make instance of AppId", ex);
    }
  }

  /**
   * This method is based on a collection instantiation,
   * thus relying on an existing parameterless constructor.
   */
  public static final Collection createNewCollection(Collection source) {
    // Returns an empty collection of a matching kind without copying contents; capacity is at
    // least 2, so an empty ArrayList gives new ArrayList(2).
    final int size = Math.max(2, source.size());

    // LinkedHashSet is tested before its parent HashSet so insertion order is kept; TreeSet keeps
    // the source's comparator.
    if (source instanceof LinkedHashSet)
      return new LinkedHashSet(size);
    if (source instanceof HashSet)
      return new HashSet(size);
    if (source instanceof TreeSet)
      return new TreeSet(((TreeSet) source).comparator());
    if (source instanceof LinkedList)
      return new LinkedList();
    if (source instanceof ArrayList)
      return new ArrayList(size);
    if (source instanceof Vector)
      return new Vector(size);

    try {
      return (Collection) source.getClass().newInstance();
    } catch (Exception ex) {
    }

    // After the reflective no-argument attempt fails: sorted sets stay sorted with the same
    // comparator, other sets become LinkedHashSet, RandomAccess lists become ArrayList, and
    // everything else becomes LinkedList.
    if (source instanceof SortedSet)
      return new TreeSet(((SortedSet) source).comparator());
    if (source instanceof Set)
      return new LinkedHashSet(size);
    if (source instanceof List) {
      if (source instanceof RandomAccess)
        return new ArrayList(size);
      else if (source instanceof AbstractSequentialList)
        return new LinkedList();
      else
        return new LinkedList();
    }
    return new LinkedList();
  }

  public static final Map createNewMap(Map source) {
    final int size = Math.max(2, source.size());
    // LinkedHashMap is tested before HashMap and Properties before Hashtable so the more specific
    // kind wins; if the reflective attempt fails, a Dictionary becomes Hashtable, a SortedMap a
    // TreeMap with the same comparator, anything else LinkedHashMap.
    if (source instanceof LinkedHashMap)
      return new LinkedHashMap(size);
    if (source instanceof HashMap)
      return new HashMap(size);
    if (source instanceof TreeMap)
      return new TreeMap(((TreeMap) source).comparator());
    if (source instanceof WeakHashMap)
      return new WeakHashMap(size);
    if (source instanceof IdentityHashMap)
      return new IdentityHashMap(size);
    if (source instanceof Properties)
      return new Properties();
    if (source instanceof Hashtable)
      return new Hashtable(size);

    try {
      return (Map) source.getClass().newInstance();
    } catch (Exception ex) {
    }

    if (source instanceof Dictionary)
      return new Hashtable(size);
    if (source instanceof SortedMap)
      return new TreeMap(((SortedMap) source).comparator());
    return new LinkedHashMap(size);
  }

  /**
   * Works for primitive arrays too: int[]{4, 5} with Integer 6 gives int[]{4, 5, 6}. A newElement
   * the component type cannot hold makes Array.set throw IllegalArgumentException.
   */
  public static final Object enlargeArray(Object arrayObject, Object newElement) {
    final int length = Array.getLength(arrayObject);
    final Object result = Array.newInstance(arrayObject.getClass()
        .getComponentType(), length + 1);
    System.arraycopy(arrayObject, 0, result, 0, length);
    Array.set(result, length, newElement);
    return result;
  }

  static final Class loadClassOrError(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * fieldNumber indexes fieldMetaData, whose PK index picks the slot in values; values is the
   * caller's array, so stores land directly in it.
   */
  private static class PrimaryKeyFieldManager extends FieldManager {
    final Object values[];
    final FieldMetaData fieldMetaData[];

    PrimaryKeyFieldManager(Object values[], FieldMetaData fields[]) {
      this.values = values;
      this.fieldMetaData = fields;
    }

    private final JDOException wrapFetchError(Exception ex) {
      return new JDOFatalInternalException("FieldManager:: " + ex, ex);
    }

    private final Object fetchValue(int index) {
      return values[fieldMetaData[index].getPKIndex()];
    }

    private final void storeValue(int index, Object value) {
      values[fieldMetaData[index].getPKIndex()] = value;
    }

    /**
     * A failed cast becomes JDOFatalInternalException; a null slot is not caught and gives
     * NullPointerException when unboxed.
     */
    public final boolean fetchBooleanField(int fieldNumber) {
      try {
        return ((Boolean) fetchValue(fieldNumber)).booleanValue();
      } catch (ClassCastException ex) {
        throw wrapFetchError(ex);
      }

    }

    public final char fetchCharField(int fieldNumber) {
      try {
        return ((Character) fetchValue(fieldNumber)).charValue();
      } catch (ClassCastException ex) {
        throw wrapFetchError(ex);
      }
    }

    public final byte fetchByteField(int fieldNumber) {
      try {
        // Any Number is narrowed, so an Integer 300 yields the byte 44.
        return ((Number) fetchValue(fieldNumber)).byteValue();
      } catch (ClassCastException ex) {
        throw wrapFetchError(ex);
      }
    }

    public final short fetchShortField(int fieldNumber) {
      try {
        return ((Number) fetchValue(fieldNumber)).shortValue();
      } catch (ClassCastException ex) {
        throw wrapFetchError(ex);
      }
    }

    public final int fetchIntField(int fieldNumber) {
      try {
        return ((Number) fetchValue(fieldNumber)).intValue();
      } catch (ClassCastException ex) {
        throw wrapFetchError(ex);
      }
    }

    public final long fetchLongField(int fieldNumber) {
      try {
        return ((Number) fetchValue(fieldNumber)).longValue();
      } catch (ClassCastException ex) {
        throw wrapFetchError(ex);
      }
    }

    public final float fetchFloatField(int fieldNumber) {
      try {
        return ((Number) fetchValue(fieldNumber)).floatValue();
      } catch (ClassCastException ex) {
        throw wrapFetchError(ex);
      }
    }

    public final double fetchDoubleField(int fieldNumber) {
      try {
        return ((Number) fetchValue(fieldNumber)).doubleValue();
      } catch (ClassCastException ex) {
        throw wrapFetchError(ex);
      }
    }

    public final String fetchStringField(int fieldNumber) {
      try {
        return (String) fetchValue(fieldNumber);
      } catch (ClassCastException ex) {
        throw wrapFetchError(ex);
      }
    }

    public final Object fetchObjectField(int fieldNumber) {
      return fetchValue(fieldNumber);
    }

    public final void storeBooleanField(int fieldNumber, boolean value) {
      storeValue(fieldNumber, value);
    }

    public final void storeByteField(int fieldNumber, byte value) {
      storeValue(fieldNumber, new Byte(value));
    }

    public final void storeCharField(int fieldNumber, char value) {
      storeValue(fieldNumber, new Character(value));
    }

    public final void storeShortField(int fieldNumber, short value) {
      storeValue(fieldNumber, new Short(value));
    }

    public final void storeIntField(int fieldNumber, int value) {
      storeValue(fieldNumber, IntegerProvider.get(value));
    }

    public final void storeLongField(int fieldNumber, long value) {
      storeValue(fieldNumber, new Long(value));
    }

    public final void storeFloatField(int fieldNumber, float value) {
      storeValue(fieldNumber, new Float(value));
    }

    public final void storeDoubleField(int fieldNumber, double value) {
      storeValue(fieldNumber, new Double(value));
    }

    public final void storeStringField(int fieldNumber, String value) {
      storeValue(fieldNumber, value);
    }

    public final void storeObjectField(int fieldNumber, Object value) {
      storeValue(fieldNumber, value);
    }
  }
}
