package com.pridevia.jcredo.strx;

import com.pridevia.jcredo.pub.StringExternalizable;

/**
 * Define external conversion, i.e. for persisting the internal data
 * representation.
 * 
 * Use this class for storing class and field attribute values.
 * 
 */
public class ReflectFactory extends AbstractReflectFactory
    implements StringExternalizable
{
  protected final Class getInputClazz()
  {
    // The external form is always a String, so to must return String and from must accept one.
    return "".getClass();
  }

  public final String toString(Object obj)
  {
    return (String) externalize(obj);
  }

  public final Object fromString(String str)
  {
    return fromExec(str);
  }
}
