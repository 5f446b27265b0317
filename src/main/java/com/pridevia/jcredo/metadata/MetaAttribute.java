/*
 * Defines the fixed set of attributes the metamodel accepts. Each pairs an element name with an
 * attribute name, an optional default and an optional list of allowed values. Instances are keys
 * in MetaBase's attribute map and are matched by identity, since equals is not overridden. valueOf
 * resolves a name pair to one of the shared constants. setAttribute checks the target element and
 * the value before storing it through MetaBase.putAttribute, which fires an attribute event.
 */
package com.pridevia.jcredo.metadata;

/**
 * Final with only private constructors, so instances come only from the constants below and from
 * createAttribute.
 */
public final class MetaAttribute {
    /**
     * Name of the owning element; setAttribute requires it to equal the target node's element
     * name.
     */
    protected String element;
    protected String attributeName;
    /**
     * Allowed values, compared with equals; null means validate accepts anything.
     */
    protected Object[] possibleValues;
    /**
     * Returned by MetaBase.getAttribute while the attribute is unset, so requires-extent reads as
     * TRUE and primary-key as FALSE until set.
     */
    protected Object defaultValue;

    // These are the possible attributes in the metamodel. They are compared by reference.
    // ---- Class data
    public static final MetaAttribute 
        ATTR_CLASS_IDENTITY_TYPE = 
          new MetaAttribute( "class", "identity-type", new MetaClass.IdentityType[]{MetaClass.IDENTITY_TYPE_APPLICATION,MetaClass.IDENTITY_TYPE_DATASTORE,MetaClass.IDENTITY_TYPE_NONDURABLE}),
        ATTR_CLASS_OBJECTID_CLASS = new MetaAttribute( "class", "objectid-class"),
        ATTR_CLASS_REQUIRES_EXTENT = 
          new MetaAttribute( "class", "requires-extent", Boolean.TRUE, new Boolean[]{Boolean.TRUE,Boolean.FALSE}),
        ATTR_CLASS_PERSISTANCE_CAPABLE_SUPERCLASS =
           new MetaAttribute( "class", "persistence-capable-superclass");
    
    // ---- Field data
    public static final MetaAttribute 
       ATTR_FIELD_PERSISTANCE_MODIFIER = new MetaAttribute( "field", "persistence-modifier", 
          new MetaField.PersistanceModifier[]{MetaField.PERSISTANCE_MODIFIER_PERSISTENT, MetaField.PERSISTANCE_MODIFIER_TRANSACTIONAL, MetaField.PERSISTANCE_MODIFIER_NONE }),
       ATTR_FIELD_PRIMARY_KEY = new MetaAttribute("field", "primary-key", Boolean.FALSE, new Boolean[]{Boolean.TRUE,Boolean.FALSE}),
       ATTR_FIELD_NULL_VALUE = new MetaAttribute( "field", "null-value", MetaField.NULL_VALUE_NONE , new MetaField.NullValue[]{MetaField.NULL_VALUE_EXCEPTION,MetaField.NULL_VALUE_DEFAULT,MetaField.NULL_VALUE_NONE}),
       ATTR_FIELD_DEFAULT_FETCH_GROUP = new MetaAttribute( "field", "default-fetch-group", new Boolean[]{Boolean.TRUE, Boolean.FALSE}),
       ATTR_FIELD_EMBEDDED = new MetaAttribute("field", "embedded", new Boolean[]{Boolean.TRUE, Boolean.FALSE});

    // ---- Collection data
    public static final MetaAttribute 
        ATTR_COLLECTION_ELEMENT_TYPE = new MetaAttribute( "collection", "element-type"),
        ATTR_COLLECTION_EMBEDDED_ELEMENT = new MetaAttribute( "collection", "embedded-element", new Boolean[]{Boolean.TRUE, Boolean.FALSE}),
        ATTR_MAP_KEY_TYPE = new MetaAttribute( "map", "key-type"),
        ATTR_MAP_EMBEDDED_KEY = new MetaAttribute( "map", "embedded-key", new Boolean[]{Boolean.TRUE, Boolean.FALSE}),
        ATTR_MAP_VALUE_TYPE = new MetaAttribute( "map", "value-type"),
        ATTR_MAP_EMBEDDED_VALUE = new MetaAttribute( "map", "embedded-value", new Boolean[]{Boolean.TRUE, Boolean.FALSE});

