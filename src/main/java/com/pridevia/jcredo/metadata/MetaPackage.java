package com.pridevia.jcredo.metadata;

import java.util.Iterator;
import java.util.Set;

/**
 * Represents a Java package in the meta data model; its members are <code>MetaClass</code>es.
 */

public class MetaPackage extends MetaBase {
    /**
     * Creates a package.
     *
     * @param packageName is the name of the package.
     */

    protected MetaPackage(String packageName) {
      super(packageName);
      this.elementName = "package";
      // The MetaClass class is resolved by name once and cached in a static field shared by all
      // packages.
      this.memberClass = metaClassType != null ? metaClassType : (metaClassType = MetaPackage.classForName("com.pridevia.jcredo.metadata.MetaClass"));
    }

    protected final void collectClassNames(Set classNames) {
      this.setMembers(classNames);
    }

    /**
     * @return the iterator for the contained objects
     */

    public final Iterator getMetaClassIterator() {
      return getMembersIterator();
    }

    /**
     * @return the first contained class whose name ends with the given name, or null
     */

    public final MetaClass getMetaClass(String className) {
      Iterator it = getMembersIterator();
      while (it.hasNext()) {
        MetaClass metaClass = (MetaClass) it.next();
        // This is a suffix match: "Foo" finds "com.x.Foo" but also "com.x.BarFoo", and the first
        // in iteration order wins. An empty package returns null.
        if (metaClass.getName().endsWith(className)) {
          return metaClass;
        }
      }
      return null;
    }


    public final String getQualifiedName() {
      // A package's qualified name is its plain name.
      return getName();
    }

    /**
     * Gets a set of the fully qualified names of the contained <code>MetaClass</code>es.
     *
     * @return class names represented as a Set of Strings
     */

    public final Set getClassNames() {
      Set classNames = newSet();
      Iterator it = getMembersIterator();
      while (it.hasNext()) {
        // Qualified names are stored in a set, so equal names from two classes appear once.
        classNames.add(((MetaClass) it.next()).getQualifiedName());
      }
      return classNames;
    }

    static final Class classForName(String className) {
      try {
        return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
        // Wrapping the exception into an Error lets the constructor's lookup go without a throws
        // clause.
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Classes
    //

    static Class metaClassType;
  }
