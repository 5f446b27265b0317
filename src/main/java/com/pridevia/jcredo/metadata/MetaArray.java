/*
 * Models the array element of the metamodel. The constructor fixes the element name that
 * MetaAttribute.setAttribute checks against, and the embedded-element flag is written straight
 * into the attribute map.
 */
package com.pridevia.jcredo.metadata;

/**
 * Meta representation of the &lt;array&gt; element.
 */
public class MetaArray extends MetaFieldContainer {
    
    public MetaArray()
    {
        elementName = "array";
    }

    public final MetaFieldContainer.Type getType() { return MetaFieldContainer.TYPE_ARRAY; }

    protected final void setEmbeddedElement(Boolean b) throws MetaException {
        // Write-once: a second call fails even with the same value. The write skips MetaAttribute
        // validation and fires no attribute event.
        if (attributes.containsKey(MetaAttribute.ATTR_ARRAY_EMBEDDED_ELEMENT))
            throw new MetaException("Embedded-element already set");
        attributes.put(MetaAttribute.ATTR_ARRAY_EMBEDDED_ELEMENT, b);
    }

    public final Boolean getEmbeddedElement() { 
        return (Boolean)attributes.get(MetaAttribute.ATTR_ARRAY_EMBEDDED_ELEMENT);
    }
}
