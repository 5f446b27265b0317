package com.pridevia.jcredo.strx;

import com.pridevia.jcredo.pub.FieldExternalizer;

import javax.jdo.JDOUserException;

/**
 * Define external conversion, i.e. for persisting the internal data
 * representation.
 * 
 * Use this class for storing class and field attribute values.
 * 
 */
public class ExternReflectionFactory extends AbstractReflectFactory
    implements FieldExternalizer
{
  /**
   * -1 means unset, and checkDone waits until a type is given.
   */
  private byte type = -1;

  private Class fieldClazz;

  public final Object toExternalizable(Object obj)
  {
    return externalize(obj);
  }

  public final Object fromExternalizable(Object obj)
  {
    return fromExec(obj);
  }

  protected final Class getInputClazz()
  {
    // A field class takes precedence; otherwise the type's default class is the external type.
    if (fieldClazz != null) {
      return fieldClazz;
    }
    return FieldExternalizer.TypeSupport.getDefaultClassForType(type);
  }

  protected final void checkDone()
  {
    // the input class depends on the type, so it must be set first
    if (type == -1) {
      return;
    }
    super.checkDone();
  }

  public final void setType(byte type)
  {
    // An unsupported type throws and leaves the previous type in place.
    if (!TypeSupport.isTypeSupported(type)) {
      throw new JDOUserException("Unsupported type: "+String.valueOf(type));
    }
    this.type = type;
    checkDone();
  }

  public final byte getType()
  {
    return type;
  }
}
