/*
 * Reaches into the JDO implementation helper by reflection to empty its class registry and
 * listener list, tests whether a compiled class is enhanced, and runs the enhancer. A single
 * shared instance reads the helper's static registeredClasses and listeners fields once, at
 * construction, and clearJDOImplHelper empties them. The enhance overloads funnel into two paths.
 * One lists the .jdo files on a class path and passes them with options to Main, clearing the
 * helper first. The other feeds a MetaJDO tree into an EnhancerConfiguration. isEnhanced and
 * createClassLoader both rely on VolatileClassLoader to load classes from given paths apart from
 * the caller's loader.
 */
package com.pridevia.jcredo.util;

import com.pridevia.jcredo.enhancer.Main;
import com.pridevia.jcredo.enhancer.model.EnhancerConfiguration;
import com.pridevia.jcredo.enhancer.util.ClassPathX;
import com.pridevia.jcredo.metadata.MetaJDO;
import com.pridevia.util.VarParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOFatalUserException;

public class IntegrationHelper {
  /**
   * Built during class initialisation, so if javax.jdo.spi.JDOImplHelper cannot be found, loading
   * this class itself fails with the NoClassDefFoundError from loadClassOrError.
   */
  public static final IntegrationHelper instance = new IntegrationHelper();

  private final Map                     registeredClasses;

  private final Collection              listeners;

  /**
   * Instance field initialisers run before the constructor body, so this is set by the time the
   * constructor reads fields through it. The static cache is filled on first use.
   */
  private final Class                   jdoImplHelperClass = (jdoImplHelperClassCache == null ? (jdoImplHelperClassCache = loadClassOrError("javax.jdo.spi.JDOImplHelper")) : jdoImplHelperClassCache);

  private final HeuristicObjectCreator  objectCreator;

  private IntegrationHelper() {
    // Both fields are static, so they are read with a null instance; each result is null if the
    // field is absent or cannot be made accessible.
    registeredClasses = (Map) readStaticOrInstanceField(jdoImplHelperClass, null,
        "registeredClasses");
    listeners = (Collection) readStaticOrInstanceField(jdoImplHelperClass, null,
        "listeners");
    objectCreator = new HeuristicObjectCreator();
  }

