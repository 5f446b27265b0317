/*
 * Base for database-backed key sequencers: init stores the dictionary, binds a per-thread
 * SQLSession, creates the sequence object when existsObject reports it missing, runs the onInit
 * hook and then closes the session. Each generateKey call binds a fresh session on the caller's
 * provider, puts the class metadata in it, delegates to the subclass's generateKey and closes the
 * session in finally. Subclasses reach the session only through getCtx, so their hooks must run on
 * the same thread between openContext and closeContext.
 */
package com.pridevia.jcredo.datastore;

import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.IDSequencer;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.sql.Buf;
import com.pridevia.jcredo.sql.ConnectionProvider;
import com.pridevia.jcredo.sql.SQLSession;
import com.pridevia.jcredo.sql.SqlConnectionManager;

import java.sql.SQLException;

/**
 * Initializes database for sequencer
 */
public abstract class DBEnabledSequencer implements SequencerInit, IDSequencer {

    /**
     * Name of the database object behind the sequence; it falls back to getDefaultObjectName and
     * is never null or empty once the constructor returns.
     */
    protected final String objectName;

    /**
     * Holds the SQLSession bound to the current thread, so concurrent generateKey calls each work
     * on their own session.
     */
    private final ThreadLocal contextHolder;
    protected DBDictionary dict;

    public DBEnabledSequencer() {
        this(null);
    }

    /**
     * getDefaultObjectName is called while this constructor runs, before subclass fields are
     * assigned, so it may only return values that do not depend on them.
     */
    public DBEnabledSequencer(String objectName) {
        if (objectName == null)
            objectName = getDefaultObjectName();
        if (objectName == null || objectName.length() <= 0)
            throw new IllegalArgumentException("Invalid sequence object name");
        this.objectName = objectName;
        contextHolder = new ThreadLocal();
    }


    protected SQLSession getCtx() {
        return (SQLSession)contextHolder.get();
    }

    /**
     * The session is built on dict, so dict must be set first; the new session replaces any
     * session already bound to this thread.
     */
    private SQLSession openContext(ConnectionProvider provider) {
        SQLSession ctx = new SQLSession(null, dict);
        ctx.setExecutor(new SqlConnectionManager(provider, dict));
        contextHolder.set(ctx);
        return ctx;
    }

    /**
     * Does nothing when no session is bound; the session is unbound before its executor is closed,
     * so the thread is left without one even when close2 fails.
     */
    private void closeContext() {
        SQLSession ctx = getCtx();
        if (ctx != null) {
            contextHolder.set(null);
            try {
                ctx.getExecutor().close2();
            } catch (SQLException e) {
                SQLExcp.regular(e);
            }
        }
    }

    protected void onInit() throws SQLException {
        // nothing
    }

    /**
     * Creates the object only when it is missing, then commits so the DDL and any earlier flushed
     * writes become permanent; SQL errors go to SQLExcp.fatal.
     */
    private void ensureObjectExists() {
        try {
            if (existsObject()) {
                return;
            }
            // Si crea l'oggetto generatore in cima
            getCtx().getExecutor().executeDirectAfterFlush(createStmt());
            // ed ora tutte le scritture sono permanenti
            getCtx().getExecutor().commit2();
        } catch (SQLException e) {
            SQLExcp.fatal(e);
        }
    }

    /**
     * Order matters: dict is set before the session is built, and the object exists before onInit
     * reads from it.
     */
    public void init(ConnectionProvider provider, DBDictionary dict) throws SQLException {
        this.dict = dict;
        openContext(provider);
        ensureObjectExists();
        onInit();
        closeContext();
    }

    /**
     * connectionProvider must be a ConnectionProvider or the cast fails; -1 is reached only when
     * SQLExcp.regular returns instead of throwing.
     */
    public long generateKey(ClassMetaData classMetaData, Object connectionProvider) {
        SQLSession ctx = openContext((ConnectionProvider)connectionProvider);
        try {
            ctx.setClassMetaData(classMetaData);
            return generateKey();
        } catch (SQLException e) {
            SQLExcp.regular(e);
        } finally {
            closeContext();
        }
        return -1;
    }

    protected abstract long generateKey() throws SQLException;


    protected abstract boolean existsObject() throws SQLException;

    protected abstract Buf createStmt();

    protected abstract Buf dropStmt();

    protected abstract String getDefaultObjectName();

}
