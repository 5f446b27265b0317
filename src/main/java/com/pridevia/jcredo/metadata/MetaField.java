/*
 * Models the field element of a class's metadata. Persistence modifier, primary key, null value,
 * default-fetch-group and embedded live in the inherited attributes map behind write-once setters.
 * The two enumerated attributes take their values from fixed shared instances looked up by
 * valueOf. A field can also own one container, a collection, map or array, which is linked back to
 * the field when set, copied into clones and written by MetaDataWriter inside the field's element.
 * Fields cannot be merged.
 */
package com.pridevia.jcredo.metadata;

/**
 * <p>
 * Corresponds to the user-code meta data.
 * </p><pre>
 *        &lt;xs:element name="field" minOccurs="0" maxOccurs="unbounded"/gt;
 *          &lt;xs:complexType&lt;
 *            &lt;xs:choice maxOccurs="unbounded"/&gt;
 *              &lt;xs:element ref="element"/&gt;
 *              &lt;xs:element ref="extension"/&gt;
 *            &lt;/xs:choice&gt;
 *            &lt;xs:attribute name="name" type="xs:string" use="required"/&gt;
 *            &lt;xs:attribute name="persistence-modifier"&gt;
 *              &lt;xs:simpleType&gt;
 *                &lt;xs:restriction base="xs:string"&gt;
 *                  &lt;xs:enumeration value="persistent"/&gt;
 *                  &lt;xs:enumeration value="transactional"/&gt;
 *                  &lt;xs:enumeration value="none"/&gt;
 *                &lt;/xs:restriction&gt;
 *              &lt;/xs:simpleType&gt;
 *            &lt;/xs:attribute&gt;
 *            &lt;xs:attribute name="primary-key" type="xs:boolean" default="false" /&gt;
 *            &lt;xs:attribute name="null-value"&gt;
 *              &lt;xs:simpleType&gt;
 *                &lt;xs:restriction base="xs:string"&gt;
 *                  &lt;xs:enumeration value="none"/&gt;
 *                  &lt;xs:enumeration value="exception"/&gt;
 *                  &lt;xs:enumeration value="default"/&gt;
 *                &lt;/xs:restriction&gt;
 *              &lt;/xs:simpleType&gt;
 *            &lt;/xs:attribute&gt;
 *            &lt;xs:attribute name="default-fetch-group" type="xs:boolean" /&gt;
 *            &lt;xs:attribute name="embedded" type="xs:boolean" default="false" /&gt;
 *            &lt;xs:anyAttribute processContents="lax"/&gt;
 *          &lt;xs:complexType&gt;
 *        &lt;/xs:element&gt;
 * </pre>
 */
public class MetaField extends MetaBase
{
   
   /**
    * Closed set of persistence modifiers: the constructor is private and only the three constants
    * below are created, so instances can be compared by reference.
    */
   public static class PersistanceModifier extends SharedCloneable
   {
      private String name = null;
      
      private PersistanceModifier(String name)
      {
         this.name = name;
      }
      
      public final String getName()
      {
         return this.name;
      }
      
      /**
       * Exact, case-sensitive match against the three names; Persistent or null matches nothing
       * and throws MetaException, for example Persistent-modifier Persistent is not supported.
       */
      public final static PersistanceModifier valueOf(String name) throws MetaException
      {
         if (PERSISTANCE_MODIFIER_PERSISTENT.name.equals(name))
            return PERSISTANCE_MODIFIER_PERSISTENT;
         if (PERSISTANCE_MODIFIER_TRANSACTIONAL.name.equals(name))
            return PERSISTANCE_MODIFIER_TRANSACTIONAL;
         if (PERSISTANCE_MODIFIER_NONE.name.equals(name))
            return PERSISTANCE_MODIFIER_NONE;
         throw new MetaException(new StringBuffer("Persistent-modifier ")
            .append(name).append(" is not supported").toString());
      }
      
      public final String toString()
      {
         return this.name;
      }
      
   }
   
   public static final PersistanceModifier PERSISTANCE_MODIFIER_PERSISTENT
      = new PersistanceModifier("persistent");
   public static final PersistanceModifier PERSISTANCE_MODIFIER_TRANSACTIONAL
      = new PersistanceModifier("transactional");
   public static final PersistanceModifier PERSISTANCE_MODIFIER_NONE
      = new PersistanceModifier("none");
   
   /**
    * Closed set of null-value modes built the same way as PersistanceModifier, with none,
    * exception and default as the only instances.
    */
   public static class NullValue extends SharedCloneable
   {
      private String name;
      
      private NullValue(String name) {
         this.name = name;
      }
      
      public final String getName()
      {
         return name;
      }
      
      /**
       * Unknown or null names throw MetaException rather than returning null, so a successful call
       * always yields one of the three constants.
       */
      public final static NullValue valueOf(String name) throws MetaException
      {
         if (NULL_VALUE_NONE.name.equals(name))
            return NULL_VALUE_NONE;
         if (NULL_VALUE_EXCEPTION.name.equals(name))
            return NULL_VALUE_EXCEPTION;
         if (NULL_VALUE_DEFAULT.name.equals(name))
            return NULL_VALUE_DEFAULT;
         throw new MetaException(new StringBuffer("Null-value ")
            .append(name).append(" is not supported").toString());
      }
      
      public final String toString()
      {
         return name;
      }
      
   }
   
   public static final NullValue NULL_VALUE_NONE
      = new NullValue("none");
   public static final NullValue NULL_VALUE_EXCEPTION
      = new NullValue("exception");
   public static final NullValue NULL_VALUE_DEFAULT
      = new NullValue("default");
   
