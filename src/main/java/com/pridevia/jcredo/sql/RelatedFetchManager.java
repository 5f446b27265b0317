/*
 * Reads a query's rows lazily, building each object with the query's fetch source and caching its
 * object id rather than the object, which getCached turns back into an object through the
 * persistence manager. When child queries exist they are run in the constructor and, for each
 * parent row, their result sets are read in step, collecting the child rows whose id matches the
 * parent and handing them to the child's DataStoreHandler. How size() is answered depends on
 * sizeMethod, taken from the fetch manager.
 */
package com.pridevia.jcredo.sql;

import com.pridevia.jcredo.core.OriginData;
import com.pridevia.jcredo.core.StateManagerImpl;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.orm.DataStoreHandler;
import com.pridevia.jdbc.RowObjectFactory;
import com.pridevia.jdbc.LazyResultCollection;
import com.pridevia.util.Equals;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOUserException;
import javax.jdo.spi.PersistenceCapable;

/**
 * The SQL-specific ResultCollection for relationship fetching.
 */
public class RelatedFetchManager
    extends LazyResultCollection
{
    protected final SQLSession query;
    protected final SQLSession relatedQueries[];
    protected final int sizeMethod;
    protected final RowObjectFactory resultFactory;
    
    public RelatedFetchManager(SQLSession query)
    {
        super(query.resultSet);
        this.query = query;
        this.relatedQueries = this.query.getChildren();
        this.resultFactory = query.getFetchSource();
        this.sizeMethod = resolveSizeMethod();
        // Size methods 4 and 5 call size() here, during construction, before the child queries are
        // run.
        initSizeMethod();
        try {
            initRelatedQueries();
        } catch (SQLException ex) {
            handleError(ex);
        }
    }

    public final Object getObjectAt(int index)
    {
        Object objectId = getCached(index);
        return objectId;
    }

    /**
     * Resolves the cached id through the persistence manager.
     */
    protected final Object getCached(int index)
    {
        Object objectId = super.getCached(index);
        if (objectId != null) {
            objectId = query.getPersistenceManager().getObjectById(objectId, false);
        }
        return objectId;
    }

    protected final void putCached(int index, Object o)
    {
        // Stores only the object id, so the cache does not hold the objects themselves.
        super.putCached(index, objectIdOf(o));
    }

    /**
     * returns the objectId of an PersistenceCapable.
     * 
     * @param o the PersistenceCapable
     * @return the objectId, or o itself if it is not PersistenceCapable
     */
    private final Object objectIdOf(Object o)
    {
        if (o instanceof PersistenceCapable) {
            StateManagerImpl sm = (StateManagerImpl)query.getPersistenceManager().getStateMan(o);
            o = sm.getObjectIdNoCopy();
        }
        return o;
    }
    
    /**
     * Reads the current row and loads the related rows, if any.
     */
    protected final Object loadAt(int index)
    {
        try {
            Object o = resultFactory.createObject(resultSet);
            if(relatedQueries != null) {
                // The main query's state manager is set to this object's before the child rows are
                // loaded.
                StateManagerImpl sm = (StateManagerImpl)query.getPersistenceManager().getStateMan(o);
                query.setStateManager(sm);
                doCreateMulti(new OriginData(sm));
            }
            return o;
        } catch (SQLException ex) {
            handleError(ex);
        }
        return null;
    }

    protected void doCreateMulti(OriginData pco)
        throws SQLException
    {
        // Child result sets must list rows grouped by parent id, in parent order: the loop stops
        // at the first row of another parent.
        Object objectId = pco.getOID();
        for(int i=0; i < relatedQueries.length; i++) {
            SQLSession related = relatedQueries[i];
            RowObjectFactory childFactory = related.getFetchSource();
            List children = new ArrayList(64);
            // id read ahead by the previous call, if any
            Object nextId = related.getUserValue(sentinel);
            related.putUserValue(sentinel, null);
            ResultSet childRows = related.resultSet;
            // A pending id is used without advancing the cursor. Otherwise childRows.next() fetches a
            // row. On exhaustion nextId ends as null.
            for(; (nextId != null) || childRows.next(); nextId = null) {
                if(nextId == null) {
                    nextId = query.getClassMetaData().getMapper().readObjectId(related, 1, true);
                }
                // The break skips the update part, so the mismatched id survives and is stored
                // below for the next parent.
                if(!Equals.equals(objectId, nextId))
                    break;
                children.add(childFactory.createObject(childRows));
            }

            DataStoreHandler dsh = (DataStoreHandler)related.getUserValue(DataStoreHandler.PLACEHOLDER);
            dsh.loadValues(pco, related, children);
            related.putUserValue(sentinel, nextId);
        }
        // The parent's manager is set up only after every child query has been loaded.
        pco.initManager(query.getStateManager(), true);
    }

    protected final void closeRelatedQueries()
        throws SQLException
    {
        query.closeResultSet();
        if(relatedQueries == null)
            return;
        for(int i=0; i < relatedQueries.length; i++) {
            relatedQueries[i].closeResultSet();
        }
            
    }
    
    protected final void initRelatedQueries()
        throws SQLException
    {
        if(relatedQueries == null)
            return;
        for(int i=0; i < relatedQueries.length; i++) {
            relatedQueries[i].executeSelect();
        }
    }
    
    private final void initSizeMethod()
    {
        switch(sizeMethod)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        default:
            break;

        case 4:
        case 5:
            size();
            break;
        }
    }

    protected final int fetchCount()
        throws SQLException
    {
        switch(sizeMethod)
        {
        default:
            break;

        case 2:
            // Reports the largest int instead of counting.
            return 0x7fffffff;

        case 3:
            throw new JDOUserException("getSize() is set to JDBCFetchManager.SIZE_METHOD_THROW_EXCEPTION");

        case 1:
        case 4:
            // Runs a separate count query instead of walking the rows.
            checkOpen();
            return countRows();

        case 5:
            return super.fetchCount();

        case 0:
            return super.fetchCount();
        }
        return super.fetchCount();
    }

    private final int countRows()
        throws SQLException
    {
        // Uses the object returned by putUserValue for the count key as the count query; a null
        // result fails with JDOFatalInternalException.
        QueryRequest countQuery = (QueryRequest)query.putUserValue(com.pridevia.jcredo.sql.ResultSetFactory.SELECT_COUNT_KEY, null);
        if(countQuery == null)
            throw new JDOFatalInternalException("SIZE_METHOD_SELECT_COUNT not properly implemented");
        return query.executeCountQuery(countQuery);
    }

    private final int resolveSizeMethod()
    {
        try {
            return query.getFetchManager().getResultSetSizeMethod();
        } catch (Exception ex) {
            // Any failure reading the fetch manager's setting falls back to method 5.
            return 5;
        }
    }
    
    protected final void addToCache(Integer indexWrapped, Object value)
    {
        query.notifyValue(indexWrapped, value, this);
    }
    
    // let the query know as well
    protected final void setKnownSize(int size)
    {
        super.setKnownSize(size);
        query.notifyRead(this);
    }

    public final void handleError(SQLException ex)
    {
        SQLExcp.regular(ex);
    }

    public final void close()
        throws SQLException
    {
        // The query is told first; then the child and main result sets are closed, and only then
        // the superclass.
        query.notifyQuery(this);
        closeRelatedQueries();
        super.close();
    }
    
    /**
     * One key per class, used to keep each child session's read-ahead id between calls to
     * doCreateMulti.
     */
    private static final Object sentinel = SQLSession.nextKey();
}