  /**
   * Looks first for a public field, inherited ones included, then walks from clazz up through its
   * superclasses for a declared field of any visibility, so a private field of a superclass is
   * still found. Returns null when no field matches or reading it throws, for example when a
   * non-static field is read with a null instance.
   */
  private static final Object readStaticOrInstanceField(Class clazz,
      Object instance, String fieldName) {
    Field field = null;
    try {
      field = clazz.getField(fieldName);
    } catch (Exception ex) {
    }
    if (null == field) {
      while ((null == field) && (null != clazz)) {
        try {
          field = clazz.getDeclaredField(fieldName);
        } catch (Exception ex) {
        }
        clazz = clazz.getSuperclass();
      }
    }

    if (null == field)
      return null;
    try {
      if (!field.isAccessible())
        field.setAccessible(true);
      return field.get(instance);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Returns false, changing nothing, when the registry field could not be read; otherwise it
   * empties both the registered classes and the listeners and returns true.
   */
  public final boolean clearJDOImplHelper() {
    if (null == registeredClasses)
      return false;
    registeredClasses.clear();
    synchronized (listeners) {
      listeners.clear();
    }
    return true;
  }

  public final HeuristicObjectCreator getObjectCreator() {
    return objectCreator;
  }

  public final ClassLoader createClassLoader(Collection pathes)
      throws IOException {
    return new VolatileClassLoader(pathes);
  }

  /**
   * pathToRoot may be a URL or a plain file path; a MalformedURLException makes it fall back to
   * the file's URL. The class is loaded without initialisation in a new loader, so its static
   * initialisers don't run, and only interfaces it declares directly are compared with
   * PersistenceCapable. Any failure prints a message to standard error and yields false.
   */
  public final boolean isEnhanced(String pathToRoot, String qualifiedClassName) {
    try {
      URL jarURL;
      try {
        jarURL = new URL(pathToRoot);
      } catch (MalformedURLException mex) {
        jarURL = new File(pathToRoot).toURL();
      }
      final Class clazz = Class.forName(qualifiedClassName, false,
          createClassLoader(Collections.singleton(jarURL)));
      return new HashSet(Arrays.asList(clazz.getInterfaces()))
          .contains((persistenceCapableClassCache == null ? (persistenceCapableClassCache = loadClassOrError("javax.jdo.spi.PersistenceCapable"))
              : persistenceCapableClassCache));
    } catch (Exception ex) {
      System.err.println("Enhanced test: " + ex);
      return false;
    }
  }

  /**
   * Defaults: no output directory, no analysis, backup on, and the input path doubles as the class
   * path searched for .jdo files.
   */
  public final void enhance(String inputPath) {
    enhance(inputPath, null, false);
  }

  public final void enhance(String inputPath, String outputPath, boolean verify) {
    enhance(inputPath, outputPath, verify, true);
  }

  public final void enhance(String inputPath, String outputPath,
      boolean verify, boolean backup) {
    enhance(inputPath, inputPath, outputPath, verify, backup);
  }

  /**
   * Builds the argument list for Main: enhance("classes", "classes", "out", true, false) gives
   * -analyze, -p, -sourcepath, classes, -d, out, then each .jdo path found on the class path. The
   * helper registry is emptied before this run.
   */
  public final void enhance(String inputPath, String classPath,
      String outputPath, boolean verify, boolean backup) {
    clearJDOImplHelper();
    String jdoClassFiles[];
    try {
      final ClassPathX cp = new ClassPathX(classPath, null);
      jdoClassFiles = cp.getFileNames(".jdo");
      for (int i = 0; i < jdoClassFiles.length; i++) {
        try {
          // A .jdo name whose path lookup throws IOException is passed on unchanged.
          jdoClassFiles[i] = cp.getPath(jdoClassFiles[i]);
        } catch (IOException ex) {
        }
      }
    } catch (LinkageError er) {
      // A LinkageError while scanning the class path is rethrown as a JDOFatalUserException
      // carrying the error.
      throw new JDOFatalUserException(
          "Supplied version of BCEL library is not in the classpath or it is preceeded by another version of BCEL.",
          er);
    }

    final List parameters = new ArrayList(32);
    if (verify) {
      parameters.add("-analyze");
    }

    if (!backup) {
      parameters.add("-p");
    }

    parameters.add("-sourcepath");
    parameters.add(inputPath);
    if (null != outputPath) {
      parameters.add("-d");
      parameters.add(outputPath);
    }
    parameters.addAll(Arrays.asList(jdoClassFiles));

    final String realParameters[] = new String[parameters.size()];
    parameters.toArray(realParameters);
    // start, not main: main exits the JVM on failure, and this runs inside Ant's or the caller's.
    new Main(realParameters).start();
  }

  public final void enhance(String inputPath, MetaJDO jdoRoot,
      String outputPath, boolean verify, boolean backup) {
    enhance(inputPath, jdoRoot, outputPath, verify, backup, false);
  }

  /**
   * Takes the metadata tree directly instead of searching for .jdo files, and does not clear the
   * helper registry. backup is inverted into preserveOriginal, so backup true gives
   * preserveOriginal false.
   */
  public final void enhance(String inputPath, MetaJDO jdoRoot,
      String outputPath, boolean verify, boolean backup, boolean multithreaded) {
    final EnhancerConfiguration config = new EnhancerConfiguration();
    config.setAnalyze(verify);
    config.setDestPath(outputPath);
    config.setJDO(jdoRoot);
    config.setMultithreaded(multithreaded);
    config.setSourcepath(inputPath);
    config.setPreserveOriginal(!backup);
    config.configure();
    config.execute();
  }

  /**
   * Loads child-first: names outside the platform prefixes are looked up in its own URLs before
   * the parent, which is the thread's context class loader. Classes on the given paths therefore
   * shadow copies the parent can see.
   */
  public static class VolatileClassLoader extends URLClassLoader {
    protected VolatileClassLoader(Collection pathes) throws IOException {
      super(toURLs(pathes), Thread.currentThread().getContextClassLoader());
    }

    /**
     * Converts each entry to a URL. URL, File and URI entries convert directly; anything else goes
     * through its string. A string naming an existing file becomes that file's URL. Otherwise, if
     * VarParser changes the string and the result names an existing file, that file is used.
     * Failing both, the string is parsed as a URL, and a malformed one throws
     * MalformedURLException, an IOException.
     */
    private static final URL[] toURLs(Collection pathes) throws IOException {
      final URL result[];
      result = new URL[pathes.size()];
      int i = 0;
      for (Iterator iter = pathes.iterator(); iter.hasNext(); i++) {
        final Object obj = iter.next();
        if (null != obj) {
          if (obj instanceof URL) {
            result[i] = (URL) obj;
            continue;
          }
          if (obj instanceof File) {
            result[i] = ((File) obj).toURL();
            continue;
          }
          if (obj instanceof URI) {
            result[i] = ((URI) obj).toURL();
            continue;
          }

          final String str = obj.toString();
          File testFile = new File(str);
          URL resultURL = null;
          if (testFile.exists()) {
            resultURL = testFile.toURL();
          } else {
            final String correctedStr = new VarParser().parse(str);
            if (!str.equals(correctedStr)) {
              testFile = new File(correctedStr);
              if (testFile.exists()) {
                resultURL = testFile.toURL();
              }
            }
          }

          result[i] = ((null != resultURL) ? resultURL : new URL(str));
        }
      }
      return result;
    }

    /**
     * Names with these prefixes are always delegated parent-first, so platform and JDO API classes
     * such as PersistenceCapable come from the parent and are never defined from the given paths.
     */
    private static final String systemClassPrefixes[] = {"java.", "javax.",
        "sun.", "com.sun."};

    private static final boolean isSystemClassName(String className) {
      for (int i = 0; i < systemClassPrefixes.length; i++) {
        if (className.startsWith(systemClassPrefixes[i]))
          return true;
      }
      return false;
    }

    /**
     * Holds classes this loader defined itself; a second findClass for the same name would try to
     * define it again, which a class loader rejects with LinkageError.
     */
    private Map classCache = new HashMap();

    protected Class loadClass(String className, boolean resolve)
        throws ClassNotFoundException {
      if (isSystemClassName(className)) {
        return super.loadClass(className, resolve);
      }

      Class result = (Class) classCache.get(className);

      if (null != result) {
        if (resolve) {
          resolveClass(result);
        }
        return result;
      }

      try {
        result = findClass(className);
      } catch (ClassNotFoundException ex) {
        // A class absent from this loader's URLs falls back to normal delegation and is not cached
        // here.
        return super.loadClass(className, resolve);
      }

      if (resolve) {
        resolveClass(result);
      }

      classCache.put(className, result);

      return result;
    }

    private static final boolean isEnhancedClass(Class clazz) {
      final boolean assignable = (persistenceCapableClassCache == null ? (persistenceCapableClassCache = loadClassOrError("javax.jdo.spi.PersistenceCapable"))
          : persistenceCapableClassCache).isAssignableFrom(clazz);
      if (!assignable)
        return false;
      try {
        clazz.getDeclaredField("jdoInheritedFieldCount");
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
  }

  /**
   * Filled lazily by the conditional expressions above, with no lock; a race only repeats
   * Class.forName, which returns the same Class.
   */
  static Class jdoImplHelperClassCache, persistenceCapableClassCache;

  /**
   * Turns the checked ClassNotFoundException into an unchecked error so the lookup can sit inside
   * field initialisers.
   */
  static final Class loadClassOrError(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
