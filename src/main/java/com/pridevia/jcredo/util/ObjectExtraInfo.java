package com.pridevia.jcredo.util;

import java.io.Serializable;

/**
 * Pairs a value with extra information, both fixed at construction.
 */
public final class ObjectExtraInfo implements Serializable {

  public final Object data;

  public final Object extraInfo;

  public ObjectExtraInfo(Object data, Object extraInfo) {
    this.data = data;
    this.extraInfo = extraInfo;
  }

  /**
   * @return Creates new instance, `extraInfo' data is copied and `data'
   *         property is set to `data'.
   */
  public final ObjectExtraInfo newInstance(Object data) {
    // Copying null gives null. A value that cannot be copied throws JDOUserException.
    return new ObjectExtraInfo(data, ObjectCopy.copy(extraInfo));
  }
}
