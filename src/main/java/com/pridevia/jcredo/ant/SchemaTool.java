/*
 * Ant task that drops and synchronizes persistence schema for the classes named in the build file.
 * The drop and sync sets start as a mix of class-name strings, nested ClassDescr elements and file
 * sets of metadata files. execute first builds a class loader and the properties, then flattens
 * both sets into names, loads and sorts the classes, and runs an optional drop of all tables, then
 * the per-class drops, then hierarchy synchronization, all through one factory's schema tool.
 * Errors the tool returns are logged rather than thrown, and a created factory is closed whether
 * or not the run succeeds.
 */
package com.pridevia.jcredo.ant;

import com.pridevia.jcredo.config.PropertyPair;
import com.pridevia.jcredo.config.PropertyPairDecoder;
import com.pridevia.jcredo.core.ClassResolver;
import com.pridevia.jcredo.core.PersistenceManagerFactoryImpl;
import com.pridevia.jcredo.integration.pmf.IntegrationPMF;
import com.pridevia.jcredo.integration.pmf.PreviewDataBaseGen;
import com.pridevia.jcredo.metadata.MetaData;
import com.pridevia.jcredo.metadata.MetaException;
import com.pridevia.jcredo.metadata.MetaJDO;
import com.pridevia.jcredo.metadata.MetaParser;
import com.pridevia.jcredo.util.ClassUtil;
import com.pridevia.jcredo.util.IntegrationHelper;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;

public class SchemaTool extends Task {

  private Path classpath;
  private File propertiesFile;
  private Properties properties = new Properties();
  private final PropertyPairDecoder decoder = new PropertyPairDecoder();

  /**
   * Hold String names, ClassDescr or FileSet entries until expandFileSets turns the latter two
   * into names; insertion order is kept.
   */
  private final Set dropTypes = new LinkedHashSet();
  private final Set syncTypes = new LinkedHashSet();
  private boolean deleteInstances;

  /**
   * Filled by scanClassNames, so a metadata file matched by both the drop and sync file sets is
   * parsed once.
   */
  private final Map classNamesByUrl = new LinkedHashMap(); // URL to Set of classNames

  private ClassResolver classResolver;

  private DropAll dropAll;

  /**
   * Resets every setting so a reused task instance starts clean, and makes this task's class
   * loader the thread context loader; any failure there is ignored.
   */
  public final void init() {
    syncTypes.clear();
    dropTypes.clear();
    properties.clear();
    propertyPairs.clear();
    classNamesByUrl.clear();
    deleteInstances = false;
    propertiesFile = null;
    classpath = null;
    dropAll = null;

    try {
      Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
    } catch (Exception e) {
    }
  }

  public final void execute() throws BuildException {
    // Build classloader.
    try {
      // buildClassLoader returns null when no classpath was set.
      ClassLoader loader = buildClassLoader();
      classResolver = new ClassResolver(loader);
      loadProperties();
    } catch (IOException ex) {
      throw new BuildException(ex);
    }

    // Must run before loadClasses, which casts every entry to String.
    expandFileSets(syncTypes);
    expandFileSets(dropTypes);
    clearJdoImplHelper();

    List synClasses = loadClasses(syncTypes);
    List dropClasses = loadClasses(dropTypes);

    // Sorting fixes the order of drops and syncs independent of the order the classes were
    // declared in.
    Collections.sort(dropClasses, ClassUtil.CLASS_COMPARATOR);
    Collections.sort(synClasses, ClassUtil.CLASS_COMPARATOR);

    IntegrationPMF pmf = null;
    try {
      pmf = createPersistenceManagerFactory();
      PersistenceManagerFactoryImpl pmfi = (PersistenceManagerFactoryImpl) pmf;
      pmfi.getPersistenceManager().close();
      PreviewDataBaseGen usedTool = (PreviewDataBaseGen)pmf.getSchemaTool();

      // Drop-all runs before the per-class drops and syncs, so the syncs see the emptied schema;
      // unless forced, the user is asked first.
      if (dropAll != null && dropAll.shouldDrop()) {
        log("Dropping all the tables...");
        logErrors(usedTool.dropAll());
      }

      for (Iterator it = dropClasses.iterator(); it.hasNext();) {
        Class cls = (Class) it.next();
        log("Dropping class: " + cls.getName());
        // Errors the tool returns are only logged, so one failing class does not stop the rest.
        logErrors(usedTool.drop(cls, deleteInstances));
      }

      for (Iterator it = synClasses.iterator(); it.hasNext();) {
        Class cls = (Class) it.next();
        log("Synchronizing hierarchy for class: " + cls.getName());
        logErrors(usedTool.synchronizeHierarchy(cls));
      }
    } catch (Exception ex) {
      // A BuildException is rethrown as is so it is not wrapped twice; anything else is wrapped.
      if (ex instanceof BuildException)
        throw (BuildException) ex;
      throw new BuildException(ex);
    } finally {
      // Closing lets a file database write out what the task made.
      if (pmf != null)
        pmf.close();
    }

  }

