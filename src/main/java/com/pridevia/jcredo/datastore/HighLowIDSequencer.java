/*
 * Hands out keys in blocks reserved in a table with one row per persistent class hierarchy,
 * holding the class name and the end of the reserved range. Keys come from an in-memory descriptor
 * per class; only when a block is used up is the row reread under lock, advanced by stepSize and
 * committed at once. On init the table is created if missing and each stored row gets a fresh
 * block, so ids left unused before a restart are skipped rather than reused. A class without a row
 * gets one inserted, and if that insert fails the descriptor takes its block from the stored row
 * instead.
 */
package com.pridevia.jcredo.datastore;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.dbschema.ResultSetGetter;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.QueryRequest;
import com.pridevia.jcredo.sql.ResultSetFactory;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.Table;
import com.pridevia.jcredo.sql.UpdateEntry;
import com.pridevia.jdbc.ResultSetList;
import com.pridevia.jdbc.RowObjectFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sequencer implementation based on a dedicated table
 */
class HighLowIDSequencer extends DBEnabledSequencer {

    public static final String DEF_SEQUENCE_TABLE_NAME = "RFLX_ID_SEQUENCE";
    /**
     * Default block size: each reservation covers 20 ids, so a class's row is written about once
     * per 20 keys.
     */
    public static final int DEF_INC_STEP = 20;

    private Table sequenceTable;
    private Column classNameColumn;
    private Column currIdColumn;

    private int stepSize;

    /**
     * Descriptors keyed by class name; a synchronized map because generateKey may run on several
     * threads, each with its own session.
     */
    private Map descriptors;


    HighLowIDSequencer() {
        this(DEF_INC_STEP, DEF_SEQUENCE_TABLE_NAME);
    }

    HighLowIDSequencer(int stepSize) {
        this(stepSize, DEF_SEQUENCE_TABLE_NAME);
    }

    HighLowIDSequencer(int stepSize, String tableName) {
        super(tableName);
        this.stepSize = stepSize;
        this.descriptors = Collections.synchronizedMap(new HashMap(32));
    }

    protected String getDefaultObjectName() {
        return DEF_SEQUENCE_TABLE_NAME;
    }

    /**
     * Runs during init after the table is known to exist, while the init session is still bound.
     */
    protected void onInit() throws SQLException {
        loadDescriptors();
    }

    protected boolean existsObject() throws SQLException {
        // The table model and the column fields are built lazily here, so createStmt and the
        // column fields depend on existsObject having run during init.
        if (sequenceTable == null)
            defineTable(this.objectName);
        return getCtx().getExecutor().hasObject(sequenceTable.getName(), null);
    }

    private void cacheDescr(PrimKeyDescr descr) {
        descriptors.put(descr.className, descr);
    }

    /**
     * Reads every row, with FOR UPDATE where supported, queues a new block for each class, then
     * flushes and commits all updates together before closing the executor.
     */
    private void loadDescriptors() throws SQLException {
        SQLSession ctx = getCtx();
        ctx.executeQuery(newSelectStatement());
        ResultSetList res = ResultSetFactory.query(ctx, -1, new PrimKeyCreator());
        for (Iterator it = res.iterator(); it.hasNext();) {
            PrimKeyDescr descr = (PrimKeyDescr)it.next();
            saveBlock(descr, false);
            cacheDescr(descr);
        }
        res.close();
        ctx.flushAll();
        ctx.getExecutor().commit2();
        ctx.getExecutor().close2();
    }

    private QueryRequest newSelectStatement() {
        QueryRequest select = new QueryRequest(dict);
        select.setSimple(false);
        // Rows are locked only when the dictionary reports pessimistic locking support as nonzero.
        select.setForUpdate(dict.supportsPessimisticLocking() != 0);
        Iterator it = sequenceTable.getColumns();
        while (it.hasNext())
            select.addColumn((Column)it.next());
        return select;
    }

    /**
     * While nextId is below blockLimit a key is served from memory with no database access.
     */
    protected long generateKey() throws SQLException {
        String className = getClassName(getCtx());
        synchronized (className) {
            PrimKeyDescr descr = (PrimKeyDescr)descriptors.get(className);
            // First key for this class in this process: insertDescriptor tries to add a row
            // starting at stepSize; on success this process uses 0 to stepSize-1 and returns 0.
            if (descr == null) {
                descr = insertDescriptor(className);
                if (descr != null) {
                    cacheDescr(descr);
                    return descr.nextId++;
                }
                // Insert failed: the placeholder has nextId equal to blockLimit, so allocateBlock
                // below runs at once and takes its block from the stored row.
                descr = new PrimKeyDescr();
                descr.className = className;
                descr.blockLimit = stepSize;
                descr.nextId = stepSize;
                cacheDescr(descr);
            }
            // E.g. stepSize 20, blockLimit 40 and nextId 40: allocateBlock reads 40, writes 60 and
            // this call returns 40.
            if (descr.nextId == descr.blockLimit)
                allocateBlock(descr);
            return descr.nextId++;
        }
    }

