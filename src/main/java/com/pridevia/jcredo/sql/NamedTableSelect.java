package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.dbschema.DBDictionary;

/**
 * Never uses aliases, so the FROM clause lists bare table names and no per-table locking clause is
 * written.
 */
public final class NamedTableSelect extends QueryRequest {

    public NamedTableSelect(DBDictionary dict) {
        super(dict);
    }

    // the FROM clause is only added when the first table has a name.
    protected final boolean hasSelectableColumns() {
        return ((Table) this.tableIterator().next()).getName().length() > 0;
    }

    @Override
    public final int getSelectKind() {
        return 3;
    }

    @Override
    public final boolean usesAliases() {
        return false;
    }
}
