/*
 * A Lyra auto-discovery service that runs the operations posted by LyraCache. The constructor
 * registers one executor per LyraCache operation name, so a received message is dispatched by its
 * name. Each execution context gets LyraCache's underlying cache. The resolver and logger are also
 * taken from the LyraCache. setLyraCache must therefore come before the service creates contexts
 * or resolves classes, since those methods dereference lyraCache. The network setters only pass
 * values through to the caster.
 */
package com.pridevia.jcredo.lyra;

import com.pridevia.jcredo.lyra.exec.Begin;
import com.pridevia.jcredo.lyra.exec.Clear;
import com.pridevia.jcredo.lyra.exec.Closed;
import com.pridevia.jcredo.lyra.exec.Commit;
import com.pridevia.jcredo.lyra.exec.Evict;
import com.pridevia.jcredo.lyra.exec.Merge;
import com.pridevia.jcredo.lyra.exec.Pin;
import com.pridevia.jcredo.lyra.exec.Rollback;
import com.pridevia.jcredo.lyra.exec.Set;
import com.pridevia.jcredo.lyra.exec.Unpin;
import com.pridevia.lyra.AutoDiscoveryService;
import com.pridevia.lyra.ExecutionContext;
import com.pridevia.lyra.Executor;
import com.pridevia.lyra.ExecutorPair;
import com.pridevia.lyra.ExecutorRepository;
import com.pridevia.util.ClassResolverInterface;

import java.util.logging.Logger;

public class LyraServiceImpl extends AutoDiscoveryService
{

    public LyraServiceImpl()
    {
        // The caster is built in the constructor, so the port, host, subnet and realm setters can
        // be called straight after construction.
        caster = createCaster();
        ExecutorRepository repository = new ExecutorRepository();
        setExecutorRepository(repository);
        registerExecutors();
    }

    private void register(String command, Executor executor)
    {
        getExecutorRepository().addExecutor(new ExecutorPair(command, executor));
    }

    protected void handleException(Throwable t)
    {
        // For example, an IllegalStateException is logged as "Lyra Exception from class:class
        // java.lang.IllegalStateException", because String.valueOf on a Class includes the "class
        // " prefix.
        log("Lyra Exception from class:".concat(String.valueOf(String.valueOf(t.getClass()))), t);
    }

    protected ClassResolverInterface getClassResolver()
    {
        return lyraCache.getClassResolver();
    }

    protected Logger getLogger()
    {
        return lyraCache.logger;
    }

    protected ExecutionContext createExecutionContext()
    {
        ExecCtx ctx = new ExecCtx(this);
        // Executors receive the underlying cache rather than the LyraCache, so applying a received
        // operation bypasses LyraCache's posting of new messages.
        ctx.setCache(lyraCache.getUnderlying());
        return ctx;
    }

    private void registerExecutors()
    {
        // The command strings are the same constants LyraCache posts, which keeps sender and
        // receiver names in step.
        register(LyraCache.BEGIN, new Begin());
        register(LyraCache.COMMIT, new Commit());
        register(LyraCache.ROLLBACK, new Rollback());
        register(LyraCache.CLOSED, new Closed());
        register(LyraCache.SET, new Set());
        register(LyraCache.MERGE, new Merge());
        register(LyraCache.EVICT, new Evict());
        register(LyraCache.CLEAR, new Clear());
        register(LyraCache.PIN, new Pin());
        register(LyraCache.UNPIN, new Unpin());
    }

    void setLyraCache(LyraCache lyraCache)
    {
        this.lyraCache = lyraCache;
    }

    public void setBroadcastPort(int port)
    {
        caster.setPort(port);
    }

    public void setSubnetMask(String mask)
    {
        caster.setSubnetMask(mask);
    }

    public void setTcpPort(int port)
    {
        caster.setTcpPort(port);
    }

    public void setTcpHost(String host)
    {
        caster.setTcpHost(host);
    }

    public void setRealmName(String realmName)
    {
        caster.setRealmName(realmName);
    }

    /**
     * This is null until setLyraCache is called.
     */
    LyraCache lyraCache;
}