   /**
    * The optional container for collection, map or array content; it is not an attribute, so it is
    * not write-once and setMetaFieldContainer can replace it.
    */
   private MetaFieldContainer metaFieldContainer;
   
   /**
    * Unlike MetaField(String), this sets no name, tag name or member type.
    */
   public MetaField() { }
   
   protected final void setPersistenceModifier(PersistanceModifier persistenceModifier) throws MetaException
   {
      if (attributes.containsKey(MetaAttribute.ATTR_FIELD_PERSISTANCE_MODIFIER))
         throw new MetaException("Persistance-modifier already set");
      attributes.put(MetaAttribute.ATTR_FIELD_PERSISTANCE_MODIFIER, persistenceModifier);
   }
   
   public final PersistanceModifier getPersistenceModifier()
   {
      return (PersistanceModifier)attributes.get(MetaAttribute.ATTR_FIELD_PERSISTANCE_MODIFIER);
   }
   
   protected final void setPrimaryKey(Boolean primaryKey) throws MetaException
   {
      if (attributes.containsKey(MetaAttribute.ATTR_FIELD_PRIMARY_KEY))
         throw new MetaException("Primary-key already set");
      attributes.put(MetaAttribute.ATTR_FIELD_PRIMARY_KEY, primaryKey);
   }
   
   /**
    * Unlike the other getters, falls back to the default held by the primary-key MetaAttribute
    * when the stored lookup yields null, so callers get that default rather than null.
    */
   public final Boolean isPrimaryKey()
   {
      MetaAttribute metaAttribute = MetaAttribute.ATTR_FIELD_PRIMARY_KEY;
      Boolean value = (Boolean)attributes.get(metaAttribute);
      if (value == null) return (Boolean) metaAttribute.defaultValue;
      else return value;
   }
   
   protected final void setNullValue(NullValue nullValue) throws MetaException
   {
      if (attributes.containsKey(MetaAttribute.ATTR_FIELD_NULL_VALUE))
         throw new MetaException("Null-value already set");
      attributes.put(MetaAttribute.ATTR_FIELD_NULL_VALUE, nullValue);
   }
   
   public final NullValue getNullValue()
   {
      return (NullValue) attributes.get(MetaAttribute.ATTR_FIELD_NULL_VALUE);
   }
   
   protected final void setDefaultFetchGroup(Boolean defaultFetchGroup) throws MetaException
   {
      if (attributes.containsKey(MetaAttribute.ATTR_FIELD_DEFAULT_FETCH_GROUP))
         throw new MetaException("Default-fetch-group already set");
      attributes.put(MetaAttribute.ATTR_FIELD_DEFAULT_FETCH_GROUP, defaultFetchGroup);
   }
   
   /**
    * Returns null when default-fetch-group was never set; no default is substituted.
    */
   public final Boolean isDefaultFetchGroup()
   {
      return (Boolean)attributes.get(MetaAttribute.ATTR_FIELD_DEFAULT_FETCH_GROUP);
   }
   
   protected final void setEmbedded(Boolean embedded) throws MetaException
   {
      if (attributes.containsKey(MetaAttribute.ATTR_FIELD_EMBEDDED))
         throw new MetaException("Embedded already set");
      attributes.put(MetaAttribute.ATTR_FIELD_EMBEDDED, embedded);
   }
   
   public final Boolean isEmbedded()
   {
      return (Boolean)attributes.get(MetaAttribute.ATTR_FIELD_EMBEDDED);
   }
   
   /**
    * Shared by all MetaField instances and filled on first use by MetaField(String).
    */
   static Class metaFieldContainerClass = null;
   
   /**
    * Sets the tag name to field and the member type to MetaFieldContainer, loading that class by
    * name once and reusing the cached Class afterwards.
    */
   public MetaField(String name) {
      super(name);
      super.elementName = "field";
      memberClass = (metaFieldContainerClass == null)
         ? (metaFieldContainerClass = classForName("com.pridevia.jcredo.metadata.MetaFieldContainer"))
         : metaFieldContainerClass;
   }
   
   /**
    * Passing null clears the link without calling setOwner; a non-null container is given this
    * field as its owner through setOwner.
    */
   public final void setMetaFieldContainer(MetaFieldContainer metaFieldContainer)
   {
      this.metaFieldContainer = metaFieldContainer;
      if (metaFieldContainer != null)
         metaFieldContainer.setOwner(this);
   }
   
   /**
    * <p>
    * Can be a map, array or collection
    * </p>
    */
   public final MetaFieldContainer getMetaFieldContainer()
   {
      return metaFieldContainer;
   }
   
   /**
    * Always throws MetaException; fields are never combined.
    */
   public final MetaBase merge(MetaBase mergeBase) throws MetaException
   {
      throw new MetaException("Fields can not merge");
   }
   
   /**
    * Starts from the inherited clone and replaces the container reference with a clone of the
    * container, so the copy and the original never share one container object.
    */
   protected final Object clone()
   {
      MetaField metaClass = (MetaField) super.clone();
      if (metaFieldContainer != null)
      {
         metaClass.metaFieldContainer = (MetaFieldContainer) metaFieldContainer.clone();
      }
      return metaClass;
   }
   
   /**
    * Converts ClassNotFoundException to NoClassDefFoundError, so the constructor can stay free of
    * checked exceptions.
    */
   static final Class classForName(String className)
   {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
   
}
