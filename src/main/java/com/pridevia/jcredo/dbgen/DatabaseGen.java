/*
 * Brings a relational schema in line with the persistence metadata of registered classes and can
 * also drop or prune it. init reads the live database's tables, columns, indices, primary keys and
 * then foreign keys into tableMap, which then serves as the in-memory picture of what exists. Each
 * public operation (synchronize, synchronizeHierarchy, drop, clearSchema) calls begin, issues DDL
 * only through executeStatement while collecting failures in a list, and ends with finish. finish
 * commits or rolls back and closes the connection. tableMap is updated as tables are created,
 * merged or dropped, and pendingForeignKeys carries foreign keys whose referenced table has not
 * yet been created.
 */
package com.pridevia.jcredo.dbgen;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.FieldMetaData;
import com.pridevia.jcredo.core.FieldMetaDataImpl;
import com.pridevia.jcredo.core.JcredoExtension;
import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.logging.JcredoLogManager;
import com.pridevia.jcredo.orm.FieldMapperRegistry;
import com.pridevia.jcredo.orm.FieldMapping;
import com.pridevia.jcredo.orm.TableProvider;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.ConnectionProvider;
import com.pridevia.jcredo.sql.ForeignKey;
import com.pridevia.jcredo.sql.Index;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.Schema;
import com.pridevia.jcredo.sql.SqlConnectionManager;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.jcredo.util.ClassUtil;
import com.pridevia.util.CaseInsensitiveSet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

/**
 * The DB schema generation tool
 * <br>
 * Generates DB schema (if not exists) by performing an analyse of
 * enhanced classes
 */
public class DatabaseGen implements DBSchemaTool {
    /**
     * Source of class metadata, the registered class list and persistence managers; taken from the
     * schema in init.
     */
    private JcredoPersistenceManagerFactory persistenceManagerFactory;
    private ConnectionProvider connectionProvider;
    /**
     * Table name to Table for tables believed to exist in the database; lookups follow the case
     * rule chosen by createTableMap.
     */
    private Map tableMap;
    private Logger logger;
    /**
     * Its executor runs every metadata query and DDL statement, and the logger is derived from it.
     */
    private SQLSession schemaHelper;
    private boolean caseSensitive;
    private DBDictionary dictionary;
    /**
     * Foreign keys waiting for their primary table, keyed by primary table name
     */
    private Map pendingForeignKeys;
    private Schema dbSchema;

    /**
     * Number of statements executed since the last begin; finish commits
     * only if it is not zero
     */
    private int statementCount;

    /**
     * Returned when an operation produced no errors, and passed to toArray so the result has the
     * Throwable[] type.
     */
    protected static final Throwable[] EMPTY_THROWABLE_ARRAY = new Throwable[0];

    /**
     * Checks only the cached tableMap by name, not the live database; with a case-insensitive map
     * "ORDERS" and "orders" count as the same table.
     */
    protected boolean exists(Table table) {
        return getTable(table.getName()) != null;
    }