  private void logErrors(Throwable[] ts) {
    for(int i = 0; i < ts.length; i++) {
      logError(ts[i]);
    }
  }

  private void logError(Throwable t) {
    log(t.getMessage(), Project.MSG_ERR);
  }

  /**
   * Names that fail to resolve are logged as errors and skipped, so the returned list can be
   * shorter than the set.
   */
  private List loadClasses(Set syncClassNames1) {
    List classes = new ArrayList(syncClassNames1.size());
    for (Iterator it = syncClassNames1.iterator(); it.hasNext();) {
      String className = (String) it.next();
      log("Loading class: "+className, Project.MSG_VERBOSE);
      Class cls = classResolver.forName(className);
      if (cls == null)
        log("Can not load class: " + className, Project.MSG_ERR);
      else
        classes.add(cls);
    }
    return classes;    
  }

  /**
   * Rewrites the set in place: FileSet entries become the class names their metadata files
   * declare, ClassDescr entries become their className, and strings stay. New names are gathered
   * separately and added after the loop, since adding while iterating would fail; duplicates
   * collapse, e.g. {"a.B", fileset declaring a.B and c.D} becomes {"a.B", "c.D"}.
   */
  private void expandFileSets(Set list) {
    Set extraValues = new LinkedHashSet();
    for (Iterator i = list.iterator(); i.hasNext();) {
      final Object value = i.next();
      if (value instanceof FileSet) {
        i.remove();
        extraValues.addAll(scanClassNames((FileSet) value));
      } else if (value instanceof ClassDescr) {
        i.remove();
        ClassDescr cd = (ClassDescr) value;
        extraValues.add(cd.className);
      }
    }
    list.addAll(extraValues);
  }

  /**
   * Each included file that exists and is not a directory is parsed as metadata; a parse or read
   * error fails the build.
   */
  private Collection scanClassNames(FileSet set) {
    Set clss = new LinkedHashSet();
    DirectoryScanner scanner = set.getDirectoryScanner(getProject());
    log("extracting classnames from files in " + scanner.getBasedir());
    scanner.scan();
    String[] files = scanner.getIncludedFiles();
    for (int i = 0; i < files.length; i++) {
      File f = new File(scanner.getBasedir(), files[i]);
      if (f.exists() && !f.isDirectory()) {
        try {
          URL url = f.toURL();
          Set list = (Set) classNamesByUrl.get(url);
          if (list == null) {
            MetaData md = new MetaParser(f).parse();
            list = new MetaJDO(md).getClassNames();
            classNamesByUrl.put(url, list);
          }
          clss.addAll(list);
        } catch (MetaException ex) {
          throw new BuildException(ex);
        } catch (IOException ex) {
          throw new BuildException(ex);
        }
      }
    }
    return clss;
  }

  private ClassLoader buildClassLoader() throws IOException {
    if (classpath == null) return null;
    List cp = Arrays.asList(classpath.list());
    return IntegrationHelper.instance.createClassLoader(cp);
  }

