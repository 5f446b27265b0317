/*
 * A plugin that holds one Cache instance and reports the Cache class as its key, so the plugin's
 * key and the cache it carries refer to the same type.
 */
package com.pridevia.jcredo.config;

import com.pridevia.jcredo.pub.Cache;

public class CachePlugin extends Plugin {
  /**
   * The class is looked up by name only while cacheClass is still null. If it cannot be found, the
   * failure surfaces as a NoClassDefFoundError.
   */
  public static final Class KEY = CachePlugin.cacheClass == null
      ? (CachePlugin.cacheClass = loadClass("com.pridevia.jcredo.pub.Cache"))
      : CachePlugin.cacheClass;

  private Cache cache;

  final void setCache(Cache cache) {
    this.cache = cache;
    validateCacheInstance();
  }

  /** Hook for checking the cache instance; currently performs no checks. */
  final void validateCacheInstance() {
  }

  public final Cache getCache() {
    return cache;
  }

  protected final Class getKey() {
    return KEY;
  }

  protected final String getProductName() {
    return "Cache";
  }

  static Class cacheClass;

  final static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
