package com.pridevia.jcredo.metadata;

import com.pridevia.util.Equals;

/** <p>
 * Corresponds to the user-code meta data.
 * </p><pre>
 *        &lt;xs:element name="extension"/gt;
 *          &lt;xs:complexType&lt;
 *            &lt;xs:choice maxOccurs="unbounded"/&gt;
 *              &lt;xs:element ref="extension"/&gt;
 *            &lt;/xs:choice&gt;
 *            &lt;xs:attribute name="vendor-name" type="xs:string" use="required"&gt;
 *              &lt;xs:annotation&gt;
 *                &lt;xs:documentation use="required"&gt;
 *                  The vendor-name is the reverse domain name of organization
 *                  that defined the extension (com.sun) followed followed by a
 *                  product name and a timestamp (0427).
 *                &lt;/xs:documentation&gt;
 *              &lt;/xs:annotation&gt;
 *            &lt;/xs:attribute&gt;
 *            &lt;xs:attribute name="key" type="xs:string" use="required"/&gt;
 *            &lt;xs:attribute name="value" type="xs:string" use="required"/&gt;
 *          &lt;xs:complexType&gt;
 *        &lt;/xs:element&gt;
 * </pre> 
 */
public class MetaExtension extends MetaBase
{

   protected MetaExtension() {
      elementName = "extension";
   }
   
   protected final void setVendorName(String vendorName) throws MetaException
   {
      if (attributes.containsKey(MetaAttribute.ATTR_EXTENSION_VENDOR_NAME))
         throw new MetaException("Vendor-name already set");
      attributes.put(MetaAttribute.ATTR_EXTENSION_VENDOR_NAME, vendorName);
   }
   
   public final String getVendorName()
   {
      return (String)attributes.get(MetaAttribute.ATTR_EXTENSION_VENDOR_NAME);
   }
   
   protected final void setKey(String key) throws MetaException
   {
      if (attributes.containsKey(MetaAttribute.ATTR_EXTENSION_KEY))
         throw new MetaException("Key already set");
      attributes.put(MetaAttribute.ATTR_EXTENSION_KEY, key);
   }
   
   public final String getKey()
   {
      return (String)attributes.get(MetaAttribute.ATTR_EXTENSION_KEY);
   }
   
   protected final void setValue(String value) throws MetaException
   {
      if (attributes.containsKey(MetaAttribute.ATTR_EXTENSION_VALUE))
         throw new MetaException("Value already set");
      attributes.put(MetaAttribute.ATTR_EXTENSION_VALUE, value);
   }
   
   public final String getValue()
   {
      return (String)attributes.get(MetaAttribute.ATTR_EXTENSION_VALUE);
   }
   
   /**
    * Vendor name, key and value must all be set, because each one is converted with toString
    * before comparing. Matching is exact and case-sensitive.
    */
   public final boolean matches(String vendorName, String key, String value)
   {
      return getAttribute(MetaAttribute.ATTR_EXTENSION_VENDOR_NAME).toString().equals(vendorName)
         && getAttribute(MetaAttribute.ATTR_EXTENSION_KEY).toString().equals(key)
         && getAttribute(MetaAttribute.ATTR_EXTENSION_VALUE).toString().equals(value);
   }
   
   /**
    * Equality depends on base equality plus key and vendor name, but not on value. Two extensions
    * that differ only in value are therefore equal. hashCode uses the same key and vendor name, so
    * it stays consistent with equals.
    */
   public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof MetaExtension)) return false;
      if (!super.equals(o)) return false;
      
      final MetaExtension extension = (MetaExtension) o;
      
      if (!Equals.equals(getKey(), extension.getKey())) return false;
      if (!Equals.equals(getVendorName(), extension.getVendorName())) return false;
      
      return true;
   }
   
   public int hashCode() {
      return Equals.hashCode(getKey(), getVendorName(), null);
   }
   
}