  /**
   * Nested property elements are copied first, then the file's entries are added only for keys not
   * yet set, so values given in the build file override the file.
   */
  private void loadProperties() throws IOException {
    for (Iterator it = propertyPairs.iterator(); it.hasNext();) {
      PropertyPair pp = (PropertyPair) it.next();
      properties.put(pp.getKey(), pp.getValue());
    }
    if (propertiesFile == null)
      return;
    InputStream in = new FileInputStream(propertiesFile);
    Properties props = new Properties();
    props.load(in);
    in.close();
    for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      if (!properties.containsKey(entry.getKey()))
        properties.put(entry.getKey(), entry.getValue());
    }
  }

  private IntegrationPMF createPersistenceManagerFactory() throws IOException {
    // The properties file URL is passed along as well, or null when none was set.
    return IntegrationPMF.createInstance(properties, propertiesFile == null ? null : propertiesFile.toURL());
  }

  private void clearJdoImplHelper() {
    IntegrationHelper.instance.clearJDOImplHelper();
  }

  /**
   * Stores the decoded pair at once; a nested property element with the same key, copied later in
   * loadProperties, replaces it.
   */
  public final void addProperty(String token) {
    PropertyPair pp = (PropertyPair) decoder.decode(token);
    properties.put(pp.getKey(), pp.getValue());
  }

  public final void removeProperty(String key) {
    properties.remove(key);
  }

  /**
   * Pairs handed to Ant by createProperty; Ant fills them after creation, so their values are read
   * only in loadProperties.
   */
  private final Set propertyPairs = new HashSet();

  public final PropertyPair createProperty() {
    PropertyPair pp = new PropertyPair();
    propertyPairs.add(pp);
    return pp;
  }

  public final void setProperties(File file) {
    this.propertiesFile = file;
  }

  public final void setClasspath(Path cp) {
    this.classpath = cp;
  }

  public final void setClassPath(Path cp) {
    setClasspath(cp);
  }

  public final void setDeleteInstances(boolean b) {
    this.deleteInstances = b;
  }

  public final void addDrop(String className) {
    dropTypes.add(className);
  }

  public final ClassDescr createDrop() {
    ClassDescr cd = new ClassDescr();
    dropTypes.add(cd);
    return cd;
  }

  public final FileSet createDropJDOs() {
    FileSet rv = new FileSet();
    rv.setProject(getProject());
    dropTypes.add(rv);
    return rv;
  }

  /**
   * addSync, setSynchronize and addSynchronize all add a plain class name to the sync set.
   */
  public final void addSync(String className) {
    addSynchronize(className);
  }

  public final void setSynchronize(String className) {
    addSynchronize(className);
  }

  public final void addSynchronize(String className) {
    syncTypes.add(className);
  }

  public final ClassDescr createSync() {
    ClassDescr cd = new ClassDescr();
    syncTypes.add(cd);
    return cd;
  }

  public final FileSet createSyncJDOs() {
    FileSet rv = new FileSet();
    rv.setProject(getProject());
    syncTypes.add(rv);
    return rv;
  }

  /**
   * Only one drop-all element is allowed per task.
   */
  public final DropAll createDropAll() {
    if (dropAll != null)
      throw new org.apache.tools.ant.BuildException("DropAll can be applied once only!");
    dropAll = new DropAll();
    return dropAll;
  }

  public static class DropAll {
    boolean forced;

    public final void setForced(boolean b) {
      forced = b;
    }

    /**
     * Forced skips the question; otherwise the user must confirm.
     */
    final boolean shouldDrop() {
      return forced ? true : confirmWithUser();
    }

    /**
     * Asks through a Swing dialog; without a display it falls back to the console and reads one
     * character, where only y or Y confirms. End of input fails the build, and a read error counts
     * as no.
     */
    final boolean confirmWithUser() {
      String message = "Are you sure you want to drop all the tables in the schema?";
      try {
        int ans = JOptionPane.showConfirmDialog(null, message, "Confirm drop", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        return ans == JOptionPane.YES_OPTION;
      } catch (HeadlessException ex) {
        System.out.print(message);
        System.out.print(" [Press 'Y' to confirm.]");
        try {
          int keyCode = System.in.read(); 
          if (keyCode < 0)
            throw new BuildException("EOF of System.in!!");
          char c = Character.toLowerCase((char)keyCode);
          return c == 'y';
        } catch (IOException ex1) {
          return false;
        }
      }
    }
  }

  /**
   * Nested element naming one class; the name and class attributes set the same field, so the last
   * one set wins.
   */
  public static class ClassDescr {
    String className;

    public final void setName(String name) {
      this.className = name;
    }

    public final void setClass(String name) {
      this.className = name;
    }
  }

}
