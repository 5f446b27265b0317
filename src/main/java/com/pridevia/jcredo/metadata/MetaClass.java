/*
 * Models the class element of the metadata, the level that holds the field entries. Identity type,
 * objectid class, requires-extent and persistence-capable superclass are kept as entries in the
 * inherited attributes map, each behind a write-once setter that throws MetaException on a second
 * call. The constructor makes MetaField the member type, loading it by name and caching the Class
 * in a static field, and the field aliases below forward to the generic member methods. Classes
 * cannot be merged, and the qualified name drops a leading dot.
 */
package com.pridevia.jcredo.metadata;

import java.util.Iterator;
import java.util.Set;

/**
 * <p>
 * Corresponds to the user-code meta data.
 * </p><pre>
 *        &lt;xs:element name="class" minOccurs="0" maxOccurs="unbounded"/gt;
 *          &lt;xs:complexType&lt;
 *            &lt;xs:choice maxOccurs="unbounded"/&gt;
 *              &lt;xs:element ref="field"/gt;
 *              &lt;xs:element ref="extension"/gt;
 *            &lt;/xs:choice&gt;
 *            &lt;xs:attribute name="name" type="xs:string" use="required"/&gt;
 *            &lt;xs:attribute name="identity-type"&gt;
 *              &lt;xs:simpleType&gt;
 *                &lt;xs:restriction base="xs:string"&gt;
 *                  &lt;xs:enumeration value="application"/&gt;
 *                  &lt;xs:enumeration value="datastore"/&gt;
 *                  &lt;xs:enumeration value="nondurable"/&gt;
 *                &lt;/xs:restriction&gt;
 *              &lt;/xs:simpleType&gt;
 *            &lt;/xs:attribute&gt;
 *            &lt;xs:attribute name="objectid-class" type="xs:string"/&gt;
 *            &lt;xs:attribute name="requires-extent" type="xs:boolean" default="true" /&gt;
 *            &lt;xs:attribute name="persistence-capable-superclass" type="xs:string" /&gt;
 *          &lt;xs:complexType&gt;
 *        &lt;/xs:element&gt;
 * </pre> 
 */
public class MetaClass extends MetaBase
{
   
   /**
    * Closed set of identity types: the constructor is private and only the three constants below
    * are created, so values can be compared by reference.
    */
   public static class IdentityType extends SharedCloneable
   {
      private String name;
      
      private IdentityType(String name)
      {
         this.name = name;
      }
      
      public final String getName()
      {
         return name;
      }
      
      /**
       * Maps a name to its shared constant by exact, case-sensitive comparison; a name such as
       * Application, or a null name, matches nothing and throws MetaException naming the value.
       */
      protected static final IdentityType fromName(String name) throws MetaException {
         if (IDENTITY_TYPE_APPLICATION.name.equals(name))
            return IDENTITY_TYPE_APPLICATION;
         if (IDENTITY_TYPE_DATASTORE.name.equals(name))
            return IDENTITY_TYPE_DATASTORE;
         if (IDENTITY_TYPE_NONDURABLE.name.equals(name))
            return IDENTITY_TYPE_NONDURABLE;
         throw new MetaException(new StringBuffer("Identity type ")
            .append(name).append(" not supported").toString());
      }
      
      public final String toString()
      {
         return getName();
      }
   }
   
   public static final IdentityType IDENTITY_TYPE_APPLICATION = new IdentityType("application");
   public static final IdentityType IDENTITY_TYPE_DATASTORE = new IdentityType("datastore");
   public static final IdentityType IDENTITY_TYPE_NONDURABLE = new IdentityType("nondurable");
   
   private Class javaClass;
   private IdentityType identityType;
   
   /**
    * Besides the name, sets the XML tag to class and the member type to MetaField; the first
    * instance constructed loads that class by name into metaFieldClass, and later ones reuse it.
    */
   public MetaClass(String name) {
      super(name);
      super.elementName = "class";
      memberClass = (metaFieldClass == null)
         ? (metaFieldClass = classForName("com.pridevia.jcredo.metadata.MetaField"))
         : metaFieldClass;
   }
   
   /**
    * Write-once: an entry already stored for this key makes the call throw MetaException instead
    * of overwriting it, and the other setters here follow the same rule.
    */
   protected final void setIdentityType(IdentityType identityType) throws MetaException
   {
      if (attributes.containsKey(MetaAttribute.ATTR_CLASS_IDENTITY_TYPE))
         throw new MetaException("Identity-type already set");
      attributes.put(MetaAttribute.ATTR_CLASS_IDENTITY_TYPE, identityType);
   }
   
   public final IdentityType getIdentityType()
   {
      return (IdentityType) attributes.get(MetaAttribute.ATTR_CLASS_IDENTITY_TYPE);
   }
   
   protected final void setObjectIdClass(String objectIdClass) throws MetaException
   {
      if (attributes.containsKey(MetaAttribute.ATTR_CLASS_OBJECTID_CLASS))
         throw new MetaException("Objectid-class already set");
      attributes.put(MetaAttribute.ATTR_CLASS_OBJECTID_CLASS, objectIdClass);
   }
   
   public final String getObjectIdClass()
   {
      return (String)attributes.get(MetaAttribute.ATTR_CLASS_OBJECTID_CLASS);
   }
   
   protected final void setRequiresExtent(Boolean requiresExtent) throws MetaException
   {
      if (attributes.containsKey(MetaAttribute.ATTR_CLASS_REQUIRES_EXTENT))
         throw new MetaException("Requires-extent already set");
      attributes.put(MetaAttribute.ATTR_CLASS_REQUIRES_EXTENT, requiresExtent);
   }
   
   /**
    * Returns only what was stored, so it is null when requires-extent was never set; no default is
    * applied here.
    */
   public final Boolean getRequiresExtent()
   {
      return (Boolean)attributes.get(MetaAttribute.ATTR_CLASS_REQUIRES_EXTENT);
   }
   
   protected final void setPersistanceCapableSuperClass(String pcSuperClass) throws MetaException
   {
      if (attributes.containsKey(MetaAttribute.ATTR_CLASS_PERSISTANCE_CAPABLE_SUPERCLASS))
         throw new MetaException("Persistance-capable-superclass already set");
      attributes.put(MetaAttribute.ATTR_CLASS_PERSISTANCE_CAPABLE_SUPERCLASS, pcSuperClass);
   }
   
   public final String getPersistanceCapableSuperClass()
   {
      return (String)attributes.get(MetaAttribute.ATTR_CLASS_PERSISTANCE_CAPABLE_SUPERCLASS);
   }
   
   /** Alias for setMembers */
   protected final void setMetaFields(Set metaFields) throws MetaException
   {
      setMembers(metaFields);
   }
   
   /** Alias for getMembersIterator */
   public final Iterator getMetaFieldIterator()
   {
      return getMembersIterator();
   }
   
   /** Alias for getMember */
   public final MetaField getMetaField(String name)
   {
      return (MetaField) getMember(name);
   }
   
   // not supported
   public final MetaBase merge(MetaBase with) throws MetaException
   {
      throw new MetaException("Classes can not be merged");
   }
   
   /**
    * Removes one leading dot from the inherited qualified name, so .Person becomes Person while
    * com.example.Person is returned unchanged.
    */
   public final String getQualifiedName()
   {
      String name = super.getQualifiedName();
      
      if (name.startsWith("."))
         name = name.substring(1, name.length());
      
      return name;
   }
   
   static Class metaFieldClass = null;
   
   /**
    * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the constructor
    * needs no throws clause.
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
