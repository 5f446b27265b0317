/*
 * Adds a preview mode to the database generator, in which schema synchronization runs without
 * touching the database. In preview, table lookups and stores go to an in-memory map of cloned
 * tables. Each SQL command is recorded as text under the table being synchronized instead of being
 * executed. synchPreview turns the mode on, runs synchronizeHierarchy for a class, returns the
 * collected tables and then turns normal mode back on; outside preview every hook delegates to
 * DatabaseGen. Recorded statements can be read per table, as one list with header comments, or as
 * the raw map; clear empties them.
 */
package com.pridevia.jcredo.integration.pmf;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.dbgen.DatabaseGen;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.util.IntegerProvider;
import com.pridevia.util.Pair;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public abstract class PreviewDataBaseGen extends DatabaseGen {

    /**
     * Preview is on only while mode equals IN_PREVIEW. The default ZERO, or any other value, means
     * commands execute normally.
     */
    private Object mode = IntegerProvider.ZERO;

    // class meta data and recorded statements by table
    private Map statementsByTable = new LinkedHashMap();

    /**
     * Maps each table name to the clone stored during preview. Entries accumulate across
     * synchPreview calls until clear is called.
     */
    private Map tablesByName = new LinkedHashMap();
    /**
     * Set by synchronizingTable in preview mode, and used by recordStatement as the key for the
     * commands that follow.
     */
    private Table currentTable;
    private ClassMetaData currentMetaData;
    public final Object IN_PREVIEW = IntegerProvider.MINUS_1;


    public final Table[] synchPreview(Class cls) {
        setMode(IN_PREVIEW);
        Table[] result;
        try {
            new LinkedHashSet(Arrays.asList(getExistingTables()));
            super.synchronizeHierarchy(cls);
            Object arr =  new Table[tablesByName.size()];
            tablesByName.values().toArray((Object[])arr);
            result = (Table[])arr;
        }
        catch (Throwable t) {
            // Any Throwable, checked or not, is rethrown unchanged. The finally block still
            // restores normal mode, so a failed preview does not leave later calls recording
            // instead of executing.
            throw sneakyThrow(t);
        }
        finally {
            setMode(IntegerProvider.ZERO);
        }
        return result;
    }

    public final void clear() {
        tablesByName.clear();
        statementsByTable.clear();
        currentTable = null;
    }

    protected final void synchronizingTable(ClassMetaData meta, Table table) {
        if (isPreview()) {
            currentTable = table;
            currentMetaData = meta;
        }
        else
            super.synchronizingTable(meta,table);
    }

    protected final Table getTable(String tableName) {
        if (isPreview())
            return (Table)tablesByName.get(tableName);
        else
            return super.getTable(tableName);
    }

    protected final void storeTable(Table table) {
        if (isPreview())
            tablesByName.put(table.getName(),table.clone());
        else
            super.storeTable(table);
    }

    private final boolean isPreview() {
        return mode.equals(IN_PREVIEW);
    }

    protected final void doExec(Buf cmd) throws SQLException {
        if (isPreview())
            recordStatement(cmd);
        else
            super.doExec(cmd);
    }

    private final void recordStatement(Buf cmd) {
        // Commands that arrive before any synchronizingTable are stored under a null key, and
        // getAllStatements then lists them without a header.
        Pair p = (Pair)statementsByTable.get(currentTable);
        List lst;
        if (p == null)
            statementsByTable.put(currentTable,new Pair(currentMetaData,lst = new ArrayList(4)));
        else
            lst = (List)p.second;
        lst.add(cmd.toString());
    }

    public final void setMode(Object mode) {
        this.mode = mode;
    }


    /**
     * Returns the live recorded list, or an immutable empty list when nothing was recorded for
     * that table.
     */
    public final List getStatements(Table tableName) {
        Pair p = (Pair)statementsByTable.get(tableName);
        if (p == null)
            return Collections.EMPTY_LIST;
        else
            return (List)p.second;
    }

    /**
     * Walks the tables in the order they were first recorded. For each one it adds a header
     * comment and then that table's statements.
     */
    public final List getAllStatements() {
        List result = new ArrayList(128);
        for (Iterator it = statementsByTable.entrySet().iterator();it.hasNext();) {
            Map.Entry e = (Map.Entry)it.next();
            Pair p = (Pair)e.getValue();
            String header = statementHeader((ClassMetaData)p.first,(Table)e.getKey());
            if (header != null)
                result.add(header);
            result.addAll((Collection)p.second);
        }
        return result;
    }


    protected final  String statementHeader(ClassMetaData meta, Table t) {
        if (t == null || meta == null)
            return null;
        return "/*Statements for table "+t.getName()+" defined by class :"+meta.getName() +"*/";
    }


    /**
     * Each element is either a Table or a table name. Names resolve through getTable, which in
     * preview mode searches only the preview map. An unknown name or a failing drop adds an
     * SQLException to the list from begin, and the loop carries on; finish turns that list into
     * the result.
     */
    public final Throwable[] dropTables(Collection col) {
        List exceptions = begin();
        try {
            for (Iterator it = col.iterator();it.hasNext();) {
                try {
                    Object o = it.next();
                    Table table;
                    if (o instanceof Table)
                        table = (Table)o;
                    else {
                        table = getTable((String)o);
                        if (table == null)
                            throw new SQLException("Table ["+o+"] is not found in existing tables");
                    }
                    doDropTable(table,exceptions);
                }
                catch (SQLException e) {
                    exceptions.add(e);
                }
            }
        }
        finally {
            return finish(exceptions);
        }
    }

    /**
     * Drops every table that getExistingTables reports. Per-table SQLExceptions, and any failure
     * while listing the tables, are collected rather than thrown.
     */
    public final Throwable[] dropAll() {
       List th = begin();
        try {
            Table[] tt = getExistingTables();
            for (int i=0;i < tt.length;i++) {
                try {
                    doDropTable(tt[i],th);
                }
                catch (SQLException e) {
                    th.add(e);
                }
            }
        }
        catch (Exception e) {
            th.add(e);
        }
        finally {
            return finish(th);
        }
    }

    /**
     * Exposes the live map from each Table to a Pair of its class meta data and its statement
     * list.
     */
    public final Map getGenStatements() {
        return statementsByTable;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
