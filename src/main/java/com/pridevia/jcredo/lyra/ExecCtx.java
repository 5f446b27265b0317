/*
 * Execution context given to Lyra executors. It carries a logger obtained at construction and the
 * cache that the operations act on. getCache returns null until setCache has been called.
 */
package com.pridevia.jcredo.lyra;

import com.pridevia.jcredo.cache.Cache;
import com.pridevia.jcredo.logging.JcredoLogManager;
import com.pridevia.lyra.AutoDiscoveryService;
import com.pridevia.lyra.ExecutionContext;

import java.util.logging.Logger;

public class ExecCtx extends ExecutionContext
{
    private Cache cache;
    private final Logger logger;

    public ExecCtx(AutoDiscoveryService autoDiscoveryService)
    {
        super(autoDiscoveryService);
        logger = JcredoLogManager.getLogger(this);
    }

    public Cache getCache()
    {
        return cache;
    }

    public Logger getLogger()
    {
        return logger;
    }

    void setCache(Cache cache)
    {
        this.cache = cache;
    }
}
