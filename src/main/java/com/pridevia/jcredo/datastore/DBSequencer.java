/*
 * Key sequencer backed by a native DBMS sequence object. init rejects dictionaries without native
 * sequencer support, then the base init creates the sequence if needed, and onInit asks the
 * dictionary for the column expression bound to it. generateKey selects that column through a
 * NamedTableSelect and returns the long in the first row. Existence is checked with the
 * dictionary's own query when it provides one, and otherwise through the executor's object lookup
 * restricted to the SEQUENCE kind.
 */
package com.pridevia.jcredo.datastore;

import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.Column;
import com.pridevia.jcredo.sql.ConnectionProvider;
import com.pridevia.jcredo.sql.FixedSqlBuilder;
import com.pridevia.jcredo.sql.NamedTableSelect;
import com.pridevia.jcredo.sql.QueryRequest;
import com.pridevia.jcredo.sql.ResultSetFactory;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jdbc.ResultSetList;
import com.pridevia.jdbc.RowObjectFactory;
import com.pridevia.util.IntegerProvider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.jdo.JDOFatalUserException;

/**
 * Sequencer implementation based on a DBMS sequencer
 */
class DBSequencer extends DBEnabledSequencer {

    static final String DEFAULT_OBJECT_NAME = "RLFX_JCREDO_SEQ";

    /**
     * Runtime class name of this sequencer, returned by getClassName regardless of the session's
     * class metadata.
     */
    private final String className = getClass().getName();
    private Column sequencerColumn;

    DBSequencer() {
        super();
    }

    DBSequencer(String sequenceName) {
        super(sequenceName);
    }

    protected String getDefaultObjectName() {
        return DEFAULT_OBJECT_NAME;
    }

    protected String getClassName(SQLSession ctx) {
        return className;
    }

    /**
     * The support check runs before super.init, so no session is opened and no object is created
     * for an unsupported dictionary.
     */
    public void init(ConnectionProvider provider, DBDictionary dict) throws SQLException {
        if (!dict.supportsNativeSequencers())
            throw new JDOFatalUserException("The dictionary " + dict
                    + " does not support native sequencers!");
        super.init(provider, dict);
    }

    protected void onInit() throws SQLException {
        // Runs after the sequence exists; generateKey needs this column, so keys can be drawn only
        // after init has completed.
        sequencerColumn = dict.dmsGetSequencerColumn(objectName);
    }

    protected long generateKey() throws SQLException {
        SQLSession ctx = getCtx();
        QueryRequest select = new NamedTableSelect(dict);
        select.addColumn(sequencerColumn);
        ResultSet results = ctx.executeQuery(select);
        try {
            // Expects at least one row and reads column 1 of it; the session's result set is
            // closed in finally whether or not reading succeeds.
            results.next();
            long ret = results.getLong(1);
            return ret;
        } finally {
            ctx.closeResultSet();
        }
    }

    protected boolean existsObject() throws SQLException {
        Buf existsStmt = dict.dmsExistsSequencer(objectName);
        SQLSession ctx = getCtx();
        // A null statement means the dictionary has no existence query, so the executor looks the
        // name up among objects of the kinds in getDBSequenceKeywords.
        if (existsStmt == null)
            return ctx.getExecutor().hasObject(objectName, getDBSequenceKeywords());
        ctx.executeQuery(new FixedSqlBuilder(dict, existsStmt));
        ResultSetList res = ResultSetFactory.query(ctx, -1, new RowObjectFactory() {
            public Object createObject(ResultSet set) throws SQLException {
                return IntegerProvider.get(set.getInt(1));
            }
        });
        try {
            // The query must produce exactly one row; a count of 0 means missing and any other
            // value means present, e.g. 1 gives true.
            if (res.size() != 1)
                throw new SQLException("Invalid dmsExistsSequencer result");
            return !IntegerProvider.ZERO.equals(res.get(0));
        } finally {
            res.close();
        }
    }

    /**
     * Builds a new mutable set each call, holding only SEQUENCE, which is handed to hasObject as
     * the object kinds to match.
     */
    protected Set getDBSequenceKeywords() {
        Set keywords = new HashSet(4);
        keywords.add("SEQUENCE");
        return keywords;
    }

    protected Buf createStmt() {
        return dict.ddsCreateSequencer(objectName);
    }

    protected Buf dropStmt() {
        return dict.ddsDropSequencer(objectName);
    }

}
