/*
 * Describes how persistent instances are detached: whether dirty state is kept, how deep
 * references are followed, and which fields are excluded or restricted, per class or for all
 * classes when the class is null. The constructor rejects any subclass other than DetachInfo, so
 * the getInstance methods, which build DetachInfo objects, are the usual route. The exclude and
 * restrictTo helpers forward to the abstract add methods and return this, so calls can be chained.
 */
package com.pridevia.jcredo.pub;

import com.pridevia.jcredo.core.DetachInfo;

import java.io.Serializable;

import javax.jdo.JDOUnsupportedOptionException;

public abstract class DetachDescriptor
implements Serializable, Cloneable

{
   // only DetachInfo may extend this class
   protected DetachDescriptor()
   { if (!(this instanceof DetachInfo)) throw new JDOUnsupportedOptionException(); }

   public abstract void setDetachDirty(boolean detachDirty);
   public abstract void setRecursionDepth(int recursionDepth);

   // will restrict field usage for specified class only
   // use class == null for all classes
   protected abstract void addExcluded    (Class clazz, String field);
   protected abstract void addRestrictTo  (Class clazz, String field);
   
   // used for simplified usage
   public final DetachDescriptor exclude(Class clazz, String field)
   { addExcluded(clazz, field); return this; }
   public final DetachDescriptor exclude(String field)
   { addExcluded(null, field); return this; }
   public final DetachDescriptor restrictTo(Class clazz, String field)
   { addRestrictTo(clazz, field); return this; }
   public final DetachDescriptor restrictTo(String field)
   { addRestrictTo(null, field); return this; }

   public Object clone()
   { 
      try 
      { 
         return super.clone(); 
      } 
      catch (CloneNotSupportedException e) 
      {
         throw (InternalError)new InternalError().initCause(e);
      }
   }

   public static final DetachDescriptor getInstance()
   { return new DetachInfo(); }

   public static final DetachDescriptor getInstance(Class clazz)
   { return getInstance(clazz, false); }

   public static final DetachDescriptor getInstance(Class clazz, boolean deep)
   {
      DetachDescriptor dd = new DetachInfo(clazz);
      // A deep descriptor calls restrictTo with a null field for all classes; when clazz is null
      // this step is skipped, so the deep flag then has no effect.
      if (deep && clazz != null) dd.restrictTo(null);
      return dd;
   }
}
