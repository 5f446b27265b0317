package com.pridevia.jcredo.core;

import com.pridevia.util.ClassResolverInterface;
import com.pridevia.util.IntegerProvider;
import com.pridevia.util.StringParser;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.Random;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;

/**
 * The key of an object.
 */
public final class IDKey implements Serializable, Cloneable {

  /**
   * Shared sentinel with a null class and key 0. equals() rejects it explicitly, because
   * isCompatibleClass would dereference its null class.
   */
  public static final IDKey OBJECT_INSTANCE = new IDKey();

  /**
   * SEPARATOR used to serialize and parse string object ids.
   * @see #toDefaultString
   * @see #IDKey(String)
   */
  private static final char SEPARATOR = ':';

  /**
   * Seeded from the clock and free memory, so the temporary-id range starts at a different point
   * on each run.
   */
  private static long tempUniqueCounter = Math.abs(new Random(System.currentTimeMillis() ^ Runtime.getRuntime().freeMemory()).nextLong());

  public final Class clazz;
  public final long key;

  /**
   * Transient fields: hash is rebuilt in readObject. A deserialized key has no encoder and prints
   * through toDefaultString.
   */
  private transient int hash;
  private transient ObjectIDEncoderDecoder encoder;

  private IDKey() {
    this.clazz = null;
    this.key = 0;
    this.hash = 0;
  }

  public IDKey(long key, Class clazz) {
    this.key = key;
    this.clazz = clazz;
    this.hash = computeHash();
  }

  /**
   * Recalculate the transient hash code after deserialization.
   */
  private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
    s.defaultReadObject();
    this.hash = computeHash();
  }

  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    // Rules out the sentinel before its null clazz reaches isCompatibleClass.
    if (this == OBJECT_INSTANCE || other == OBJECT_INSTANCE || !(other instanceof IDKey)) {
      return false;
    }

    IDKey o = (IDKey)other;

    // Keys are equal when their classes match or one inherits from the other. A subclass key
    // therefore equals the superclass key with the same number.
    return (this.key == o.key && isCompatibleClass(o.clazz));
  }

  private boolean isCompatibleClass(Class otherClazz) {
    if (this.clazz == otherClazz) {
      return true;
    }

    if (otherClazz.isAssignableFrom(this.clazz)) {
      return true;
    }

    if (this.clazz.isAssignableFrom(otherClazz)) {
      return true;
    }

    return false;
  }

  public int hashCode() {
    return hash;
  }

  public Number toNumber() {
    return new Long(key);
  }

  /**
   * Casts narrow the key without a range check, so key 300 with code 0 yields the byte 44. Any
   * code not listed throws.
   */
  public Number toNumber(byte typeInformation) {
    switch(typeInformation)  {
      case 0:
        return new Byte((byte)key);
      case 3:
        return new Short((short)key);
      case 4:
        return IntegerProvider.get((int)key);
      case 5:
        return new Long(key);
      case 16:
        return BigInteger.valueOf(key);
      default:
        throw new JDOFatalInternalException();
    }
  }

  /**
   * Produces "className:key", such as "com.x.Foo:42", which IDKey(String) parses back. Temporary
   * keys print as negative, such as "com.x.Foo:-5".
   */
  public String toDefaultString() {
    return new StringBuffer().append(clazz.getName())
                             .append(SEPARATOR)
                             .append(key).toString();
  }

  public String toString() {
    return (encoder!=null) ? encoder.encode(this) : toDefaultString();
  }

  /**
   * No overflow check: Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE.
   */
  public IDKey succ() {
    return new IDKey(key+1, clazz);
  }

  /**
   * Shallow copy that shares clazz, encoder and the cached hash.
   */
  public Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  private static Class resolveClass(ClassResolverInterface cri, String clasName) {
    Class clazz = cri.forName(clasName);
    if (clazz == null) {
      throw new JDOUserException("Class not found: " + clasName, clasName);
    }
    return clazz;
  }

  /**
   * Calculate the hash code.
   * @see #hash
   */
  private int computeHash() {
    // use the topmost persistence capable superclass, so that keys of related classes that are equal hash alike
    Class hashClazz = clazz;
    // Climbs while the superclass is persistence capable. Related classes then hash alike, which
    // equals() requires.
    while (ClassMetaDataImpl.isPersistenceCapable(hashClazz.getSuperclass())) {
      hashClazz = hashClazz.getSuperclass();
    }
    int classHash = (hashClazz != null) ? hashClazz.hashCode() : 0;

    // Folds 64 bits into 32. Key 0x100000002 gives 2 ^ 1 = 3, which is then xored with the class
    // hash.
    return classHash ^ (int)(key & 0xffffffff) ^ (int)(key >>> 32);
  }


  /**
   * Class name comes before the first ':' and the decimal key after it. The key is parsed before
   * the class is resolved. Any failure, including an unknown class, is rethrown with the whole
   * input in the message.
   */
  public IDKey(String s, ClassResolverInterface cri) {
      try {
          StringParser sp = new StringParser(s, SEPARATOR);
          String clasStr = sp.nextElement();
          this.key    = Long.parseLong(sp.nextElement(), 10);
          this.clazz  = resolveClass(cri, clasStr);
          this.hash = computeHash();
      }
      catch(Exception e) {
          throw new JDOUserException(new StringBuffer("Invalid pattern [").append(s)
                                                                          .append("]").toString(),
                                     e);
      }
  }

  public IDKey(String s) {
      this(s, new ClassResolver());
  }

  /**
   * The copy has no encoder.
   */
  IDKey withClass(Class newClass) {
    return new IDKey(key, newClass);
  }

  /**
   * Set the encoder at the first time it passed in. Later on,
   * the first encoder is always used. See also {@link #withEncoder}.
   */
  void setEncoder(ObjectIDEncoderDecoder encoder) {
    if (this.encoder == null) {
      this.encoder = encoder;
    }
  }

  /**
   * Returns this when the encoder already matches. Otherwise it returns a copy, so this instance
   * is not changed.
   */
  IDKey withEncoder(ObjectIDEncoderDecoder newEncoder) {
    if (this.encoder == newEncoder) {
      return this;
    }
    IDKey newOID =  new IDKey(key, clazz);
    newOID.encoder = newEncoder;

    return newOID;
  }

  /**
   * Create a temporay id that is definitevely unique in the runtime <code>jvm</code>.
   * Hence the ids are not valid across different <code>jvm</code> instances.
   */
  public static IDKey createTempUnique(Class clas) {
    return new IDKey(nextTempUnique(), clas);
  }

  /**
   * Get the next temporay unique id.
   * @see #tempUniqueCounter
   */
  public static synchronized long nextTempUnique() {
    // Counter stays in 1..Long.MAX_VALUE and its negation is returned, so temporary ids are never
    // zero or positive. Past MAX_VALUE it wraps to MIN_VALUE and resets to 1. Synchronized so that
    // concurrent callers get distinct values.
    tempUniqueCounter++;
    // wrap around on overflow
    if (tempUniqueCounter <= 0) {
      tempUniqueCounter = 1;
    }
    return -tempUniqueCounter;
  }


}
