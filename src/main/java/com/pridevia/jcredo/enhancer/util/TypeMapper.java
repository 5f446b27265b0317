package com.pridevia.jcredo.enhancer.util;

import com.pridevia.jcredo.enhancer.model.EnhancerConfiguration;
import com.pridevia.jcredo.enhancer.model.EnhancerFactory;

import java.util.HashSet;
import java.util.Properties;

import org.apache.bcel.classfile.Field;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

/**
 * This class is responsible for classifying fields for persistence,
 * default fetch group inclusion, and so forth.
 */
public class TypeMapper
{
  /**
   * The configured EnhancerFactory.
   */
  private EnhancerFactory enhancerFactory;
  
  /**
   * Placeholder for registering custom types; currently does nothing.
   */
  protected final void initCustomTypes()
  {
  }
  
  /**
   * Add a type to the set of persistent types.
   * @param className The fully qualified class name, e.g. "java.util.Hashtable"
   * @param array True if this type is also accepted as an array component type
   */
  protected final void addPersistentType(String className, boolean array)
  {
    // A type added here is persistent but never joins defaultFetchTypes; with array true it is
    // also accepted as an array element.
    ObjectType type = new ObjectType(className);
    this.persistentTypes.add(type);
    if (array)
    {
      this.arrayComponents.add(type);
    }
  }

  /**
   * Add a type to the set of accepted array component types.
   * @param className The fully qualified component class name, e.g. "java.util.Hashtable".
   * No array suffix (e.g. "[]") should be appended to the class name.
   */
  protected final void addPersistentArrayType(String className)
  {
    // Accepted only as an array element; a plain field of this type is not made persistent by this
    // call.
    ObjectType type = new ObjectType(className);
    this.arrayComponents.add(type);
  }
  
  /**
   * Lookups rely on BCEL Type equality by signature, so an ObjectType built anew from a class name
   * matches the one stored here. Matching is exact: a subclass of Number or Date does not match.
   */
  private final HashSet persistentTypes = new HashSet(64);
  private final HashSet arrayComponents = new HashSet(64);
  private final HashSet defaultFetchTypes = new HashSet(64);
  
