package com.pridevia.jcredo.strx;

import com.pridevia.jcredo.core.ClassResolver;
import com.pridevia.jcredo.core.FieldMetaData;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUserException;

/**
 * Support for conversions making use of methods and constructors.
 * 
 * In order to define a conversion please set the class and the <i>to</i> and
 * <i>from</i> attributes.
 * 
 * The method to use when converting to the external form is defined using the
 * attribute <i>to</i>: a non-static method without parameters, or a method
 * taking an instance of the class. The conversion back is defined using the
 * attribute <i>from</i>: a static method, a non-static method invoked on an
 * instance created by the default constructor, or <code>&lt;init&gt;</code>
 * / <code>[init]</code> for a constructor taking the external value.
 */
public abstract class AbstractReflectFactory
{
  protected String fromStr;

  protected String toStr;

  protected Method from;

  protected Constructor constr;

  protected Method to;

  private Class clazz;

  protected AbstractReflectFactory()
  {
  }

  /**
   * Set the method used for converting retrieved data into Java objects.
   */
  public final void setFrom(String from)
  {
    fromStr = from;
    // Setters may come in any order; prepare runs once class, from and to are all set.
    checkDone();
  }

  /**
   * Set the method used for converting Java objects to storable type.
   */
  public final void setTo(String to)
  {
    toStr = to;
    checkDone();
  }

  /**
   * Name of the class of the attribute using this externalizer.
   */
  public final void setClazz(String className)
  {
    final Class clazz = new ClassResolver().forName(className);
    if (clazz == null) {
      // A class name that cannot be resolved fails at once rather than at prepare time.
      throw new JDOUserException("Could not find class "+String.valueOf(className));
    }
    setClazz(clazz);
  }

  public final void setClazz(Class clazz)
  {
    this.clazz = clazz;
    checkDone();
  }

  protected void checkDone()
  {
    if (clazz != null && fromStr != null && toStr != null) {
      prepare();
    }
  }

  protected abstract Class getInputClazz();

  private final void prepare()
  {
    // paramA holds the external type; emptyA selects no-argument members.
    final Class[] paramA = new Class[] { getInputClazz() };
    final Class[] emptyA = new Class[0];

    try {
      if ("<init>".equals(fromStr) || "[init]".equals(fromStr)) {
        // A constructor taking the external value; from stays null on this path.
        constr = getConstructor(paramA);
      }
      else {
        from = getMethod(fromStr, paramA);
        // A non-static from needs an instance made by the default constructor, and is then invoked
        // on it in fromExec.
        if (!isStatic(from)) {
          constr = getConstructor(emptyA);
        }
      }

      // Only a static from returns the result itself, so only then is its return type checked
      // against the class.
      if (from != null && constr == null
          && !clazz.isAssignableFrom(from.getReturnType())) {
        throw new JDOFatalUserException(
            "'from' method must have return type of "
                +String.valueOf(clazz.getName()));
      }

      try {
        // A no-argument instance method is preferred. If none exists, a method taking the class
        // instance is used, which may be static.
        to = getMethod(toStr, emptyA);
        if (isStatic(to)) {
          throw new JDOFatalUserException(
                  String.valueOf(new StringBuffer("Invalid method declaration for :").append(toStr).append(
                          ". It must be non-static.")));
        }
      }
      catch (NoSuchMethodException non) {
        // fall back to a method taking an instance of the class
        to = getMethod(toStr, new Class[] { clazz });
      }

      // The value produced by to must be assignable to the external type.
      if (!paramA[0].isAssignableFrom(to.getReturnType())) {
        throw new JDOFatalUserException("'to' method must have return type of "
            +String.valueOf(paramA[0].getName()));
      }
    }
    catch (NoSuchMethodException non) {
      throw new JDOFatalUserException(
          "Invalid externalizer declaration for class", non);
    }
    catch (SecurityException se) {
      throw new JDOFatalUserException(
          "Invalid externalizer declaration for class", se);
    }
  }

  private final Constructor getConstructor(Class[] param)
      throws SecurityException, NoSuchMethodException
  {
    return clazz.getConstructor(param);
  }

  private final Method getMethod(String str, Class[] args)
      throws NoSuchMethodException
  {
    // A name like "pkg.Util.convert" splits at the last dot. The class part is resolved relative
    // to clazz.
    int i = str.lastIndexOf('.');

    if (i < 0) {
      return getMethod(clazz, str, args);
    }

    String cname = str.substring(0, i);
    String mname = str.substring(i+1);

    // resolve the class name in the context of clazz
    ClassResolver resolver = new ClassResolver();
    resolver.init(null, clazz);

    Class tmp = resolver.forName(cname);
    if (tmp == null) {
      throw new JDOFatalUserException(
              String.valueOf(new StringBuffer("Invalid declaration for class :").append(str).append(
                      "; Class was not found")));
    }

    return getMethod(tmp, mname, args);
  }

  private final Method getMethod(Class clz, String str, Class[] args)
      throws NoSuchMethodException
  {
    // Class.getMethod finds only public methods, including inherited ones.
    return clz.getMethod(str, args);
  }

  private static final boolean isStatic(Method m)
  {
    return Modifier.isStatic(m.getModifiers());
  }

  protected final Object externalize(Object from)
  {
    Object invoker = from;
    // A static to receives the value as its argument; an instance to is invoked on the value
    // itself.
    if (isStatic(to)) {
      invoker = null; // Class.
    }
    else {
      if (invoker == null) {
        // A null value yields null without calling an instance method.
        return null;
      }
    }

    Object[] args;

    if (to.getParameterTypes().length == 1) {
      args = new Object[] { from };
    }
    else {
      args = new Object[0];
    }

    Object fromString = null;
    try {
      return to.invoke(invoker, args);
    }
    catch (InvocationTargetException ite) {
      throw new JDOUserException("Could not invoke method of class "
          +String.valueOf(invoker), ite);
    }
    catch (IllegalAccessException iae) {
      throw new JDOFatalInternalException(
              String.valueOf(new StringBuffer("Illgal access on public method ").append(to.getName()).append(" of class")
                      .append(to.getDeclaringClass().getName())), iae);
    }
  }

  protected final Object fromExec(Object fromStr)
  {
    // A null external value yields null without invoking anything.
    if (fromStr == null) {
      return null;
    }

    try {
      if (constr != null) {
        Object[] args;

        if (constr.getParameterTypes().length == 1) {
          args = new Object[] { fromStr };
        }
        else {
          args = new Object[0];
        }

        Object obj = constr.newInstance(args);

        if (this.from != null) {
          Object[] fromA = new Object[] { fromStr };
          // The return value of from is ignored; the constructed object is the result.
          this.from.invoke(obj, fromA);
        }

        return obj;
      }
      else {
        Object[] args = new Object[] { fromStr };
        return from.invoke(null, args);
      }
    }
    catch (Exception e) {
      // Access errors are internal; everything else, including exceptions thrown by the member, is
      // a user error.
      if (e instanceof IllegalAccessException) {
        throw new JDOFatalInternalException(
            "Illgal access on public method/constructor", e);
      }
      throw new JDOUserException("Could not invoke method/constructor", e);
    }
  }

  public final Class getClazz()
  {
    return clazz;
  }

  public final void setField(FieldMetaData field)
  {
  }
}
