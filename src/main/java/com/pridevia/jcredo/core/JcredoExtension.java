package com.pridevia.jcredo.core;

import com.pridevia.jcredo.logging.JcredoLogManager;
import com.pridevia.jcredo.metadata.MetaExtension;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jdo.JDOFatalUserException;

public abstract class JcredoExtension implements JDOExtension {

  /**
   * Resolves the class once and caches it in jcredoExtensionClass. A missing class surfaces as
   * NoClassDefFoundError.
   */
  static final Logger logger = JcredoLogManager.getLogger(JcredoExtension.jcredoExtensionClass == null ? (JcredoExtension.jcredoExtensionClass = classForName("com.pridevia.jcredo.core.JcredoExtension")) : JcredoExtension.jcredoExtensionClass);

  /**
   * This is the Vendor name which identifies
   * an Extension as being Kernel specific.
   */
  public final static String VENDOR_NAME = "jcredo";

  /**
   * Map of non standard settings.
   */
  private final Map extensions = createExtMap();

  /**
   * Called from a field initializer before any subclass constructor runs, so overrides must not
   * read subclass fields.
   */
  protected Map createExtMap() {
    return new HashMap(10);
  }

  /**
   * Put a key, value pair into the extensions map.
   */
  private void storeExtension(String key, String value) {
    extensions.put(key, value);
  }

  /**
   * Get an extension from the extensions map.
   */
  private String getExtension(String key) {
    return (String)extensions.get(key);
  }

  /**
   * Get a vendor specific Extension.
   */
  public String getJcredoExtension(String key) {
    return getExtension(key);
  }

  /**
   * Put a vendor specific Extension.
   */
  public void putJcredoExtension(String key, String value) {
    storeExtension(key, value);
  }

  /**
   * Put a vendor specific Extension.
   */
  public void putJcredoExtension(MetaExtension meta) {
    // The extension is stored under its own key, and nested ones under dotted keys such as
    // "parent.child".
    putJcredoExtension(meta.getKey(), meta.getValue());
    // support to store nested jcredo extensions
    processNestedExtensions(meta, null);
  }

  public int getIntExtension(String key, int defaultValue) {
    int result = defaultValue;
    String ext = getExtension(key);
    // A missing or empty value yields defaultValue. A non-numeric value is logged and also yields
    // defaultValue.
    if (ext != null && ext.length() > 0) {
      try {
        result = Integer.parseInt(ext);
      }
      catch (NumberFormatException nfe) {
        logger.log(Level.WARNING, new StringBuffer().append("ignored invalid extension: ")
           .append(key).append("=").append(ext)
           .append(" for ").append(this.getName()).toString(), nfe);
      }
    }
    return result;
  }

  public String getStringExtension(String key, String defaultValue) {
    String result = defaultValue;
    String ext = getExtension(key);
    if (ext != null && ext.length() > 0) {
      result = ext;
    }
    return result;
  }

  /**
   * Get an object for the assigned extension key using the transformator to map the name of
   * a registered object to the original object.
   */
  public Object getObjectExtension(String key, Map tointerface, Object defaultValue) {
    String clasName = getStringExtension(key, null);
    // When the name is set but not registered in tointerface, the lookup returns null, not
    // defaultValue.
    if (clasName != null && tointerface != null) {
      return tointerface.get(clasName);
    }
    return defaultValue;
  }

  public boolean getBooleanExtension(String key, boolean defaultValue) {
    String boo = getStringExtension(key, null);
    // A missing or empty value yields defaultValue. Any text other than "true" in any case yields
    // false.
    return (boo == null) ? defaultValue: Boolean.valueOf(boo).booleanValue();
  }

  /**
   * Parse the given extension as number impl.
   */
  int parseIntExtension(MetaExtension ext, JcredoExtension elem, String xmlFileName) throws JDOFatalUserException {
    // Unlike getIntExtension, a bad or null value is fatal.
    int result = 0;
    try {
      result = Integer.parseInt(ext.getValue());
    } catch (NumberFormatException ne) {
      throw new JDOFatalUserException(new StringBuffer().append("Invalid extension '")
                                                        .append(ext.getKey())
                                                        .append("' for element ")
                                                        .append(elem.getName())
                                                        .append(" in JDO file ")
                                                        .append(xmlFileName).toString());
    }
    return result;
  }