  protected final void initDefaultTypes()
  {
    this.persistentTypes.add(Type.BOOLEAN);
    this.persistentTypes.add(Type.BYTE);
    this.persistentTypes.add(Type.CHAR);
    this.persistentTypes.add(Type.DOUBLE);
    this.persistentTypes.add(Type.FLOAT);
    this.persistentTypes.add(Type.INT);
    this.persistentTypes.add(Type.LONG);
    this.persistentTypes.add(Type.SHORT);
    this.persistentTypes.add(Type.STRING);
    this.persistentTypes.add(NUMBER_TYPE);
    this.persistentTypes.add(BOOLEAN_W_TYPE);
    this.persistentTypes.add(BYTE_W_TYPE);
    this.persistentTypes.add(CHAR_W_TYPE);
    this.persistentTypes.add(DOUBLE_W_TYPE);
    this.persistentTypes.add(FLOAT_W_TYPE);
    this.persistentTypes.add(INTEGER_W_TYPE);
    this.persistentTypes.add(LONG_W_TYPE);
    this.persistentTypes.add(SHORT_W_TYPE);
    this.persistentTypes.add(BIGDECIMAL_TYPE);
    this.persistentTypes.add(BIGINTEGER_TYPE);
    // Added before the copy below, so Date and Locale also become default-fetch and
    // array-component types.
    this.persistentTypes.add(new ObjectType
      ((dateClass == null ? (dateClass = classForName("java.util.Date")) : dateClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((localeClass == null ? (localeClass = classForName("java.util.Locale")) : localeClass).getName()));
    
    // Copy now, before the collection types are added, so Date, Locale, the primitives and their
    // wrappers are default-fetch and array-component types while collections and maps are
    // persistent only.
    this.defaultFetchTypes.addAll(this.persistentTypes);
    this.arrayComponents.addAll(this.persistentTypes);
    
    // From here on, types are persistent only and are not in the default fetch group or accepted
    // as array elements.
    this.persistentTypes.add(new ObjectType
      ((arrayListClass == null ? (arrayListClass = classForName("java.util.ArrayList")) : arrayListClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((hashMapClass == null ? (hashMapClass = classForName("java.util.HashMap")) : hashMapClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((hashSetClass == null ? (hashSetClass = classForName("java.util.HashSet")) : hashSetClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((linkedHashSetClass == null ? (linkedHashSetClass = classForName("java.util.LinkedHashSet")) : linkedHashSetClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((hashtableClass == null ? (hashtableClass = classForName("java.util.Hashtable")) : hashtableClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((dictionaryClass == null ? (dictionaryClass = classForName("java.util.Dictionary")) : dictionaryClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((linkedListClass == null ? (linkedListClass = classForName("java.util.LinkedList")) : linkedListClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((treeMapClass == null ? (treeMapClass = classForName("java.util.TreeMap")) : treeMapClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((treeSetClass == null ? (treeSetClass = classForName("java.util.TreeSet")) : treeSetClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((vectorClass == null ? (vectorClass = classForName("java.util.Vector")) : vectorClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((collectionClass == null ? (collectionClass = classForName("java.util.Collection")) : collectionClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((setClass == null ? (setClass = classForName("java.util.Set")) : setClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((sortedMapClass == null ? (sortedMapClass = classForName("java.util.SortedMap")) : sortedMapClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((sortedSetClass == null ? (sortedSetClass = classForName("java.util.SortedSet")) : sortedSetClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((listClass == null ? (listClass = classForName("java.util.List")) : listClass).getName()));
    this.persistentTypes.add(new ObjectType
      ((mapClass == null ? (mapClass = classForName("java.util.Map")) : mapClass).getName()));
  }
  
  /**
   * Set the EnhancerFactory reference.  It is used by the TypeMapper
   * to decide whether field types are persistence capable.
   * @param enhancerFactory the configured factory.
   */
  public final void setEnhancerFactory(EnhancerFactory enhancerFactory)
  {
    this.enhancerFactory = enhancerFactory;
  }
  
  /**
   * Decides whether a field is persistent by default.
   * @param field The field to test for persistence.
   * @return Whether the field has persistent type.
   */
  public final boolean isDefaultPersistent(Field field)
  {
    // Static, final and transient fields are never persistent by default, whatever their type.
    if (field.isStatic())
    {
      return false;
    }
    if (field.isFinal())
    {
      return false;
    }
    if (field.isTransient())
    {
      return false;
    }
    
    // For arrays BCEL strips one dimension: "[[I" (int[][]) gives element type int[], which is
    // neither in arrayComponents nor an ObjectType, so multidimensional arrays return false.
    Type fieldType = Type.getType(field.getSignature());
    if (fieldType instanceof ArrayType)
    {
      fieldType = ((ArrayType)fieldType).getElementType();
      if (this.arrayComponents.contains(fieldType))
      {
        return true;
      }
      if (fieldType instanceof ObjectType)
      {
        String className = ((ObjectType)fieldType).getClassName();
        // enhancerFactory must already be set via setEnhancerFactory; it is reached only for
        // object component types that are not in arrayComponents.
        if (this.enhancerFactory.isPersistenceCapable(className))
        {
          return true;
        }
      }
      return false;
    }
    
    // Primitive, wrapper and String types match here without consulting the factory.
    if (this.persistentTypes.contains(fieldType))
    {
      return true;
    }
    if (fieldType instanceof ObjectType)
    {
      String className = ((ObjectType)fieldType).getClassName();
      // Same precondition: the factory is asked only about object types that are not built in.
      if (this.enhancerFactory.isPersistenceCapable(className))
      {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Decides whether a field belongs to the default fetch group by default.
   * @param field The field to test for default fetch group membership.
   * @param excluded True if the field is excluded from the default fetch group.
   * @return Whether the field is part of the default fetch group.
   */
  public final boolean isDefaultDefaultFetchGroup(Field field, boolean excluded)
  {
    // An explicit exclusion wins before any type check.
    if (excluded)
    {
      return false;
    }
    if (field.isStatic())
    {
      return false;
    }
    if (field.isTransient())
    {
      return false;
    }
    if (field.isFinal())
    {
      return false;
    }

    Type fieldType = Type.getType(field.getSignature());
    // Only the defaultFetchTypes set is consulted, never the factory, so array fields and
    // references to persistence-capable classes are never in the default fetch group by default.
    if (this.defaultFetchTypes.contains(fieldType))
    {
      return true;
    }
    
    return false;
  }
  
  /**
   * Instances are normally obtained via getTypeMapper.
   */
  protected TypeMapper()
  {
    // Built-in types are registered first, then custom ones, so custom additions extend the
    // defaults.
    this.initDefaultTypes();
    this.initCustomTypes();
  }

  /**
   * <p>Returns a TypeMapper instance.  If the property 
   * "com.pridevia.jcredo.TypeMapper" is not set, a TypeMapper base implementation 
   * is returned. Otherwise, the class name is used to instantiate a TypeMapper 
   * derivation via reflection; reflection failures propagate.</p>
   * @param config The Enhancer configuration.
   * @param properties the properties set used
   * @return a TypeMapper instance.
   */
  public static final TypeMapper getTypeMapper(
    EnhancerConfiguration config, Properties properties)
    throws Exception
  {
    // The key is the same string as TYPE_MAPPER_CLASS_NAME.
    String className = properties.getProperty("com.pridevia.jcredo.TypeMapper");
    if (className == null)
    {
      return new TypeMapper();
    }
    // ClassNotFoundException propagates to the caller unchanged.
    Class typeMapperClass = Class.forName(className);
    // The Class is cached in the static field on first use. The requested class must be TypeMapper
    // or a subclass.
    if (!(TypeMapper.typeMapperClass == null ? (TypeMapper.typeMapperClass = classForName(
        "com.pridevia.jcredo.enhancer.util.TypeMapper")) : TypeMapper.typeMapperClass).isAssignableFrom(typeMapperClass))
    {
      throw new IllegalArgumentException(
        "Not a type mapper: " + String.valueOf(className));
    }
    // Needs an accessible no-argument constructor; instantiation failures propagate.
    TypeMapper instance = (TypeMapper)
      typeMapperClass.newInstance();
    return instance;
  }
  
  public static final String TYPE_MAPPER_CLASS_NAME =
   "com.pridevia.jcredo.TypeMapper";
  
  /**
   * Null until first use; each is filled lazily by classForName in the expression that reads it.
   */
  static Class typeMapperClass;
  static Class booleanClass;
  static Class byteClass;
  static Class characterClass;
  static Class doubleClass;
  static Class floatClass;
  static Class integerClass;
  static Class longClass;
  static Class numberClass;
  static Class shortClass;
  static Class bigDecimalClass;
  static Class bigIntegerClass;
  static Class arrayListClass;
  static Class collectionClass;
  static Class dateClass;
  static Class dictionaryClass;
  static Class hashMapClass;
  static Class hashSetClass;
  static Class hashtableClass;
  static Class linkedHashSetClass;
  static Class linkedListClass;
  static Class listClass;
  static Class localeClass;
  static Class mapClass;
  static Class setClass;
  static Class sortedMapClass;
  static Class sortedSetClass;
  static Class treeMapClass;
  static Class treeSetClass;
  static Class vectorClass;
  
  /**
   * Loads a class by name, turning a ClassNotFoundException
   * into a NoClassDefFoundError.
   */
  static final Class classForName(String className)
  {
    try
    {
      Class c = Class.forName(className);
      return c;
    }
    catch(ClassNotFoundException e)
    {
      // Turned into an Error so this can be called from static field initializers, which cannot
      // throw checked exceptions.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Initialized once, during class initialization and before any constructor runs, so
   * initDefaultTypes can rely on these constants.
   */
  public static final Type BOOLEAN_W_TYPE = new ObjectType((booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass).getName());
  public static final Type BYTE_W_TYPE = new ObjectType((byteClass == null ? (byteClass = classForName("java.lang.Byte")) : byteClass).getName());
  public static final Type CHAR_W_TYPE = new ObjectType((characterClass == null ? (characterClass = classForName("java.lang.Character")) : characterClass).getName());
  public static final Type DOUBLE_W_TYPE = new ObjectType((doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass).getName());
  public static final Type FLOAT_W_TYPE = new ObjectType((floatClass == null ? (floatClass = classForName("java.lang.Float")) : floatClass).getName());
  public static final Type INTEGER_W_TYPE = new ObjectType((integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass).getName());
  public static final Type LONG_W_TYPE = new ObjectType((longClass == null ? (longClass = classForName("java.lang.Long")) : longClass).getName());
  public static final Type SHORT_W_TYPE = new ObjectType((shortClass == null ? (shortClass = classForName("java.lang.Short")) : shortClass).getName());
  public static final Type NUMBER_TYPE = new ObjectType((numberClass == null ? (numberClass = classForName("java.lang.Number")) : numberClass).getName());
  public static final Type BIGINTEGER_TYPE = new ObjectType((bigIntegerClass == null ? (bigIntegerClass = classForName("java.math.BigInteger")) : bigIntegerClass).getName());
  public static final Type BIGDECIMAL_TYPE = new ObjectType((bigDecimalClass == null ? (bigDecimalClass = classForName("java.math.BigDecimal")) : bigDecimalClass).getName());
}
