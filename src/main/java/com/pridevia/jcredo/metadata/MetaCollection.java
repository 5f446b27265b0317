/*
 * Models the collection form of a field container. getType always reports TYPE_COLLECTION. The
 * element-type and embedded-element attributes are held in the inherited attributes map behind
 * write-once setters, which throw MetaException when the key is already present.
 */
package com.pridevia.jcredo.metadata;

/**
 * <p>
 * Corresponds to the user-code meta data.
 * </p><pre>
 *        &lt;xs:element name="collection"/gt;
 *          &lt;xs:complexType&lt;
 *            &lt;xs:attribute name="element-type" type="xs:string" use="required"/&gt;
 *            &lt;xs:attribute name="embedded-element" type="xs:boolean" default="true" /&gt;
 *            &lt;xs:anyAttribute processContents="lax"/&gt;
 *          &lt;xs:complexType&gt;
 *        &lt;/xs:element&gt;
 * </pre> 
 */
public class MetaCollection extends MetaFieldContainer
{
   
   /**
    * Only the tag name is set; no name is passed, unlike in MetaClass and MetaField.
    */
   public MetaCollection() {
      elementName = "collection";
   }
   
   public final MetaFieldContainer.Type getType()
   {
      return MetaFieldContainer.TYPE_COLLECTION;
   }
   
   protected final void setElementType(String elementType) throws MetaException
   {
      if (attributes.containsKey(MetaAttribute.ATTR_COLLECTION_ELEMENT_TYPE))
         throw new MetaException("Element-type already set");
      attributes.put(MetaAttribute.ATTR_COLLECTION_ELEMENT_TYPE, elementType);
   }
   
   public final String getElementType()
   {
      return (String)attributes.get(MetaAttribute.ATTR_COLLECTION_ELEMENT_TYPE);
   }
   
   protected final void setEmbeddedElement(Boolean embeddedElement) throws MetaException
   {
      if (attributes.containsKey(MetaAttribute.ATTR_COLLECTION_EMBEDDED_ELEMENT))
         throw new MetaException("Embedded-element already set");
      attributes.put(MetaAttribute.ATTR_COLLECTION_EMBEDDED_ELEMENT, embeddedElement);
   }
   
   /**
    * Returns the stored Boolean, or null when unset; the schema default of true is not applied
    * here.
    */
   public final Boolean getEmbeddedElement()
   {
      return (Boolean)attributes.get(MetaAttribute.ATTR_COLLECTION_EMBEDDED_ELEMENT);
   }

}