  public static boolean isNone(String ext) {
    return NONE.equalsIgnoreCase(ext);
  }

  /**
   * Argument order is reversed in the result: ("b", "a") gives "a-b".
   */
  public static String createCompositeExtension(String nextExt, String curExt) {
    StringBuffer comp = new StringBuffer(nextExt.length()+curExt.length()+1);
    comp.append(curExt).append('-').append(nextExt);
    return comp.toString();
  }

  /**
   * Needs a '-' that is neither first nor last, and checks only the text after the first '-'.
   * "a-b" with {"b"} is true, while "-b" and "a-" are false.
   */
  public static boolean isCompositeExtension(String ext, Collection supportedExtensions) {
    int index = ext.indexOf('-');
    if (index <= 0 || index >= ext.length()-1) {
      return false;
    }
    // check the supported extension
    return supportedExtensions.contains(ext.substring(index+1));
  }


  /**
   * Process nested jcredo extensions.
   * If the given extension has nested extensions also store all (nested)
   * extensions in this instance using a 'hierarchical' key.
   */
  protected void processNestedExtensions(MetaExtension parent,
                                         String parentKey) {
    if (!parent.hasExtensions()) {
      return;
    }

    // The first level uses the parent's own key as the prefix. Deeper levels pass the full dotted
    // key down, so the paths become "x.y" and then "x.y.z".
    if (parentKey == null || parentKey.length() == 0) {
      parentKey = parent.getKey();
    }
    parentKey = new StringBuffer().append(parentKey)
                                  .append(".").toString();

    for (Iterator iter = parent.getExtensionsIteratorByJCredo(); iter.hasNext(); ) {
      MetaExtension ext = (MetaExtension)iter.next();
      String hierarchyKey = new StringBuffer().append(parentKey).append(ext.getKey()).toString();
      // store extension with hierarchy key
      putJcredoExtension(hierarchyKey, ext.getValue());
      // check for nested extension
      processNestedExtensions(ext, hierarchyKey);
    }
  }

  /**
   * If there is a meta hierarchy implemented ('derived' from meta data) hierarchy
   * wide extension lookups are possible when returning the next super meta data.
   */
  protected JcredoExtension getSuperMeta() {
    // No super meta by default, so hierarchy lookups stop at this instance.
    return null;
  }

  /**
   * Supports 'derived-from' extension.
   * Implemented by looking for an extension value in this meta data
   * and then in the super meta data returned by {@link #getSuperMeta getSuperMeta}.
   * Don't confuse this with JDO extension name hierarchies like
   * <code>&lt;extension vendor-name='jcredo' key='derived.from' value='value'&gt;</code>.
   *
   * @param tointerface to resolve objects by name.
   */
  public Object getExtensionInHierarchy(String key, Map tointerface, Object defaultValue) {
    JcredoExtension current = this;
    Object result = current.getObjectExtension(key, tointerface, null);

    // check the super meta data
    if (result == null) {
      // Looks exactly one level up. The super meta's own super is not consulted.
      if ((current = current.getSuperMeta()) != null) {
        result = current.getObjectExtension(key, tointerface, defaultValue);
      } else {
        result = defaultValue;
      }
    }
    return result;
  }

  public abstract String getName();

  public static interface EnumeratedExtensionKeys {
    /**
     * The key used to store vendor specific named query extensions.
     */
    String NAMED_QUERY = "named-query";

    /**
     * Cached immutable Set of the enumerated extension keys.
     * Element order is not<br>
     * guaranteed.
     */
    Set ENUMERATED_EXTENSION_KEYS = Collections.unmodifiableSet(new EnumKeys());

    /**
     * Filled on construction and exposed only through the unmodifiable wrapper.
     */
    class EnumKeys extends HashSet {
      public EnumKeys() {
        super();
        add(NAMED_QUERY);
      }
    }
  }

  static Class classForName(String className) {
      try {
          return Class.forName(className);
      } catch (java.lang.ClassNotFoundException x) {
          throw new NoClassDefFoundError(x.getMessage());
      }
  }
  static Class jcredoExtensionClass;

}
