/*
 * Reads the top-level configuration file. The constructor finds the file as a resource, records
 * its URL and last-modified time as a key, and parses it with a CfgReader rooted at the config
 * element. The CfgReader gets this reader as its global data, and the package-private setters here
 * store the parsed sections: core settings, schema, managed-mode options, plugins, performance
 * options and a property manager. Any failure while locating, opening or parsing is rethrown as a
 * JDOFatalUserException that names the file.
 */
package com.pridevia.jcredo.config;

import com.pridevia.config.CfgReader;
import com.pridevia.util.Pair;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.jdo.JDOFatalUserException;

/**
 * Parses top-level config file and resolves basic props; parses other config files thru
 * proper chunk readers.
 */
public class JCredoPropertyReader {
    private JCredoCore jcredoCore;

    private PropertyManager propMan;

    private DBSchema dbs;

    private final Object key;

    private Managed managed;

    private Plugins plugins;

    private PerformanceOptions performanceOptions;

    public JCredoPropertyReader(String configFile) throws JDOFatalUserException {
        this(configFile, null);
    }

    public JCredoPropertyReader(String configFile, Class resourceClass)
            throws JDOFatalUserException {
        try {
            CfgReader reader = new CfgReader() {
                private final JCredoPropertyReader owner;
                {
                    // Captured once, so getGlobalData returns the enclosing reader for the whole
                    // parse.
                    owner = JCredoPropertyReader.this;
                }
                public final Object getGlobalData() {
                    return owner;
                }

                public final Object invoke(Method method, Object object, Object[] params)
                        throws IllegalAccessException, InvocationTargetException {
                    // A plain reflective call on the object the parser targets, passing its
                    // checked exceptions through.
                    return method.invoke(object, params);
                }

                public final Class resolveClass(String className)
                        throws ClassNotFoundException {
                    try {
                        // The parser's own resolution is tried first; the thread's context class
                        // loader is used only for classes that resolution does not find.
                        return super.resolveClass(className);
                    } catch (ClassNotFoundException notFound) {
                        // fall back to the context class loader
                        ClassLoader loader = Thread.currentThread().getContextClassLoader();
                        try {
                            if (loader != null) {
                                return Class.forName(className, true, loader);
                            }
                        } catch (ClassNotFoundException ignored) {}
                        // When there is no context loader, or it also fails, the first exception
                        // is rethrown so the error names the original lookup.
                        throw notFound;
                    }
                }
            };

            reader.setRoot("config");
            URL url = null;
            // The caller's resource class is searched first and then this class; a null
            // resourceClass goes straight to the second lookup.
            if (resourceClass != null) {
                url = CfgReader.resolveResource(null, configFile, resourceClass);
            }
            if (url == null) {
                url = CfgReader.resolveResource(null, configFile, this.getClass());
            }
            if (url == null) {
                throw new FileNotFoundException("JCredo config file can't be found; url:"
                        + configFile);
            }

            // The connection is opened only to read the last-modified time, which URLConnection
            // reports as 0 when it is unknown; the resulting pair is what getKey returns.
            URLConnection conn = url.openConnection();
            key = new Pair(url, new Long(conn.getLastModified()));

            reader.setInputStream(url);

            reader.parse();
            reader.close();

        } catch (Exception e) {
            // A missing file arrives here as the FileNotFoundException thrown above, so every
            // failure reaches callers as the same unchecked JDO exception with the cause attached.
            throw new JDOFatalUserException("Cannot read configuration from " + configFile,
                    e);
        }
    }

    final void setPropertyManager(PropertyManager pm) {
        propMan = pm;
    }

    final Properties getProperties() {
        Properties props = new Properties();
        // Empty when the file has no propertyManager. A later pair with an equal key overwrites an
        // earlier one. Properties is a Hashtable, so a null key or value throws
        // NullPointerException.
        if (propMan == null)
            return props;
        List pairs = propMan.getProperties();

        PropertyPair pp;
        for (Iterator it = pairs.iterator(); it.hasNext();) {
            pp = (PropertyPair)it.next();
            props.put(pp.getKey(), pp.getValue());
        }
        return props;
    }

    /**
     * File url + last modified (long) time.
     * 
     * @return key - config file url and its last modified time
     */
    final Object getKey() {
        return key;
    }

    final void setJCredoCore(JCredoCore cfg) {
        this.jcredoCore = cfg;
    }

    final JCredoCore getJCredoCore() {
        return jcredoCore;
    }

    final Managed getManaged() {
        return managed;
    }

    final void setManaged(Managed managed) {
        this.managed = managed;
    }

    final Plugins getPlugins() {
        return plugins;
    }

    final void setPlugins(Plugins plugins) {
        this.plugins = plugins;
    }

    final PerformanceOptions getPerformanceOptions() {
        return performanceOptions;
    }

    final void setPerformanceOptions(PerformanceOptions performanceOptions) {
        this.performanceOptions = performanceOptions;
    }

    final void setQueryOptions(PerformanceOptions queryOptions) {
        // Another name for setPerformanceOptions; both fill the same field.
        setPerformanceOptions(queryOptions);
    }

    final void setDBSchema(DBSchema dbs) {
        this.dbs = dbs;
    }

    final DBSchema getDBSchema() {
        return dbs;
    }
}
