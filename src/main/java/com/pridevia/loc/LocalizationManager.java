/*
 * Serves localized phrases from an XML document read from a file or URL, parsed into one XMLBundle
 * per language. The bundles are keyed by upper-case language id and linked to parent bundles by
 * '_'-separated prefixes. A caller first binds a language to the current thread with initContext.
 * The static lookup methods then take the thread's LocContext from a map shared by all instances
 * and ask its manager for a phrase, format or locale. Bundle lookups may reload the document once
 * the check period has passed and the source's modification time has advanced. Contexts nest, so
 * each initContext is matched by releaseContext, and released contexts are pooled up to a limit.
 */
package com.pridevia.loc;

import com.pridevia.util.MessageFormat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import rts.Service;

public class LocalizationManager 
    implements Service {
  //---------------------------------------------------------------------------
  private static Map contexts;
  //---------------------------------------------------------------------------
  public LocalizationManager() {
    // The period is stored in milliseconds, so the default is 60000.
    setCheckPeriod(60);
  }
  
  public final void setURL(String path) throws MalformedURLException {
    this.url = new URL(path);
  }
  
  public final void setFile(String path) {
    this.file = new File(path);
  }
  
  /**
   * Non-positive values are ignored and the previous limit stays.
   */
  public final void setMaxCxtPoolSize(int maxContexts) {
    if (maxContexts > 0)
      this.maxContexts = maxContexts;
  }

  /**
   * Must run before any context is created or bundle read, since initContext locks on contexts and
   * lookups read bundles. A failed first load throws IllegalStateException from here.
   */
  public final void start() {
    if (contexts == null) {
      contexts = new HashMap();
    }
    
    loadBundles();
  }
  
  /**
   * A negative value disables reload checks, 0 checks on every bundle lookup, and a positive value
   * allows one check per period.
   */
  public final void setCheckPeriod(int seconds) {
    this.checkPeriod = seconds * 1000;
  }
  
  /**
   * Runs on every bundle lookup; a file source takes precedence over a URL when both are set.
   */
  private final void reloadIfChanged() {
    if (shouldCheck()) {
      boolean changed = false;
      
      if (file != null) 
        changed = fileChanged();
      else 
      if (url != null) 
        changed = urlChanged();
    
      if (changed) reInit();
    }
  }
  
  /**
   * Compares with the time recorded at the last load and records the newer one, so each change
   * triggers a single reload.
   */
  private final boolean fileChanged() {
    synchronized(this) {
      boolean changed = lastModified < file.lastModified();
      if (changed) lastModified = file.lastModified();
      
      return changed;
    }
  }

  /**
   * With the default 60000 ms, a lookup 30 s after the last check returns false, and one 61 s
   * after returns true and stores the new check time. The time is updated under the lock, so two
   * threads do not both start a check for the same period.
   */
  private final boolean shouldCheck() {
    if (checkPeriod < 0) return false;
    if (checkPeriod == 0) return true;

    long now = System.currentTimeMillis();
    synchronized (this) {
      if (now - lastCheckTime >= checkPeriod) {
        lastCheckTime = now;
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * If the last load got a modification time of 0 or less from the URL, changes are never looked
   * for. I/O errors are printed and count as unchanged.
   */
  private final boolean urlChanged() {
    if (lastModified <= 0) return false;
    
    try {
      URLConnection conn = url.openConnection();
      conn.setUseCaches(false);
      
      InputStream in = conn.getInputStream();
      long modif = conn.getLastModified();
      in.close();
      
      synchronized (this) {
        boolean changed = lastModified < modif;
        if (changed) lastModified = modif;
        
        return changed;
      }
    } 
    catch (IOException e) {
      System.err.println("IO: " + e);
    }
    return false;
  }
  
  public final long getLastModified() {
    synchronized (this) {
      return lastModified;
    }
  }
  
  public final void stop() {
  }
  //---------------------------------------------------------------------------
  private final void loadBundles() {
    Thread.yield();
    
    long now = System.currentTimeMillis();
    try {
      InputStream in = null;

      // read connection
      if (file != null) {
        in = new FileInputStream(file);
        lastModified = file.lastModified();
      }
      else 
      if (url != null) {
        URLConnection conn = url.openConnection();
        conn.setUseCaches(false);
        
        in = conn.getInputStream();
        lastModified = conn.getLastModified();
      }
    
      XMLBundle[] langs = 
          XMLBundle.getBundles(new BufferedInputStream(in, 16*1024));
      in.close();
      
      // initialize languages
      HashMap loaded = new HashMap((int) (langs.length * 2), 0.65f);
      
      // Keys are the upper-case ids set by XMLBundle.init, which getBundle matches by upper-casing
      // its argument; with duplicate ids the later bundle wins.
      for (int i=0; i<langs.length; i++) {
        loaded.put(langs[i].languageId, langs[i]);
      }
      
      // binding parents
      for (int i=0; i<langs.length; i++) {
        XMLBundle lang = langs[i];
        
        String node = lang.languageId;
        XMLBundle parent = null;
        
        // The last '_' part is cut at each step: EN_US_X is bound to EN_US if loaded, else to EN.
        // A leading '_' stops the search.
        while (parent == null) {
          int delim = node.lastIndexOf('_');
          
          if (delim <= 0) {
            // no shorter prefix left
            break;
          }
          // truncate the last '_' part and look up the shorter code
          node = node.substring(0, delim);
          
          parent = (XMLBundle) loaded.get(node);
        }

        if (parent != null) {
          // With a parent set, ResourceBundle.getString falls back to the parent when this bundle
          // lacks a key.
          lang.setParent(parent);
        }
      }
      
      this.bundles = loaded;
      
      long stop = System.currentTimeMillis();
      // Prints the load time in milliseconds to standard output.
      System.out.println("build for " + (stop - now));
    } 
    catch (Exception e) {
      // Any failure is printed. A failed first load throws; a later one leaves the previously
      // loaded bundles in place.
      e.printStackTrace();
      if (bundles == null)
        throw new IllegalStateException("Language bundles could not be loaded: " + e);
    }
  }
  
  /**
   * Synchronizing on this serializes reloads triggered by concurrent lookups.
   */
  public final void reInit() {
    synchronized(this) {
      loadBundles();
    }
  }
  
  //----------------------------------------------------------------------------
  // A1) Language
  //----------------------------------------------------------------------------
  public final Collection getAllLangs() {
    ArrayList langs = new ArrayList();
    for (Iterator it = bundles.values().iterator(); it.hasNext();) {
      XMLBundle lang = (XMLBundle) it.next();
      langs.add(lang);
    }
    
    // sort
    Collections.sort(langs);
    
    // Replaces each sorted bundle with its id in place, keeping the order.
    for (int i=0; i<langs.size(); i++) 
      langs.set(i, ((XMLBundle) langs.get(i))._getLocale());
      
    return langs;
  }
  //----------------------------------------------------------------------------
  // A2) Keys
  //----------------------------------------------------------------------------
  public final Collection getKeys() {
    HashSet set = new HashSet();
    
    for (Iterator it = bundles.values().iterator(); it.hasNext();) {
      XMLBundle bundle = (XMLBundle) it.next();

      Enumeration en = bundle.getKeys();
      while (en.hasMoreElements())
        set.add(en.nextElement());
    }
    
    return set;
  }
  //----------------------------------------------------------------------------
  // A3) Language, description
  //----------------------------------------------------------------------------
  public final String getLangDescrption(String langCode) {
    // The code is used as given, without the upper-casing that getBundle applies, so only an
    // upper-case code matches; an unknown code gives null.
    XMLBundle lang = (XMLBundle) bundles.get(langCode);
    return lang != null ? lang.describe() : null;
  }
  //----------------------------------------------------------------------------
  // level 3) Context Manipulation
  //----------------------------------------------------------------------------
  public final void initContext(String language) {
    synchronized(contexts) {
      // this thread method
      LocContext cxt = currentContext();
      Thread th = Thread.currentThread();
      
      // 1. create in pool if none
      // 2. allocate not owned context
      if (cxt == null || cxt.owner != th) {
        // When this thread's own context is unowned it is reused directly and the pool search is
        // skipped.
        if (cxt == null || cxt.owner != null) {
          for (Iterator it = contexts.values().iterator(); it.hasNext();) {
            cxt = (LocContext) it.next();
            if (cxt.owner == null) {
              break;
            }
            // Reset so that if no free context turns up, a new one is created below.
            cxt = null;
          }
        }
  
        if (cxt == null) {
          cxt = new LocContext(this);
        }
        
        contexts.put(th, cxt);
        cxt.init(language);
      }
      else {
        // context exists, it's not checked
        // if it is stale or not
        // just reinitialize
        cxt.reinit(language);
      }
    }
  }
  /**
   * Each call undoes one initContext. After init followed by reinit the depth is 2. The first
   * release restores the previous language and returns false, and the second drops depth to 0 and
   * returns true. Throws if this thread has no context.
   */
  public final boolean releaseContext() {
    synchronized(contexts) {
      LocContext cxt = currentContext();
      if (cxt == null) {
        throw new IllegalStateException("Current Thread: " + 
                                        Thread.currentThread().getName() + 
                                        " has no owned LocContext");
      }
      
      int depth = cxt.release();
      if (depth > 0)
        return false;
      else {
        // A fully released context keeps its map entry for reuse unless the pool already holds
        // more than maxContexts entries.
        cxt.owner = null;
        cxt.language = null;
        
        if (contexts.size() > maxContexts)
          contexts.remove(Thread.currentThread());
        
        return true;
      }
    }
  }
  //----------------------------------------------------------------------------
  // entry methods
  //----------------------------------------------------------------------------
  private final ResourceBundle getBundle(String langCode) {
    reloadIfChanged();
    // Upper-casing makes "en" and "EN" find the same bundle.
    return (ResourceBundle) bundles.get(langCode.toUpperCase());
  }
  
  /**
   * Returns null when the language has no bundle or the phrase is missing from it and its parents.
   */
  private final String lookup(String langCode, String phraseId) {
    // catch MissingResourceException here
    ResourceBundle bundle = getBundle(langCode);
    if (bundle == null) return null;
    try {
      return bundle.getString(phraseId);
    } catch (MissingResourceException e) {
      return null;
    }
  }
  
  private final String formatMessage(String langCode, 
                                     String phraseId, 
                                     Object[] params) {
    String value = lookup(langCode, phraseId);
    if (value == null)
      return null;
    
    return MessageFormat.format(value, params);
  }
  
  /**
   * Falls back to the JVM default locale when the language has no bundle.
   */
  private final Locale localeOf(String langCode) {
    ResourceBundle b = getBundle(langCode);
    Locale l = b != null ? b.getLocale() : null;
    
    return l != null ? l : Locale.getDefault();
  }
  //----------------------------------------------------------------------------
  private static final LocContext currentContext() {
    synchronized(contexts) {
      return (LocContext) contexts.get(Thread.currentThread());
    }
  }
  
  /**
   * Every static access method goes through here, so calling one on a thread without initContext
   * throws IllegalStateException.
   */
  private static final LocContext requireContext() {
    LocContext cxt = currentContext();
    if (cxt == null) {
      throw new IllegalStateException("Current Thread: " + 
                                      Thread.currentThread().getName() + 
                                      " has no owned LocContext; use" + 
                                      " LocalizationManager.initContext");
    }
    return cxt;
  }
  //-------------------------------------------------------------------------
  // L10N access
  //-------------------------------------------------------------------------
  public static final String format(String pattern, String p1, 
                                                    String p2, 
                                                    String p3) {
    return format(pattern, new Object[] {p1,p2,p3});
  }
  
  public static final String format(String pattern, String p1, 
                                                    String p2, 
                                                    String p3, 
                                                    String p4) {
    return format(pattern, new Object[] {p1,p2,p3,p4});
  }
  
  /**
   * The phrase found for the thread's language serves as the pattern given to MessageFormat.format
   * with params; a missing phrase gives null.
   */
  public static final String format(String pattern, 
                                    Object[] params) {
    
    LocContext cxt = requireContext();
    return cxt.manager.formatMessage(cxt.language, pattern, params);
  }
  
  public static final String getString(String pid) {
    LocContext cxt = requireContext();
    // null when the thread's language has no such phrase.
    return cxt.manager.lookup(cxt.language, pid);
  }
  
  public static final Locale getLocale() {
    LocContext cxt = requireContext();
    return cxt.manager.localeOf(cxt.language);
  } 
  
  /**
   * Upper-cases with the language's own locale so its case rules apply; null and empty values are
   * returned unchanged.
   */
  public static final String toUpperString(String pid) {
    LocContext cxt = requireContext();
    LocalizationManager mgr = cxt.manager;
    
    String ret = mgr.lookup(cxt.language, pid);
    return ret == null || ret.length() == 0
        ? ret
        : ret.toUpperCase(mgr.localeOf(cxt.language));
  }
  //-------------------------------------------------------------------------
  private Map bundles;
  /**
   * Pool limit, checked when a context is fully released.
   */
  private int maxContexts = 3;
  
  private File file;
  
  /**
   * Modification time of the source as of the last load or detected change.
   */
  private long lastModified;
  private URL url;
  private long checkPeriod;
  /**
   * Time of the last reload check, in milliseconds.
   */
  private long lastCheckTime;
}
