package com.pridevia.jcredo.config;

import com.pridevia.jcredo.core.JcredoPersistenceManagerFactory;
import com.pridevia.util.IntegerProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Container class containing the plugins
 */
public class Plugins{
    /**
     * Keyed by each plugin's getKey() class, so a later plugin with the same key replaces the
     * earlier one.
     */
    private final Map plugins=new HashMap();

    private volatile boolean initCalled;

    /**
     * A plugin whose validate() returns false is silently not stored.
     */
    final void addPlugin(Plugin plugin){
        if(plugin.validate()){
            this.plugins.put(plugin.getKey(), plugin);
        }
    }

    public final boolean hasPlugin(Class key){
        return this.plugins.containsKey(key);
    }

    public final Plugin getPlugin(Class key){
        Object plugin=this.plugins.get(key);
        // After a kill-on-get plugin is taken, its entry holds the marker, which is not a Plugin,
        // so later gets return null.
        if (plugin instanceof Plugin) {
            if (((Plugin) plugin).killOnGet())
                plugin=this.plugins.put(key, IntegerProvider.ZERO); // a kill-on-get plugin is replaced by a marker after its first retrieval
            return (Plugin) plugin;
        }
        return null;
    }

    /**
     * initialize the plugins using the supplied factory.
     * @param pmf the factory to be used.
     */
    public final void init(JcredoPersistenceManagerFactory pmf){
        // Runs at most once, and only while the factory is configuring; any other call throws
        // IllegalStateException.
        if(pmf.isConfiguring() && !initCalled){
            initCalled=true;
            for(Iterator it=plugins.values().iterator(); it.hasNext();){
                ((Plugin)it.next()).init(pmf);
            }
        } else{
            throw new IllegalStateException();
        }
    }
}
