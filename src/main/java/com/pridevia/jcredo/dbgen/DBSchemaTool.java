package com.pridevia.jcredo.dbgen;

import com.pridevia.jcredo.sql.ConnectionProvider;
import com.pridevia.jcredo.sql.Schema;
import com.pridevia.jcredo.sql.Table;

/**
 * Interface for database update/creation tool.
 */
public interface DBSchemaTool {

     public void init(Schema schemaInfo, ConnectionProvider connProvider);

     /**
      * Covers just the given class. synchronizeHierarchy covers the whole hierarchy.
      */
     public Throwable[] synchronize(Class cls);

     /**
      * To update (or create) the entire hierarchy of the given persistence capable class.
      *
      * @return the exceptions thrown during the operation
      */
     public Throwable[] synchronizeHierarchy(Class cls);

     public Throwable[] drop(Class cls, boolean raise);

     public Throwable[] clearSchema();

     public Table[] getExistingTables();

     /**
      * The mode is untyped, so its accepted values depend on the implementation.
      */
     public void setMode(Object mode);
}
