/*
 * Assembles the text of a SELECT statement from a column list, the tables registered for those
 * columns, an ORDER BY list and a FOR UPDATE suffix chosen by the dictionary's locking support.
 * buildStatement writes SELECT, optional DISTINCT, the body from buildSelectBody, then the WHERE
 * clause, the ORDER BY clause and the locking suffix. Once its buffer holds text it returns that
 * cached text until reset or resetBuffer is called. toSQLString runs the same steps into a fresh
 * buffer each time. asCountSelect wraps the query so its FROM and WHERE parts feed a count.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.dbschema.DBDictionary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOUnsupportedOptionException;

public class QueryRequest extends QueryBuilder {

    /**
     * Selected columns in select-list order; duplicates are kept unless a column is added through
     * addColumnIfAbsent.
     */
    protected List columns;

    private boolean distinct;

    private boolean forUpdate;

    private boolean hasLob;

    private boolean simple;

    /**
     * Body buffer reused by every buildSelectBody call and cleared before each build; subclasses
     * such as CountSelect write their column list into it.
     */
    protected Buf buffer2;

    /**
     * Holds the text built by buildStatement and doubles as its cache: a non-empty buffer is
     * returned as it is.
     */
    private Buf sqlBuffer;

    protected DBDictionary dictionary;

    protected List orderBy;

    public QueryRequest(DBDictionary dictionary) {
        this.dictionary = dictionary;
        simple = true;
        sqlBuffer = new Buf();
        initColumns();
    }

    public void reset() {
        super.reset();
        distinct = false;
        buffer2 = null;
        orderBy = null;
        hasLob = false;
        simple = true;
        sqlBuffer.clear();
        // Clearing an ArrayList keeps its capacity, so a list that grew past 128 entries is
        // replaced by a new one with capacity 32 before it is cleared. The for-update flag keeps
        // its value across reset.
        if (columns.size() > 128) {
            initColumns();
        }
        columns.clear();
    }

    private final void initColumns() {
        columns = new ArrayList(32);
    }

    public int getColumnCount() {
        return this.columns.size();
    }

    /**
     * Registers the column's owning table and updates the LOB flag, so the table appears in the
     * FROM clause and getSelectKind reflects the column.
     */
    public QueryRequest addColumn(Column column) {
        columns.add(column);
        registerTable(column.getOwner());
        noteColumnLob(column);
        return this;
    }

    public final QueryRequest addColumns(Column[] columns) {

        for (int index = 0; index < columns.length; index++) {
            this.addColumn(columns[index]);
        }
        return this;
    }

    protected boolean containsColumn(Column column) {
        return columns.contains(column);
    }

    /**
     * A table with no alias has not been registered yet, which means none of its columns can be in
     * the list, so the containment check is skipped.
     */
    public final QueryRequest addColumnIfAbsent(Column column) {
        Table table = column.getOwner();
        if (aliasFor(table) == null) {
            // registers the table and adds the column.
            return this.addColumn(column);
        }
        // containsColumn scans the list and compares entries by equals.
        if (!containsColumn(column)) {
            addColumn(column);
        }
        return this;
    }

    public final boolean isDistinct() {
        return this.distinct;
    }

    public void setDistinct(boolean flag) {
        this.distinct = flag;
    }

    public boolean setForUpdate(boolean flag) {
        this.forUpdate = flag;
        return flag;
    }

    public boolean isForUpdate() {
        return this.forUpdate;
    }

    public final void setSimple(boolean flag) {
        this.simple = flag;
    }

    protected Buf appendColumns() {
        Column c;
        Iterator cols = this.columns.iterator();
        while (cols.hasNext()) {
            c = ((Column) cols.next());
            appendColumn(buffer2, c);
            if (cols.hasNext()) {
                buffer2.append(", ");
            }
        }
        return buffer2;
    }

    protected boolean hasSelectableColumns() {
        return true;
    }

    protected Buf buildSelectBody(int rowlockingClause) {
        // The buffer is created on first use and cleared on later calls, so a body returned
        // earlier changes when the query is built again.
        if (buffer2 == null) {
            buffer2 = new Buf();
        } else {
            buffer2.clear();
        }

        // With no registered tables the body stays empty: no columns and no FROM clause.
        if (attributes.size() == 0) {
            return buffer2;
        }
        Buf bdy = null;
        // The alias decision is taken before the columns are written.
        final boolean useAliases = usesAliases();
        bdy = appendColumns();
        // A subclass that answers false here gets a select list without a FROM clause.
        if (!hasSelectableColumns()) {
            return buffer2;
        }
        appendFromClause(buffer2, useAliases, rowlockingClause);
        return buffer2;
    }

    protected void appendFromClause(Buf buf, boolean useAliases, int lockMode) {
        buf.append(" FROM ");
        Table table;
        Iterator tables = tableIterator();

        while (tables.hasNext()) {
            table = ((Table) tables.next());
            buf.append(table.getName()).append(" ");

            // Without aliases each table name is followed only by a space, and no per-table
            // locking clause is written.
            if (useAliases) {
                buf.append(aliasFor(table));
                appendLockingClause(buf, table, lockMode);
            }

            if (tables.hasNext()) {
                buf.append(", ");
            }
        }
    }

    protected void appendLockingClause(Buf buffer, Table table, int kind) {
        // Only locking mode 4, which buildStatement passes when the dictionary reports it, adds a
        // clause per table, and that clause is also told whether the query is distinct.
        if (kind == 4) {
            this.dictionary.addSelectSpecialLocking(buffer, isDistinct());
        }
    }

    /**
     * setDistinct must be called before addOrderBy for the ORDER BY column to be added to the
     * select list; columns ordered before that are not added later.
     */
    public void addOrderBy(Column column, boolean ascending) {
        if (column == null) {
            throw new IllegalArgumentException("Null column");
        }
        if (orderBy == null) {
            orderBy = new ArrayList(4);
        }
        orderBy.add(new ColumnFlag(column, ascending));

        if (isDistinct()) {
            // with DISTINCT every ORDER BY column must also be selected
            addColumnIfAbsent(column);
        }
    }

    protected Buf buildOrderByClause() {
        Buf buf = null;
        // Without any ORDER BY entry this returns null. Each entry writes its column, ASC or DESC
        // and a comma, and the last comma is removed: a ascending and b descending give " ORDER BY
        // a ASC,b DESC".
        if (orderBy != null) {
            int estimate = (orderBy.size() * 3) + 2;
            buf = new Buf(estimate, -1);
            buf.append(" ORDER BY ");
            for (Iterator it = orderBy.iterator(); it.hasNext();) {
                ColumnFlag columnFlag = (ColumnFlag) it.next();
                appendColumn(buf, columnFlag.column).append(columnFlag.ascending ? " ASC" : " DESC").append(",");
            }
            buf.removeLast();
        }
        return buf;
    }

    public int getSelectKind() {
        // The checks run in order: a non-simple query gives 3, then any LOB column gives 1, then
        // more than one registered table gives 2, and otherwise 0.
        if (!simple) {
            return 3;
        }
        if (hasLob) {
            return 1;
        }
        return attributes.size() > 1 ? 2 : 0;
    }

    public void noteColumnLob(Column column) {
        // Once a LOB column has been seen the flag stays true until reset.
        if (hasLob) {
            return;
        }
        hasLob = column.isLobType();
    }

    /**
     * Replaces the cached statement text, so the next buildStatement builds it again without
     * resetting the rest of the query.
     */
    public final void resetBuffer() {
        sqlBuffer = new Buf();
    }

    public Buf buildStatement() {
        // The cache is checked before anything else, so changes made to columns, ordering or flags
        // after the first build are not seen until reset or resetBuffer.
        if (!sqlBuffer.isEmpty()) {
            return sqlBuffer;
        }
        sqlBuffer.append("SELECT ");

        if (this.distinct) {
            sqlBuffer.append("DISTINCT ");
        }
        // The dictionary's locking mode goes to the FROM clause only for a for-update query;
        // otherwise 0 is passed and no per-table locking is written.
        int rowLockingClause = isForUpdate() ? this.dictionary.supportsPessimisticLocking() : 0;
        sqlBuffer.append(buildSelectBody(rowLockingClause));

        sqlBuffer.append(buildWhereClause()).append(buildOrderByClause());

        String lockingClause = dictionary.getForUpdateSuffix();

        // FOR UPDATE suffix, depending on the dictionary's locking support
        if (this.isForUpdate()) {
            // The suffix depends on the same mode: 1 skips it for DISTINCT queries, 3 always adds
            // it, -1 and 4 add none, 2 needs a non-distinct query over at most one table, and 5
            // adds it with OF and the single entry of attributes. For example, mode 2 with a
            // DISTINCT query adds no suffix. Any other mode, 0 included, throws for a for-update
            // query.
            switch (dictionary.supportsPessimisticLocking()) {
                case 1:
                    if (!isDistinct()) {
                        sqlBuffer.append(lockingClause);
                    }
                    break;
                case 3:
                    sqlBuffer.append(lockingClause);
                    break;
                case -1:
                case 4:
                // nothing to append; row level locking is added per table in the FROM clause.
                    break;
                case 5:
                    if (attributes.size() < 2) {
                        sqlBuffer.append(lockingClause).append(" OF ").append(attributes.values().iterator().next());
                    }
                    break;
                case 2:
                    if (!isDistinct() && attributes.size() < 2) {
                        sqlBuffer.append(lockingClause);
                    }
                    break;
                default:
                    throw new JDOUnsupportedOptionException("Underlying database doesn't support 'select for update' locking; dictionary class "
                            + dictionary.getClass().getName());
            }
        }

        return sqlBuffer;
    }

    /**
     * Builds the same text as buildStatement into a new buffer and leaves the cached statement
     * untouched, though buildSelectBody still rewrites the shared body buffer.
     */
    public final String toSQLString() {
        Buf buf = new Buf();
        buf.append("SELECT ");
        if (distinct) {
            buf.append("DISTINCT ");
        }
        int rowLockingClause = isForUpdate() ? dictionary.supportsPessimisticLocking() : 0;
        buf.append(buildSelectBody(rowLockingClause));

        buf.append(buildWhereClause()).append(buildOrderByClause());

        String lockingClause = dictionary.getForUpdateSuffix();

        // FOR UPDATE suffix, depending on the dictionary's locking support
        if (this.isForUpdate()) {
            switch (dictionary.supportsPessimisticLocking()) {
                case 1:
                    if (!isDistinct()) {
                        buf.append(lockingClause);
                    }
                    break;
                case 3:
                    buf.append(lockingClause);
                    break;
                case -1:
                case 4:
                // nothing to append; row level locking is added per table in the FROM clause.
                    break;
                case 5:
                    if (attributes.size() < 2) {
                        buf.append(lockingClause).append(" OF ").append(attributes.values().iterator().next());
                    }
                    break;
                case 2:
                    if (!isDistinct() && attributes.size() < 2) {
                        buf.append(lockingClause);
                    }
                    break;
                default:
                    throw new JDOUnsupportedOptionException("Underlying database doesn't support 'select for update' locking; dictionary class "
                            + dictionary.getClass().getName());
            }
        }

        return buf.toString();
    }

    /**
     * The count select shares this query's parameters and takes its FROM and WHERE clauses from
     * this query whenever it builds them.
     */
    public final QueryRequest asCountSelect() {
        return new CountSelect(this);
    }

}
