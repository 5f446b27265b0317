/*
 * Collects the parts of a named query for one persistent class and turns them into a compiled
 * template query at most once. Setters fill in the filter, imports, variables, parameters and
 * ordering. newQuery compiles lazily under a lock, then gives each caller a new query built from
 * the shared compiled copy. Equality uses the name plus the least derived persistence-capable
 * superclass, so same-named queries on related classes match.
 */
package com.pridevia.jcredo.core;

import com.pridevia.jcredo.util.ClassUtil;
import com.pridevia.jcredo.util.ObjectCopy;
import com.pridevia.util.Equals;

import javax.jdo.JDOFatalUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

public class NamedQuery {

  public static final String EXTKEY_FILTER = "filter";
  public static final String EXTKEY_IMPORTS = "imports";
  public static final String EXTKEY_ORDER = "order";
  public static final String EXTKEY_PARAMS = "parameters";
  public static final String EXTKEY_VARS = "variables";
  public static final String EXTKEY_INCL_SUBCLASSES = "include-subclasses";
  public static final String EXTKEY_COMPILE = "compile";

  final String name;
  final ClassMetaData metaData;

  private String filter;
  private boolean subclasses;
  private String imports;
  private String variables;
  private String parameters;
  private String ordering;

  private Query compiledQuery;
  /**
   * Stays null unless setCompile receives a non-null string.
   */
  Boolean compile;

  NamedQuery(ClassMetaData classMetaData, String name) {
    this.name = name;
    metaData = classMetaData;
    // Abstract classes default to including subclasses in the extent, since the class itself can
    // have no direct instances; setSubclasses can override this.
    subclasses = ClassUtil.isAbstract(classMetaData.getClazz());
  }

  final Query newQuery(PersistenceManager pm) {
    compileQuery(pm);

    return pm.newQuery(compiledQuery);
  }

  final void compileQuery(PersistenceManager pm) {
    synchronized(this) {
      // Built only once unless setCompiledQuery presets or clears it; the lock stops concurrent
      // first callers from each building a query.
      if (compiledQuery == null) {
        compiledQuery = buildQuery(pm);
      }
    }
  }

  private final Query buildQuery(PersistenceManager pm) {
    Query q = pm.newQuery(pm.getExtent(metaData.getClazz(), subclasses));
    q.setFilter(filter);
    q.setOrdering(ordering);
    q.declareVariables(variables);
    q.declareImports(imports);
    q.declareParameters(parameters);
    q.compile();

    // The deep copy is made through the persistent class's own class loader; any failure becomes a
    // fatal user error.
    try {
      // return a deep copy of the compiled query
      return (Query)ObjectCopy.deepCopy(q, metaData.getClazz().getClassLoader());
    }
    catch (Exception x) {
      throw new JDOFatalUserException("Can't create named query", x);
    }
  }

  public int hashCode() {
    return Equals.hashCode(name, metaData.getLeastDerivedPCSuperClazz(), null);
  }

  public boolean equals(Object o) {
    if (!(o instanceof NamedQuery)) {
      return false;
    }

    NamedQuery nq = (NamedQuery)o;

    return Equals.equals(metaData.getLeastDerivedPCSuperClazz(), nq.metaData.getLeastDerivedPCSuperClazz())
           && Equals.equals(name, nq.name);
  }

  void setFilter(String filter) {
    // A null filter is stored as an empty string.
    if (filter == null) {
      filter = "";
    }
    this.filter = filter;
  }

  void setImports(String imports) {
    this.imports = imports;
  }

  void setSubclasses(boolean subclasses) {
    this.subclasses = subclasses;
  }

  void setOrdering(String ordering) {
    this.ordering = ordering;
  }

  void setParameters(String parameters) {
    this.parameters = parameters;
  }

  void setCompiledQuery(Query compiledQuery) {
    this.compiledQuery = compiledQuery;
  }

  void setVariables(String variables) {
    this.variables = variables;
  }

  void setCompile(String compile) {
    if (compile != null) {
      this.compile = Boolean.valueOf(compile);
    }
  }

}