    /**
     * With caseSensitive false a TreeMap ordered by String.CASE_INSENSITIVE_ORDER is used, so
     * get("Person") finds an entry stored as "PERSON". pendingForeignKeys is built here too, so
     * both maps share the same matching rule.
     */
    protected Map createTableMap() {
        return this.caseSensitive ? new HashMap(64) : new TreeMap(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Must run before any other method: it fixes the dictionary, case rule and executor, then
     * fills tableMap from what the database reports.
     */
    public void init(Schema dbSchema, ConnectionProvider connectionProvider) {
        this.dbSchema = dbSchema;
        this.persistenceManagerFactory = dbSchema.getFactory();
        this.dictionary = dbSchema.getDictionary();
        this.caseSensitive = dbSchema.isCaseSensitive();
        this.connectionProvider = connectionProvider;
        schemaHelper = new SQLSession(null, dictionary);
        logger = JcredoLogManager.getLogger(schemaHelper);

        // The same flag configures the connection manager and makes the loop commit between tables
        // while reading metadata.
        boolean ddsAutoCommit = dictionary.ddsAutoCommit();

        schemaHelper.setExecutor(new SqlConnectionManager(this.connectionProvider, dictionary, ddsAutoCommit));
        tableMap = createTableMap();
        // Resets the executor before reading metadata; paired with the finish call at the end of
        // init.
        begin();
        //evaluate schema from getTables and getColumns
        try {
            Iterator i = schemaHelper.getExecutor().getTableNames(false, false).iterator();
            while (i.hasNext()) {
                if (ddsAutoCommit)
                    schemaHelper.getExecutor().commit2();
                String tableName = (String) i.next();
                Table table = schemaHelper.getExecutor().loadColumns(tableName, dbSchema);
                // If index or primary key information fails to load, the table is left out of
                // tableMap, so a later synchronize treats it as absent and issues a create for it.
                try {
                    schemaHelper.getExecutor().applyIndexInfo(table);
                    schemaHelper.getExecutor().applyPrimaryKeys(table);
                    tableMap.put(tableName, table);
                } catch (SQLException e) {
                    logger.log(Level.WARNING, "Can not load index information for object: " +
                            table.getName() + "; Skipped due to: " + e.getMessage());
                }
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Can not load existing schema: ", e);
        }
        // Foreign keys are read in a second pass because a key can reference a table loaded later
        // in the first loop. The read-only view lets applyForeignKeys look up referenced tables
        // without changing the cache.
        Map unmodifiableMap = Collections.unmodifiableMap(tableMap);
        for (Iterator iterator = this.tableMap.values().iterator(); iterator.hasNext();) {
            Table table = (Table) iterator.next();
            try {
                schemaHelper.getExecutor().applyForeignKeys(table, unmodifiableMap);
            } catch (SQLException e) {
                logger.warning("Can not load foreign key information for object: " +
                        table.getName() + "; Skipped due to: " + e.getMessage());
            }
        }
        // No statement went through executeStatement in init, so finish does not commit here and
        // mainly closes the connection.
        finish(Collections.EMPTY_LIST);
    }

    /**
     * All DDL must go through here rather than doExec, because finish() relies on statementCount
     * to decide whether to commit. A null statement, which a dictionary gives for what it does
     * not make (MySQL: foreign keys on MyISAM tables), is skipped.
     */
    private void executeStatement(Buf buf) throws SQLException {
        if (buf == null) return;
        this.doExec(buf);
        // Incremented only after doExec returns, so a statement that threw is not counted toward
        // the commit decision.
        statementCount++;
    }

    /**
     * Returns null for a class with no metadata; callers turn that into a JDOFatalUserException.
     */
    protected final ClassMetaData getClassMetaData(Class clazz) {
        return persistenceManagerFactory.getMetaData(clazz, null);
    }

    /**
     * Overridable execution hook; counting stays in executeStatement, so overrides do not affect
     * finish's commit decision.
     */
    protected void doExec(Buf buf) throws SQLException {
        schemaHelper.getExecutor().executeDirect(buf);
    }

    /**
     * Drop the table with its indices and remove it from map
     */
    protected void doDropTable(Table table, Collection throwables) throws SQLException {
        Index[] indicies = table.getIndicies();
        boolean needDropPrimary = dictionary.needDropPrimaryKeyIndex();
        for (int i = 0; i < indicies.length; i++) {
            if (needDropPrimary || !indicies[i].isPrimaryKeyIndex()) {
                Buf sql = dictionary.ddsDropIndex(indicies[i]);
                try {
                    executeStatement(sql);
                } catch (SQLException e) {
                    if (throwables == null)
                        throw e;
                    else
                        throwables.add(e);
                }
            }
        }
        Buf sql = dictionary.ddsDropTable(table);
        executeStatement(sql);
        tableMap.remove(table.getName());
    }

    /**
     * Starts an operation: resets the executor and returns the fresh list that collects errors
     * until finish.
     */
    protected final ArrayList begin() {
        schemaHelper.getExecutor().reset();
        return new ArrayList();
    }

    /**
     * Uses its own persistence manager and transaction, committed here before any DDL runs.
     * getExtent with subclasses false visits only instances of exactly this class. Errors are
     * collected rather than thrown, and the finally block rolls back if commit was not reached.
     */
    private void deleteAllInstances(ClassMetaData cmd, Collection list) {
        PersistenceManager pm = ((PersistenceManagerFactory) persistenceManagerFactory).getPersistenceManager();
        try {
            pm.currentTransaction().begin();
            for (Iterator instances = pm.getExtent(cmd.getClazz(), false).iterator(); instances.hasNext();) {
                pm.deletePersistent(instances.next());
            }
            pm.currentTransaction().commit();
        } catch (Exception e) {
            list.add(e);
        } finally {
            if (pm != null) {
                if (pm.currentTransaction().isActive())
                    pm.currentTransaction().rollback();
                pm.close();
            }
        }
    }

    /**
     * Drops the columns (and their indices) of the declared fields that are
     * stored only in the class's own mapping tables and are not primary keys
     */
    private Collection dropRemovedColumns(ClassMetaData cmd, Collection list) {
        FieldMetaData[] fmdList = cmd.getDeclaredPersistentFields();
        SQLSession classSession = new SQLSession(null, dictionary);
        classSession.setClassMetaData(cmd);
        Collection mappingTables = Arrays.asList(cmd.getMapper().getTables());
        List colList = new LinkedList();
        for (int j = 0; j < fmdList.length; j++) {
            // A field's columns are droppable only if none is a primary key and all belong to this
            // class's mapping tables. One column owned elsewhere keeps every column of that field;
            // for example, a two-column field with one column in another table drops neither.
            Column[] cols = FieldMapperRegistry.INSTANCE.cloneMap(fmdList[j]).getQueryColumns(classSession, 1);
            boolean allDroppable = true;
            for (int i = 0; allDroppable && i < cols.length; i++) {
                allDroppable = !cols[i].isPrimaryKey() && mappingTables.contains(cols[i].getOwner());
            }
            if (allDroppable)
                colList.addAll(Arrays.asList(cols));
        }
        // drop diff fields
        Set droppedIndices = new HashSet();
        // Each candidate is checked against the cached tables; a table or column missing from the
        // cache is logged and skipped without touching the database.
        for (Iterator i = colList.iterator(); i.hasNext();) {
            Column column = (Column) i.next();
            //drop all associated index first
            Index [] dependedIndex = column.getOwner().getIndicesForColumn(column);
            Table foundTab = getTable(column.getOwner().getName());
            if(foundTab == null){
                logger.info("Dropping:: Table[" + column.getOwner().getName() + "] not found");
                continue;
            }
            Column foundCol = foundTab.getColumn(column.getName());
            if(foundCol == null){
                 logger.info("Dropping:: column: [" + column.getName()
                         + "] from table [" + column.getOwner().getName() + "] not found");
                 continue;
            }
            for(int j = 0; j < dependedIndex.length; j++){
                Index indexToDrop = dependedIndex[j];
                // Stops a compound index from being dropped twice; for an index on (A, B) with
                // both columns dropped, only one DROP INDEX runs. An index is recorded even if its
                // drop failed or produced no statement, so it is not retried.
                if(!droppedIndices.contains(indexToDrop)){
                    Buf sqlBuf = dictionary.ddsDropIndex(indexToDrop);
                    if(!sqlBuf.isEmpty()){
                        try{
                            executeStatement(sqlBuf);
                            // remove it from table decription
                            foundTab.removeIndex(indexToDrop);
                        }catch (SQLException e) {
                            list.add(e);
                        }
                    }
                    droppedIndices.add(indexToDrop);
                }
            }
            //then drop column
            Buf sqlBuf = dictionary.ddsDropColumn(column);
            try {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Dropping column: [" + foundCol.getName() + "] from table " + foundTab.getName());
                }
                executeStatement(sqlBuf);
                //remove it form table
                foundTab.removeColumn(foundCol);
            } catch (SQLException e) {
                list.add(e);
            }
        }
        // Returns every candidate column, including the skipped ones; drop ignores the result.
        return colList;
    }

    /**
     * Order: optionally delete instances, then drop existing join tables of declared fields. Then
     * either drop only this class's own columns when it is not the least-derived persistent
     * superclass, or drop its whole mapping tables. All failures are collected, so any error makes
     * finish roll back.
     */
    public Throwable[] drop(Class clazz, boolean removeObjects) {
        ClassMetaData cmd = getClassMetaData(clazz);
        if (cmd == null)
            return new Throwable[]{new JDOFatalUserException("Can not get class metadata " + clazz)};
        ArrayList throwables = begin();
        // remove all class instances
        if (removeObjects)
            deleteAllInstances(cmd, throwables);
        // drop the join tables of the declared fields
        FieldMetaData[] fields = cmd.getDeclaredPersistentFields();
        for (int f = 0; f < fields.length; f++) {
            FieldMapping fMap = FieldMapperRegistry.INSTANCE.resolveMap(fields[f], dictionary);
            if (fMap instanceof TableProvider) {
                Table[] joinTabs = ((TableProvider) fMap).getTables2();
                if (joinTabs != null) {
                    for (int j = 0; j < joinTabs.length; j++) {
                        try {
                            if (exists(joinTabs[j])) {
                                doDropTable(joinTabs[j], throwables);
                            }
                        } catch (Exception e) {
                            throwables.add(e);
                        }
                    }
                }
            }
        }
        //For superclasses, we have get removed columns from context parentClass
        if (cmd.getLeastDerivedPCSuperClazz() != cmd.getClazz()) {
            dropRemovedColumns(cmd, throwables);
        } else {
            Table[] tabs = cmd.getMapper().getTables();
            for (int i = 0; i < tabs.length; i++) {
                if (exists(tabs[i])) {
                    try {
                        doDropTable(tabs[i], throwables);
                    } catch (Exception e) {
                        throwables.add(e);
                    }
                }
            }
        }
        return finish(throwables);
    }

    /**
     * Clears the counter before committing so a throwing commit cannot leave a stale count.
     * Example: no errors and 3 statements leads to commit2; no errors and 0 statements means no
     * commit; any error leads to rollback2. Close is always attempted, and its failure is appended
     * to the result.
     */
    protected final Throwable[] finish(Collection ret) {
        int stmtCount = statementCount;
        statementCount = 0;
        try {
            if (ret.isEmpty()) {
                if (stmtCount > 0)
                    schemaHelper.getExecutor().commit2();
            } else
                schemaHelper.getExecutor().rollback2();
        } catch (SQLException e) {
            ret.add(e);
        }
        try {
            schemaHelper.getExecutor().close2();
        } catch (SQLException e) {
            ret.add(e);
        }
        return !ret.isEmpty() ? (Throwable[]) ret.toArray(EMPTY_THROWABLE_ARRAY) : EMPTY_THROWABLE_ARRAY;
    }

    /**
     * Modifies an existing table to reflect a new table definition.  This
     * method adds the missing columns with their indices and then the
     * missing foreign keys.
     */
    protected void mergeTables(Table existing, Table addition) throws SQLException {
        // Column names are compared case-insensitively here whatever the caseSensitive setting.
        Set existingColumns = new CaseInsensitiveSet();
        for (Iterator i = existing.getColumns(); i.hasNext(); existingColumns.add(((Column) i.next()).getName()));
        for (Iterator i = addition.getColumns(); i.hasNext();) {
            Column column = (Column) i.next();
            String columnName = column.getName();
            if (logger.isLoggable(Level.FINE))
                logger.fine("Checking table '" + existing.getName() + "' for column '" + columnName + "'");
            if (!existingColumns.contains(columnName)) {
                if (dictionary.getDBMetaData().supportsAlterTableWithAddColumn) {
                    logger.info("Adding column: [" + columnName + "] to table " + existing.getName());
                    // The cache is changed first and restored in the catch if the column statement
                    // or any dependent fails. The exception then stops the merge of the remaining
                    // columns for this table.
                    existing.addColumn(column);
                    Buf sql = dictionary.ddsAddColumn(column);
                    try {
                        this.executeStatement(sql);
                        for (Iterator dependents = sql.getDependents(); dependents.hasNext();)
                            this.executeStatement((Buf) dependents.next());
                    } catch (SQLException e) {
                        existing.removeColumn(column);
                        throw e;
                    }
                    // Index merging only considers indices that include a newly added column;
                    // indices on columns already present are not compared.
                    mergeIndices(existing, addition, column);
                } else {
                    throw new SQLException
                            ("Alter table not supported in database " + dictionary.getDBDescription());
                }
            }
        }
        // Foreign keys are merged after all columns are in place, since they are resolved against
        // the existing table's columns.
        mergeForeignKeys(existing, addition);
    }

    /**
     * For each new index on the added column, collects existing indices for which isSubIndex
     * reports true, drops them, then creates the new index. Example: existing index (A) and new
     * index (A, B) reporting (A) as a sub-index leads to DROP (A), then CREATE (A, B).
     */
    protected void mergeIndices(Table existing, Table addition, Column addedColumn) throws SQLException {
        Index[] addIndex = addition.getIndicesForColumn(addedColumn);
        if (addIndex.length == 0) return;
        ArrayList subIndices = new ArrayList(addIndex.length);
        Index[] exIndex = existing.getIndicies();
        // look for subindices which has to be dropped before we add new (compound) indices
        for (int i = 0; i < addIndex.length; i++) {
            Index addIt = addIndex[i];
            for (int j = 0; j < exIndex.length; j++) {
                if (addIt.isSubIndex(exIndex[j]))
                    subIndices.add(exIndex[j]);
            }
        }
        // drop subindices
        for (Iterator i = subIndices.iterator(); i.hasNext();) {
            Index evict = (Index) i.next();
            existing.removeIndex(evict);
            executeStatement(dictionary.ddsDropIndex(evict));
        }
        // create all new indices
        for (int i = 0; i < addIndex.length; i++) {
            Index creator = addIndex[i];
            Column[] cols = new Column[creator.getColumns().length];
            for (int j = 0; j < cols.length; j++)
                cols[j] = existing.getColumn(creator.getColumns()[j].getName());
            existing.addIndex(cols);
            executeStatement(dictionary.ddsCreateIndex(creator));
        }
    }

    /**
     * Create FK relations by comparing existing table and added table
     */
    protected void mergeForeignKeys(Table existing, Table addition) throws SQLException {
        ForeignKey[] existingFKs = existing.getForeignKeys();
        ForeignKey[] addedFKs = addition.getForeignKeys();
        for (int i = 0; i < addedFKs.length; i++) {
            boolean exists = false;
            for (int j = 0; j < existingFKs.length; j++) {
                if (existingFKs[j].equals(addedFKs[i])) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                executeStatement(dictionary.ddsCreateForeignKey(addedFKs[i]));
                Column[] foreignCols = new Column[addedFKs[i].getForeignColumns().length];
                Column[] primaryCols = new Column[foreignCols.length];
                for (int j = 0; j < foreignCols.length; j++) {
                    foreignCols[j] = getExistingColumn(existing, addedFKs[i].getForeignColumns()[j]);
                    primaryCols[j] = getExistingColumn(getTable(addedFKs[i].getPrimaryTable().getName()),
                            addedFKs[i].getPrimaryColumns()[j]);
                }
                existing.addForeignKey(foreignCols, primaryCols);
            }
        }
    }

    /**
     * Maps a metadata column to the cached column of the same name. The JDOFatalDataStoreException
     * it throws is not an SQLException, so synchronizeClass's catch does not intercept it.
     */
    private Column getExistingColumn(Table existing, Column column) throws JDOFatalDataStoreException {
        Column ret = null;
        String colName = column.getName();
        ret = existing.getColumn(colName);
        if (ret == null)
            throw new JDOFatalDataStoreException("Column " + colName + " not found in  " + existing.getName());
        return ret;
    }

    /**
     * Return existing table
     */
    protected Table getTable(String name) {
        // Follows the case rule of tableMap, so a differently cased name may still match.
        return (Table) this.tableMap.get(name);
    }

    /**
     * Put the table to the underlying cache
     */
    protected void storeTable(Table tab) {
        // Only newly created tables go through here and are stored as clones; merged tables are
        // changed in place.
        tableMap.put(tab.getName(), tab.clone());
    }

    // hook called before a table is synchronized
    protected void synchronizingTable(ClassMetaData base, Table tab) {
    }

    /**
     * One begin/finish pair around a single class, so any collected error rolls back that class's
     * statements.
     */
    public Throwable[] synchronize(Class clazz) {
        ArrayList throwables = begin();
        synchronizeClass(clazz, throwables);
        return finish(throwables);
    }

    private Collection synchronizeClass(Class clazz, List list) {
        ClassMetaData cmd = getClassMetaData(clazz);
        if (cmd == null) {
            list.add(new JDOFatalUserException("Can not get class metadata " + clazz));
            return null;
        }
        Table[] rowTabs = cmd.getMapper().getTables();
        // The ordered set keeps the mapper's tables first, then join tables, and drops duplicates,
        // so a join table returned by two fields is processed once.
        Collection tabs = new LinkedHashSet(Arrays.asList(rowTabs)); //is ordered set
        FieldMetaData[] fields = cmd.getDeclaredPersistentFields();
        for (int i = 0; i < fields.length; i++) {
            FieldMetaDataImpl fmd = (FieldMetaDataImpl) fields[i];
            FieldMapping fMap = FieldMapperRegistry.INSTANCE.resolveMap(fmd, dictionary);
            if (fMap instanceof TableProvider) {
                Table[] jTabs = ((TableProvider) fMap).getTables2();
                if (jTabs != null) {
                    for (int j = 0; j < jTabs.length; j++) {
                        tabs.add(jTabs[j]);
                    }
                }
            }
        }

        // A failure on one table is collected and the loop moves on to the next table.
        for (Iterator i = tabs.iterator(); i.hasNext();) {
            final Table tab = (Table) i.next();
            synchronizingTable(cmd, tab);
            try {
                Table existingTable = getTable(tab.getName());
                if (existingTable != null) {
                    logger.fine("Merging existing table: " + tab.getName());
                    mergeTables(existingTable, tab);
                } else {
                    // Create, then indices, then foreign keys, then cache. A self-referencing key
                    // fails exists() because the table is not cached yet, so it goes pending. It
                    // is then created by the finishPendingFKsForPrimaryTable call just below.
                    executeStatement(dictionary.ddsCreateTable(tab));
                    createIndices(tab);
                    createForeignKeys(tab);
                    storeTable(tab);
                }
                // create the FKs of earlier tables that reference tab
                // and were pending until tab existed
                finishPendingFKsForPrimaryTable(tab);
            } catch (SQLException e) {
                list.add(e);
            }
        }
        // Null is returned when metadata is missing; callers ignore the return value.
        return tabs;
    }

    /**
     * Completes creation of FKs, where the primary table is being created right now.
     * @param primaryTab just created primary table for which pending FKs
     * (previously defined) should be created
     */
    protected void finishPendingFKsForPrimaryTable(final Table primaryTab) throws SQLException {
        // The entry is removed, so each pending list is created once. Keys for a table that is
        // never processed stay in the map across later operations, because finish does not clear
        // it.
        if (pendingForeignKeys == null) return;
        Collection fks = (Collection) pendingForeignKeys.remove(primaryTab.getName());
        if (fks == null) return;
        for (Iterator i = fks.iterator(); i.hasNext();) {
            ForeignKey fk = (ForeignKey) i.next();

            createForeignKey(fk);
        }
    }

    private void createIndices(Table tab) throws SQLException {
        // One CREATE INDEX per index of a new table, in array order; any failure propagates and
        // stops the rest.
        Index[] indices = tab.getIndicies();
        for (int i = 0; i < indices.length; i++) {
            final Index index = indices[i];
            executeStatement(dictionary.ddsCreateIndex(index));
        }
    }

    private void createForeignKeys(final Table tab) throws SQLException {
        ForeignKey[] fks = tab.getForeignKeys();
        for (int f = 0; f < fks.length; f++) {
            final ForeignKey fk = fks[f];
            final Table primaryTab = fk.getPrimaryTable();
            // A key whose referenced table is not cached is filed under that table's name and
            // created once the table has been processed.
            if (!exists(primaryTab)) {
                // while defining FKs, the table may not exist
                if (pendingForeignKeys == null)
                    pendingForeignKeys = createTableMap();
                final String primTabName = primaryTab.getName();
                Collection pending = (Collection) pendingForeignKeys.get(primTabName);
                if (pending == null) {
                    pending = new ArrayList(2);
                    pendingForeignKeys.put(primTabName, pending);
                }
                pending.add(fk);
            } else {
                createForeignKey(fk);
            }
        }
    }

    private void createForeignKey(final ForeignKey fk) throws SQLException {
        executeStatement(dictionary.ddsCreateForeignKey(fk));
    }

    /**
     * synchronize schema of all subclasses derived from given clazz
     * @param clazz the class implementing/extending persistence capable classes
     */
    public Throwable[] synchronizeHierarchy(Class clazz) {
        ArrayList throwables = begin();
        // get all implementing persistence capable classes
        ClassMetaData cmd = getClassMetaData(clazz);
        if (cmd == null)
            return new Throwable[]{new JDOFatalUserException("Can not get class metadata " + clazz)};
        Class base = cmd.getLeastDerivedPCSuperClazz();
        Iterator iterator = this.persistenceManagerFactory.getRegisteredClasses().iterator();
        ArrayList subClasses = new ArrayList();
        while (iterator.hasNext()) {
            Class pc = (Class) iterator.next();
            if (base.isAssignableFrom(pc)) {
                subClasses.add(pc);
            }
        }
        Collections.sort(subClasses, ClassUtil.CLASS_COMPARATOR);
        for (Iterator i = subClasses.iterator(); i.hasNext();)
            synchronizeClass((Class) i.next(), throwables);
        return finish(throwables);
    }

    /**
     * Drops every cached table that is neither a registered class's mapping or join table nor the
     * class-id table. Membership relies on Table equality between loaded and metadata tables.
     */
    public Throwable[] clearSchema() {
        ArrayList throwables = begin();
        Set usedTables = new HashSet();
        //class id table
        final String clsMapTab = persistenceManagerFactory.getConfiguration().getDBSchema().getClassIdTableName();
        if (!JcredoExtension.isNone(clsMapTab)) {
            // When the configured class-id table name is null, the cache is looked up under
            // RFLX_CLASS_MAPPING instead.
            usedTables.add(tableMap.get(clsMapTab != null ? clsMapTab : "RFLX_CLASS_MAPPING"));
        }
        Iterator i = this.persistenceManagerFactory.getRegisteredClasses().iterator();
        while (i.hasNext()) {
            Class pc = (Class) i.next();
            ClassMetaData cmd = getClassMetaData(pc);
            if (cmd == null)
                throwables.add(new JDOFatalUserException("Can not get class metadata " + pc));
            else {
                Table[] rowTabs = cmd.getMapper().getTables();
                for (int j = 0; j < rowTabs.length; j++)
                    usedTables.add(rowTabs[j]);
                FieldMetaData[] fields = cmd.getDeclaredPersistentFields();
                for (int f = 0; f < fields.length; f++) {
                    FieldMapping fMap = FieldMapperRegistry.INSTANCE.resolveMap(fields[f], dictionary);
                    if (fMap instanceof TableProvider) {
                        Table[] joinTabs = ((TableProvider) fMap).getTables2();
                        if (joinTabs != null)
                            for (int j = 0; j < joinTabs.length; j++)
                                usedTables.add(joinTabs[j]);
                    }
                }
            }
        }

        // Iterates over a copy because doDropTable removes entries from tableMap.
        Iterator it = new ArrayList(tableMap.values()).iterator();
        while (it.hasNext()) {
            Table table = (Table) it.next();
            if (usedTables.contains(table))
                continue;
            try {
                doDropTable(table, throwables);
            } catch (Exception e) {
                throwables.add(e);
            }
        }
        return finish(throwables);
    }

    public Table[] getExistingTables() {
        // The array is a snapshot, but its elements are the cached Table objects themselves.
        return (Table[]) tableMap.values().toArray(new Table[tableMap.size()]);
    }

    /**
     * The argument is ignored.
     */
    public void setMode(Object syncP) {
    }
}