    private void allocateBlock(PrimKeyDescr descr) throws SQLException {
        SQLSession ctx = getCtx();
        ctx.getExecutor().reset();
        try {
            // The limit is reread under lock first, since another process may have advanced it; on
            // failure the transaction is rolled back and the error rethrown with nextId unchanged,
            // so the next call tries again.
            refreshBlockSize(descr, ctx);
            saveBlock(descr, true);
        } catch (SQLException e) {
            try {
                ctx.getExecutor().rollback2();
            } catch (Exception e2) {
                // ignore
            }
            throw e;
        } finally {
            ctx.getExecutor().close2();
        }
    }

    private void refreshBlockSize(PrimKeyDescr descr, SQLSession ctx) throws SQLException {
        QueryRequest select = newSelectStatement();
        select.addColumnValue(classNameColumn, descr.className);
        // FOR UPDATE is forced here whatever the dictionary reports, so the row stays locked until
        // saveBlock commits.
        select.setForUpdate(true);
        ctx.executeQuery(select);
        ResultSetList res = ResultSetFactory.query(ctx, -1, new PrimKeyCreator());
        try {
            if (!res.isEmpty()) {
                PrimKeyDescr tempDescr = (PrimKeyDescr)res.get(0);
                if (tempDescr.blockLimit != descr.blockLimit)
                    descr.blockLimit = tempDescr.blockLimit;
            }
        } finally {
            res.close();
        }
    }

    /**
     * The stored value becomes the end of the new block, e.g. blockLimit 40 and step 20 write 60
     * and hand out 40 to 59; with commitAfter false the write waits for the caller's flush.
     */
    private void saveBlock(PrimKeyDescr descr, boolean commitAfter) throws SQLException {
        SQLSession ctx = getCtx();
        // update row with top blocklimit
        UpdateEntry rowSet = ctx.newLoadSet();
        rowSet.addColumnValue(classNameColumn, descr.className);
        rowSet.addColumn(currIdColumn, new Long(descr.blockLimit + stepSize));
        ctx.addPending(rowSet, null);
        if (commitAfter) {
            ctx.flushAll();
            ctx.getExecutor().commit2();
        }
        // The in-memory fields move only after the write is queued, and when commitAfter is true
        // only after it is committed.
        descr.nextId = descr.blockLimit;
        descr.blockLimit += stepSize;
    }

    /**
     * Returns null when the insert's flush or commit fails. The connection is always closed.
     */
    private PrimKeyDescr insertDescriptor(String className) throws SQLException {
        SQLSession ctx = getCtx();
        PrimKeyDescr descr = new PrimKeyDescr();
        boolean flushed = false;
        PrimKeyDescr ret = null;
        ctx.getExecutor().reset();
        try {
            // The table row starts at stepSize while this process keeps 0 to stepSize-1 for
            // itself.
            UpdateEntry rowSet = ctx.newFieldSet();
            rowSet.addColumn(classNameColumn, className);
            rowSet.addColumn(currIdColumn, new Long(stepSize));
            ctx.addPending(rowSet, null);
            try {
                ctx.flushAll();
                ctx.getExecutor().commit2();
            } catch (SQLException e) {
                try {
                    ctx.getExecutor().rollback2();
                } catch (Exception e2) {
                    // ignore
                }
                flushed = true;
                ret = null;
                return ret;
            }
            descr.className = className;
            descr.blockLimit = stepSize;
            descr.nextId = 0;
            ret = descr;
            return ret;
        } finally {
            ctx.getExecutor().close2();
        }

    }


    /**
     * Keys are shared across a persistent hierarchy: the name of the least derived persistent
     * superclass selects the row.
     */
    protected String getClassName(SQLSession ctx) {
        ClassMetaData metaData = ctx.getClassMetaData();
        String className = metaData.getLeastDerivedPCSuperClazz().getName();
        if (className == null)
            className = metaData.getName();
        return className;
    }

    private void defineTable(String tableName) {
        sequenceTable = new Table(tableName);
        classNameColumn = sequenceTable.addColumn("CLASSNAME", 18);
        // Capped at 1500 characters or the dictionary's indexed column limit, whichever is
        // smaller, because the column is the primary key.
        classNameColumn.setLength(Math.min(1500, dict.getMaxColumnLengthWhenIndexed()));
        classNameColumn.setPrimaryKey(true);
        currIdColumn = sequenceTable.addColumn("CURR_ID", 5);
    }

    protected Buf createStmt() {
        return dict.ddsCreateTable(sequenceTable);
    }

    protected Buf dropStmt() {
        return dict.ddsDropTable(sequenceTable);
    }

    static private class PrimKeyDescr {

        String className;
        long blockLimit;
        long nextId;
    }

    private class PrimKeyCreator implements RowObjectFactory {
        private SQLSession ctx = getCtx();

        public Object createObject(ResultSet set) throws SQLException {
            ResultSetGetter getter = ctx.getResultSetGetter();
            PrimKeyDescr descr = new PrimKeyDescr();
            // Column 1 is CLASSNAME and column 2 the stored limit, in the table's column order
            // used by newSelectStatement.
            descr.className = getter.getString(1);
            descr.blockLimit = getter.getLong(2);
            return descr;
        }
    }


}
