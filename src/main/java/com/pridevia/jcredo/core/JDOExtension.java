/*
 * Contract for looking up named extension values with typed defaults, plus object lookups that map
 * a stored name through a caller-given map.
 */
package com.pridevia.jcredo.core;

import java.util.Map;

/**
 * Provides commen access to jdo extensions.
 */
public interface JDOExtension {

  String NONE = "none";

  String JDOEXT = ".jdo";

  int getIntExtension(String key, int defaultValue);
  String getStringExtension(String key, String defaultValue);
  boolean getBooleanExtension(String key, boolean defaultValue);
  Object getObjectExtension(String key, Map tointerface, Object defaultValue);
  Object getExtensionInHierarchy(String key, Map tointerface, Object defaultValue);
  String getName();

}
