/*
 * Cache decorator that applies each operation to an underlying cache and also posts a Message,
 * named by one of the "lyra." operation constants, to a LyraServiceImpl. The service maps each
 * name to an executor. commit blocks until its message has a result or waitTimeout passes; every
 * other operation posts and returns. rollback and closed post before delegating, while the other
 * operations delegate first. addedToPMF must run before any operation, since it installs a default
 * CacheImpl if none was set and creates and starts the service. Class loaders of resolved classes
 * are queued and handed to the resolver lazily on the next lookup.
 */
package com.pridevia.jcredo.lyra;

import com.pridevia.jcredo.cache.AbstractCache;
import com.pridevia.jcredo.cache.Cache;
import com.pridevia.jcredo.cache.CacheImpl;
import com.pridevia.jcredo.core.ClassMetaData;
import com.pridevia.jcredo.core.ClassResolver;
import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.jcredo.excp.LockInterruptedException;
import com.pridevia.jcredo.logging.JcredoLogManager;
import com.pridevia.jcredo.pub.CacheKey;
import com.pridevia.lyra.Message;
import com.pridevia.util.ClassResolverInterface;
import com.pridevia.util.IdentityHashSet;
import com.pridevia.util.WeakHashSet;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jdo.JDOFatalUserException;

public class LyraCache
    implements Cache
{
    private static class ClassResolverX extends ClassResolver
    {

        public Class forName(String name)
        {
            // The isEmpty check runs without the lock so that the common empty case skips locking.
            // A loader queued during the check is picked up on a later call. Draining and clearing
            // under the lock adds each queued loader once.
            if(!loaders.isEmpty())
                synchronized(loaders)
                {
                    // The loop body sits in the update clause: each queued loader is passed to
                    // addClassLoader.
                    for(Iterator it = loaders.iterator(); it.hasNext(); addClassLoader((ClassLoader)it.next()));
                    loaders.clear();
                }
            return super.forName(name);
        }

        void queueClassLoader(ClassLoader cl)
        {
            synchronized(loaders)
            {
                loaders.add(cl);
            }
        }

        protected Set createClassLoadersSet()
        {
            return new WeakHashSet();
        }

        private final Collection loaders = new IdentityHashSet();

        ClassResolverX()
        {
        }
    }


    public LyraCache()
    {
        waitTimeout = 5000L;
        classResolver = new ClassResolverX();
        // The Class lookup is cached in a static field, so the name is resolved only on the first
        // construction.
        logger = JcredoLogManager.getLogger(lyraCacheClass != null ? lyraCacheClass : (lyraCacheClass = classForName("com.pridevia.jcredo.lyra.LyraCache")));
    }

    private static String operationName(String str)
    {
        // For example, "clear" becomes "lyra.clear". The String.valueOf calls turn a null argument
        // into "null" rather than throwing.
        return "lyra.".concat(String.valueOf(String.valueOf(str)));
    }

    protected final Cache getUnderlying()
    {
        return underlying;
    }

    ClassResolverInterface getClassResolver()
    {
        return classResolver;
    }

    public void classResolved(ClassMetaData cmd)
    {
        // The loader is only queued here and takes effect the next time the resolver's forName
        // runs.
        classResolver.queueClassLoader(cmd.getClazz().getClassLoader());
        underlying.classResolved(cmd);
    }

    void post(Message message)
    {
        message.post(lyraService);
    }

    Object waitForResult(Message message)
    {
        try
        {
            // This waits at most waitTimeout milliseconds (5000 by default). An interrupt is
            // rethrown as the unchecked LockInterruptedException.
            message.waitFor(lyraService, waitTimeout);
        }
        catch(InterruptedException e)
        {
            throw new LockInterruptedException(e);
        }
        return message.getResult();
    }

    public void setLyraService(LyraServiceImpl lyraService)
    {
        // The service can be assigned only once. Calling this after addedToPMF has created a
        // service throws IllegalStateException.
        if(this.lyraService != null)
        	throw new IllegalStateException();
        this.lyraService = lyraService;
    }

    // Plain Object or non-serializable values are sent by identity hash code
    private Object toTransportable(Object obj)
    {
        if(obj == null)
            return null;
        // The null check comes first because getClass would fail on null. Distinct objects can
        // share an identity hash code, so the receiving side cannot always tell them apart.
        return obj.getClass() == (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"))) || !(obj instanceof Serializable) ? new Integer(System.identityHashCode(obj)) : obj;
    }

    public void setCacheImpl(Cache cacheImpl)
    {
        // Like the service, the underlying cache is fixed once. If it is set after addedToPMF has
        // installed the default CacheImpl, this throws.
        if(underlying != null)
        	throw new IllegalStateException();
        underlying = cacheImpl;
    }

    public Object get(Object key)
    {
        return underlying.get(key);
    }

    public Object set(Object oid, Object key, Object value)
    {
        // The local cache is updated before posting, and the returned old value is the local one.
        // Only the value goes through toTransportable; oid and key are sent as given.
        Object oldVal = underlying.set(oid, key, value);
        Message msg = new Message(SET);
        msg.addItem(oid);
        msg.addItem(key);
        msg.addItem(toTransportable(value));
        post(msg);
        return oldVal;
    }

    public void merge(Object key, Object value)
    {
        underlying.merge(key, value);
        Message msg = new Message(MERGE);
        msg.addItem(key);
        // Unlike set, the merged value is sent without toTransportable conversion.
        msg.addItem(value);
        post(msg);
    }

    public void begin(Object txContext)
    {
        underlying.begin(txContext);
        Message msg = new Message(BEGIN);
        msg.addItem(toTransportable(txContext));
        post(msg);
    }

    public void commit(Object txContext)
    {
        underlying.commit(txContext);
        Message msg = new Message(COMMIT);
        msg.addItem(toTransportable(txContext));
        // The result is discarded. Waiting only delays return until the service has handled the
        // commit or the timeout has passed.
        waitForResult(msg);
        if(logger.isLoggable(Level.FINEST))
            logger.finest("Cache statistics on commit ".concat(String.valueOf(String.valueOf(getStatsInfo().toString()))));
    }

    public void rollback(Object txContext)
    {
        // The message is posted before the local rollback, the reverse of the order used for
        // begin, set and commit.
        Message msg = new Message(ROLLBACK);
        msg.addItem(toTransportable(txContext));
        post(msg);
        underlying.rollback(txContext);
    }

    public void closed(Object txContext)
    {
        Message msg = new Message(CLOSED);
        msg.addItem(toTransportable(txContext));
        post(msg);
        underlying.closed(txContext);
    }

    public void addedToPMF(JcredoPersistenceManagerFactory pmf)
    {
        // A default CacheImpl is used only when setCacheImpl was not called first.
        if(underlying == null)
        	underlying = new CacheImpl();
        underlying.addedToPMF(pmf);
        if(lyraService==null)
            lyraService = new LyraServiceImpl();
        try
        {
            // The back-reference must be set before start, because the service's resolver, logger
            // and execution contexts are all read through it.
            lyraService.setLyraCache(this);
            lyraService.start();
        }
        catch(Exception e)
        {
            throw new JDOFatalUserException("Can't start Lyra cache!", e);
        }
    }

    public void close()
    {
        // The underlying cache is closed first. A failure to stop the service is logged rather
        // than thrown, so close itself does not fail for that reason.
        underlying.close();
        try
        {
            lyraService.stop();
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING, "Error while stopping Lyra svc", e);
        }
    }

    public CacheStatistics getStatsInfo()
    {
        return underlying.getStatsInfo();
    }

    public void evict(CacheKey key)
    {
        underlying.evict(key);
        Message msg = new Message(EVICT);
        // The key is converted with withObjectIds before sending, rather than being posted as the
        // caller passed it.
        msg.addItem(AbstractCache.withObjectIds(key));
        post(msg);
    }

    public void pin(CacheKey key)
    {
        underlying.pin(key);
        Message msg = new Message(PIN);
        msg.addItem(AbstractCache.withObjectIds(key));
        post(msg);
    }

    public void unpin(CacheKey key)
    {
        underlying.unpin(key);
        Message msg = new Message(UNPIN);
        msg.addItem(AbstractCache.withObjectIds(key));
        post(msg);
    }

    public void clear()
    {
        underlying.clear();
        post(new Message(CLEAR));
    }

    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            // A missing class is rethrown as an Error, so callers need no checked-exception
            // handling.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected final Logger logger;
    private Cache underlying;
    private LyraServiceImpl lyraService;
    private long waitTimeout;
    private ClassResolverX classResolver;
    static final String CLEAR;
    static final String CLOSED;
    static final String COMMIT;
    static final String BEGIN;
    static final String SET;
    static final String ROLLBACK;
    static final String MERGE;
    static final String PIN;
    static final String UNPIN;
    static final String EVICT;
    /**
     * This field and objectClass are filled on first use by the constructor and toTransportable.
     */
    static Class lyraCacheClass;
    static Class objectClass;

    static 
    {
        CLEAR = operationName("clear");
        CLOSED = operationName("closed");
        COMMIT = operationName("commit");
        BEGIN = operationName("begin");
        SET = operationName("set");
        ROLLBACK = operationName("rollback");
        MERGE = operationName("merge");
        PIN = operationName("pin");
        UNPIN = operationName("unpin");
        EVICT = operationName("evict");
    }
}
