/*
 * Base for executors that keeps, for subclasses, the context and owning client given through the
 * setters; dispose does nothing here.
 */
package com.pridevia.lyra;

import java.util.Iterator;

abstract public class AbstractExecutor implements Executor
{

   protected ExecutionContext ctx;
   protected Client owner;

   abstract public Object execute(Iterator data);

   public void setExecutionContext(ExecutionContext ctx)
   {
      this.ctx = ctx;
   }

   public void setOwner(Client owner)
   {
      this.owner = owner;
   }

   public void dispose()
   {     
   }

   /**
    * Object.clone makes a shallow copy that shares ctx and owner; if the class is not Cloneable,
    * the result is null.
    */
   public Object clone()
   {
      try
      {
         return super.clone();
      }
      catch (CloneNotSupportedException e)
      {
         return null;
      }
   }

}
