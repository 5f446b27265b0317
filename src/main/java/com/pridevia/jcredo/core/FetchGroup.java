/*
 * Describes a named fetch group of one class: its owning class metadata and the fields it covers.
 */
package com.pridevia.jcredo.core;

public abstract interface FetchGroup extends JDOExtension, FetchManager.FetchGroupDescriptor
{
  public abstract ClassMetaData getOwner();

  public abstract FieldMetaData[] getFields();

  public abstract boolean containsField(FieldMetaData paramFieldMetaData);
}
