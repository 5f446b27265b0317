/*
 * A named fetch group of one class; fields are collected through addField and exposed for
 * membership checks and as a cached array.
 */
package com.pridevia.jcredo.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class FetchGroupImpl extends JcredoExtension
  implements FetchGroup
{
  private String name;
  private ClassMetaData owner;
  private final Collection fields;
  /**
   * Built on the first getFields and cleared by addField, so the next call rebuilds it from
   * fields.
   */
  private FieldMetaData[] fieldArray;

  protected FetchGroupImpl(String name, ClassMetaData owner)
  {
    this.name = name;
    this.owner = owner;
    this.fields = new ArrayList(8);
  }

  protected Map createExtMap()
  {
    return new TreeMap();
  }

  public String getName()
  {
    return this.name;
  }

  public FieldMetaData[] getFields() {
    FieldMetaData[] result = this.fieldArray;
    if (result == null) {
      // Later callers receive this same cached array, so changing its elements changes what they
      // see.
      result = (FieldMetaData[])this.fields.toArray(new FieldMetaData[this.fields.size()]);

      this.fieldArray = result;
    }
    return result;
  }

  public boolean containsField(FieldMetaData fmd)
  {
    return this.fields.contains(fmd);
  }

  public final ClassMetaData getOwner()
  {
    return this.owner;
  }

  /**
   * Owner class name and group name joined by a dot, the same form FetchManagerImpl splits at the
   * last dot.
   */
  public final String getQualifiedName()
  {
    return new StringBuilder().append(this.owner.getName()).append(".").append(getName()).toString();
  }

  public final Class getClazz()
  {
    return this.owner.getClazz();
  }

  protected void addField(FieldMetaData fmd)
  {
    this.fields.add(fmd);
    this.fieldArray = null;
  }
}
