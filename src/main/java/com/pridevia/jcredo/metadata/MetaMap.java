package com.pridevia.jcredo.metadata;

/**
 * <p>JDO defines a number of different containers relating to fields:
 * <code>array</code>, <code>collection</code>, and <code>map</code>. This is an
 * implementation for the latter.</p>
 *
 * <p>Key type, value type and whether key and value are embedded may each be
 * set once.</p>
 */

public class MetaMap extends MetaFieldContainer {
    /**
     * Creates a map container.
     */

    public MetaMap() {
      this.elementName = "map";
    }

    /**
     * @return the type of this field container, here it is <code>TYPE_MAP</code>.
     */

    public final Type getType() {
      return TYPE_MAP;
    }

    /**
     * Sets the key type
     *
     * @param typeKey is the key type.
     * @throws MetaException if the key type is already set
     */

    protected final void setKeyType(String typeKey) throws MetaException {
      // Each map attribute may be set only once. A second call throws even when it passes the same
      // value.
      if (attributes.containsKey(MetaAttribute.ATTR_MAP_KEY_TYPE)) {
        throw new MetaException("Key-type already set");
      }
      attributes.put(MetaAttribute.ATTR_MAP_KEY_TYPE, typeKey);
    }

    /**
     * @return the key type of this map, or null if not set.
     */

    public final String getKeyType() {
      // Returns null until setKeyType has been called.
      return (String) attributes.get(MetaAttribute.ATTR_MAP_KEY_TYPE);
    }

    /**
     * Sets the value type
     *
     * @param typeValue is the value type.
     * @throws MetaException if the value type is already set
     */

    protected final void setValueType(String typeValue) throws MetaException {
      // The check is on the presence of the key, so a later call fails whatever value the first
      // one stored.
      if (attributes.containsKey(MetaAttribute.ATTR_MAP_VALUE_TYPE)) {
        throw new MetaException("Value-type already set");
      }
      attributes.put(MetaAttribute.ATTR_MAP_VALUE_TYPE, typeValue);
    }

    /**
     * @return the value type of this map, or null if not set.
     */

    public final String getValueType() {
      return (String) attributes.get(MetaAttribute.ATTR_MAP_VALUE_TYPE);
    }

    /**
     * Sets whether the key should be treated embedded in the original map structure or not.
     *
     * @param embeddedKey whether the key is embedded
     * @throws MetaException if the embedded key flag is already set
     */

    protected final void setEmbeddedKey(Boolean embeddedKey) throws MetaException {
      // Setters are protected, so only subclasses and this package can fix these values.
      if (attributes.containsKey(MetaAttribute.ATTR_MAP_EMBEDDED_KEY)) {
        throw new MetaException("Embedded-key already set");
      }
      attributes.put(MetaAttribute.ATTR_MAP_EMBEDDED_KEY, embeddedKey);
    }

    /**
     * @return whether the key is treated embedded in the original map structure or not.
     */

    public final Boolean getEmbeddedKey() {
      // Boxed so that an unset flag (null) differs from false.
      return (Boolean) attributes.get(MetaAttribute.ATTR_MAP_EMBEDDED_KEY);
    }

    /**
     * Sets whether the value should be treated embedded in the original map structure or not.
     *
     * @param embeddedValue whether the value is embedded
     * @throws MetaException if the embedded value flag is already set
     */

    protected final void setEmbeddedValue(Boolean embeddedValue) throws MetaException {
      if (attributes.containsKey(MetaAttribute.ATTR_MAP_EMBEDDED_VALUE)) {
        throw new MetaException("Embedded-value already set");
      }
      attributes.put(MetaAttribute.ATTR_MAP_EMBEDDED_VALUE, embeddedValue);
    }

    /**
     * @return whether the value is treated embedded in the original map structure or not.
     */

    public final Boolean getEmbeddedValue() {
      // Null until setEmbeddedValue has been called, just like the embedded key flag.
      return (Boolean) attributes.get(MetaAttribute.ATTR_MAP_EMBEDDED_VALUE);
    }
  }