    // ---- Array data
    public static final MetaAttribute 
        ATTR_ARRAY_EMBEDDED_ELEMENT = new MetaAttribute( "array", "embedded-element", new Boolean[]{Boolean.TRUE, Boolean.FALSE});

    // ---- Extension data
    public static final MetaAttribute 
        ATTR_EXTENSION_VENDOR_NAME = new MetaAttribute( "extension", "vendor-name"),
        ATTR_EXTENSION_KEY = new MetaAttribute( "extension", "key"),
        ATTR_EXTENSION_VALUE = new MetaAttribute( "extension", "value");

    /**
     * Full constructor; the three shorter ones below pass null for whichever of default or allowed
     * values they omit.
     */
    private MetaAttribute(String elName, String name, Object dflt, Object[] possibleV) {
        attributeName = name; 
        element = elName; 
        defaultValue = dflt;
        possibleValues = possibleV;
    }
    
    private MetaAttribute( String elName, String name)
    {
        this( elName, name, null, null);
    }
    
    private MetaAttribute(String elName, String name, Object dflt)
    {
        this( elName, name, dflt, null);
    }

    /**
     * Form with allowed values but no default; for example field embedded accepts TRUE or FALSE
     * and reads as null when unset.
     */
    private MetaAttribute(String elName, String name, Object[] possibleV)
    {
        this( elName, name, null, possibleV);
    }
    
    /**
     * Hands out the stored array itself, so a caller that changes it changes validation for every
     * user of this shared constant.
     */
    public final Object[] getPossibleValues()
    {
        return possibleValues;
    }
    
