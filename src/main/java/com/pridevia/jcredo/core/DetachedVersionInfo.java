/*
 * Carries the object id, version and loaded-field flags of a detached instance. It serializes as a
 * plain four-element array, which the Object[] constructor reads back in the same order.
 */
package com.pridevia.jcredo.core;

import java.io.Serializable;

import javax.jdo.JDOException;

public final class DetachedVersionInfo
  implements Serializable, Runnable
{
  public static final int FIELD_POSITION = -1073741824;
  Object objectId;
  Comparable version;
  boolean[] loadedFields;
  byte[] flags;

  DetachedVersionInfo(StateManagerImpl sm, boolean[] loadedFields)
  {
    this.objectId = sm.getObjectIdNoCopy();
    this.version = sm.getVersion();
    this.loadedFields = loadedFields;
    this.flags = null;
  }

  DetachedVersionInfo(Object[] objs)
  {
    this.objectId = objs[0];
    this.version = ((Comparable)objs[1]);
    this.loadedFields = ((boolean[])objs[2]);
    this.flags = ((byte[])objs[3]);
  }

  final boolean isFlagSet(int field)
  {
    // False whenever flags is null, as it is for instances built from a state manager; otherwise
    // tests the low bit of that field's byte.
    return (this.flags != null) && ((this.flags[field] & 0x1) != 0);
  }

  protected Object writeReplace()
  {
    // The flags slot is written as a zero-filled array the size of loadedFields, so flag bits set
    // here are not carried along.
    return new Object[] { this.objectId, this.version, this.loadedFields, new byte[this.loadedFields.length] };
  }

  public void run() {
    throw new JDOException("dummy", writeReplace());
  }
}