    /**
     * Linear search over the 19 constants, comparing element and then attribute name; for example
     * ("map", "key-type") yields ATTR_MAP_KEY_TYPE. equals is called on the constant's strings, so
     * null names never match and end in the exception. Attributes made by createAttribute are
     * never found here.
     */
    public static final MetaAttribute valueOf(String elName, String attName) 
    {
       if (ATTR_CLASS_IDENTITY_TYPE.element.equals(elName) && ATTR_CLASS_IDENTITY_TYPE.attributeName.equals(attName)) return ATTR_CLASS_IDENTITY_TYPE;
       if (ATTR_CLASS_OBJECTID_CLASS.element.equals(elName) && ATTR_CLASS_OBJECTID_CLASS.attributeName.equals(attName)) return ATTR_CLASS_OBJECTID_CLASS;
       if (ATTR_CLASS_REQUIRES_EXTENT.element.equals(elName) && ATTR_CLASS_REQUIRES_EXTENT.attributeName.equals(attName)) return ATTR_CLASS_REQUIRES_EXTENT;
       if (ATTR_CLASS_PERSISTANCE_CAPABLE_SUPERCLASS.element.equals(elName) && ATTR_CLASS_PERSISTANCE_CAPABLE_SUPERCLASS.attributeName.equals(attName)) return ATTR_CLASS_PERSISTANCE_CAPABLE_SUPERCLASS;
       if (ATTR_FIELD_PERSISTANCE_MODIFIER.element.equals(elName) && ATTR_FIELD_PERSISTANCE_MODIFIER.attributeName.equals(attName)) return ATTR_FIELD_PERSISTANCE_MODIFIER;
       if (ATTR_FIELD_PRIMARY_KEY.element.equals(elName) && ATTR_FIELD_PRIMARY_KEY.attributeName.equals(attName)) return ATTR_FIELD_PRIMARY_KEY;
       if (ATTR_FIELD_NULL_VALUE.element.equals(elName) && ATTR_FIELD_NULL_VALUE.attributeName.equals(attName)) return ATTR_FIELD_NULL_VALUE;
       if (ATTR_FIELD_DEFAULT_FETCH_GROUP.element.equals(elName) && ATTR_FIELD_DEFAULT_FETCH_GROUP.attributeName.equals(attName)) return ATTR_FIELD_DEFAULT_FETCH_GROUP;
       if (ATTR_FIELD_EMBEDDED.element.equals(elName) && ATTR_FIELD_EMBEDDED.attributeName.equals(attName)) return ATTR_FIELD_EMBEDDED;
       if (ATTR_COLLECTION_ELEMENT_TYPE.element.equals(elName) && ATTR_COLLECTION_ELEMENT_TYPE.attributeName.equals(attName)) return ATTR_COLLECTION_ELEMENT_TYPE;
       if (ATTR_COLLECTION_EMBEDDED_ELEMENT.element.equals(elName) && ATTR_COLLECTION_EMBEDDED_ELEMENT.attributeName.equals(attName)) return ATTR_COLLECTION_EMBEDDED_ELEMENT;
       if (ATTR_MAP_KEY_TYPE.element.equals(elName) && ATTR_MAP_KEY_TYPE.attributeName.equals(attName)) return ATTR_MAP_KEY_TYPE;
       if (ATTR_MAP_EMBEDDED_KEY.element.equals(elName) && ATTR_MAP_EMBEDDED_KEY.attributeName.equals(attName)) return ATTR_MAP_EMBEDDED_KEY;
       if (ATTR_MAP_VALUE_TYPE.element.equals(elName) && ATTR_MAP_VALUE_TYPE.attributeName.equals(attName)) return ATTR_MAP_VALUE_TYPE;
       if (ATTR_MAP_EMBEDDED_VALUE.element.equals(elName) && ATTR_MAP_EMBEDDED_VALUE.attributeName.equals(attName)) return ATTR_MAP_EMBEDDED_VALUE;
       if (ATTR_ARRAY_EMBEDDED_ELEMENT.element.equals(elName) && ATTR_ARRAY_EMBEDDED_ELEMENT.attributeName.equals(attName)) return ATTR_ARRAY_EMBEDDED_ELEMENT;
       if (ATTR_EXTENSION_VENDOR_NAME.element.equals(elName) && ATTR_EXTENSION_VENDOR_NAME.attributeName.equals(attName)) return ATTR_EXTENSION_VENDOR_NAME;
       if (ATTR_EXTENSION_KEY.element.equals(elName) && ATTR_EXTENSION_KEY.attributeName.equals(attName)) return ATTR_EXTENSION_KEY;
       if (ATTR_EXTENSION_VALUE.element.equals(elName) && ATTR_EXTENSION_VALUE.attributeName.equals(attName)) return ATTR_EXTENSION_VALUE;
       
       // Unknown pairs raise IllegalArgumentException, not MetaException, so callers catching only
       // MetaException will not see this failure.
       throw new IllegalArgumentException(" MetaAttribute "+elName+"-"+attName+" is not supported.");
    }
    
    /**
     * Makes an attribute outside the predefined set. Lookup is by identity, so the caller must
     * keep and reuse the returned instance to read the value back. The default here is typed
     * String.
     */
    public static final MetaAttribute createAttribute( String elName, String attName, String dflt, Object[] possibleV)
    {
       return new MetaAttribute( elName, attName, dflt, possibleV);
    }
    
    /**
     * Checks run in order (element match, then value), so nothing is stored and no event fires
     * when either fails. MetaBase.setAttribute relies on this method to do its store.
     */
    public final void setAttribute( MetaBase mb, Object o) throws MetaException
    {
       if (!mb.getElementName().equals(element))
          throw new MetaException("Attribute-element mismatch (Attribute: " + attributeName+"; Element: " + mb.getElementName() +")");
       if (!validate(o)) 
          throw new MetaException("Invalid attribute value (Attribute: " + attributeName+"; Value: " + o + ")");
       // Goes through the overridable putAttribute, so subclasses can react to the store;
       // EnumeratedExtension, for instance, rehashes its owner's extensions.
       mb.putAttribute(this, o);
    }
    
    /**
     * True when there is no allowed-value list, otherwise only if some allowed value equals val. A
     * null val therefore fails any attribute with a list; primary-key rejects null, for example.
     */
    public final boolean validate(Object val)
    {
       if (possibleValues == null) return true;
       boolean retval = false;
       for (int i = 0; i < possibleValues.length; i++)
           if (possibleValues[i].equals(val)){retval = true; break;};
       return retval;
    }
    
    public final String getAttributeName() { return attributeName; }
}
