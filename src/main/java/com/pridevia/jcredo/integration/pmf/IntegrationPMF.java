/*
 * Builds a JDBC persistence manager factory for embedded use. createInstance forces a fixed set of
 * configuration properties and then creates the factory through JDOHelper. The instance lazily
 * builds and caches the database dictionary and a schema tool. The schema tool generates database
 * schemas with a preview mode, and its drop also deletes the class's entry from the class ID
 * registry, so dropping a class and forgetting its stored ID happen in one call. cachePMF does
 * nothing and canClose always returns true.
 */
package com.pridevia.jcredo.integration.pmf;

import com.pridevia.jcredo.dbgen.DBSchemaTool;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.jdbcimpl.ClassIDHandler;
import com.pridevia.jcredo.jdbcimpl.JDBCPersistenceManagerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Properties;

import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOHelper;

public class IntegrationPMF extends JDBCPersistenceManagerFactory {
    private DBDictionary dictionary;

    DBSchemaTool schemaTool2;

    private class SchemaTool extends PreviewDataBaseGen {
        @Override
        public Throwable[] drop(Class pc, boolean recurse) {
            Throwable[] result = super.drop(pc, recurse);
            try {
                ((ClassIDHandler)IntegrationPMF.this.getClassIDRegister()).remove(pc.getName());
            }
            catch (SQLException e) {
                Throwable[] extended = new Throwable[result.length + 1];
                extended[result.length] = e;
                System.arraycopy(result, 0, extended, 0, result.length);
                result = extended;
            }
            return result;
        }
    }
    protected void cachePMF() {
    }

    protected boolean canClose() {
        return true;
    }

    /**
     * Loads the dictionary only while the field is null. If loading throws SQLException, the field
     * is returned instead, and it is null when no earlier load succeeded.
     */
    public DBDictionary getDBDictionary() {
        try {
            if (dictionary == null)
                return doGetDictionary();
        }
        catch (SQLException x) {
            // fall back to the cached dictionary
        }
        return dictionary;
    }

    protected DBDictionary doGetDictionary() throws SQLException {
        dictionary = super.doGetDictionary();
        return dictionary;
    }

    protected DBSchemaTool createSyncTool() throws SQLException {
        SchemaTool schemaTool = new SchemaTool();
        // init binds the tool to the schema from getSchema(null) and to the default connection
        // provider before the tool is returned.
        schemaTool.init(getSchema(null),getDefaultConnectionProvider());
        return schemaTool;
    }

    /**
     * Built on the first call and reused afterwards. recreateSchemaTool clears the cached tool so
     * the next call builds a fresh one.
     */
    public DBSchemaTool getSchemaTool() throws SQLException {
        if (schemaTool2 == null)
            schemaTool2 = createSyncTool();
        return schemaTool2;
    }


	public DBSchemaTool recreateSchemaTool() throws SQLException {
		schemaTool2 = null;
		return getSchemaTool();
	}

    /**
     * Writes into the caller's Properties, so p still carries these overrides after the call.
     */
    public static IntegrationPMF createInstance(Properties p, URL configURL) throws MalformedURLException {
        String cachePMFProp = Boolean.FALSE.toString();
        String allowSyncProp = Boolean.TRUE.toString();
        // Three flags become "false" (PMF cache, schema sync, loading known classes on start) and
        // two become "true".
        p.put("com.pridevia.jcredo.config.overrideForbidden",allowSyncProp);
        p.put("com.pridevia.jcredo.config.core.UsePMFCache",cachePMFProp);
        p.put("com.pridevia.jcredo.config.sql.syncSchema",cachePMFProp);
        p.put("com.pridevia.jcredo.core.loadKnownClassesOnStart",cachePMFProp);
        p.put("com.pridevia.jcredo.orm.createRelInfo",allowSyncProp);

        IntegrationPMF pmf;
        p.put("javax.jdo.PersistenceManagerFactoryClass", IntegrationPMF.class.getName());
        // A configured config file URL is resolved relative to configURL and stored back as an
        // absolute URL string.
        String configURLprop = p.getProperty("com.pridevia.jcredo.config.ConfigFileURL");
        if (configURLprop != null)
            p.put("com.pridevia.jcredo.config.ConfigFileURL",new URL(configURL,configURLprop).toExternalForm());
        pmf = null;
        try {
            pmf = (IntegrationPMF)JDOHelper.getPersistenceManagerFactory(p);
        }
        catch (JDOFatalUserException x) {
            // Only a JDOFatalUserException whose first nested exception is a
            // ClassNotFoundException leads to a retry with this class's own class loader. Any
            // other failure is rethrown.
            if (!((x.getNestedExceptions()!= null && x.getNestedExceptions().length > 0) && x.getNestedExceptions()[0] instanceof ClassNotFoundException))
                throw x;
            pmf = (IntegrationPMF)JDOHelper.getPersistenceManagerFactory(p,IntegrationPMF.class.getClassLoader());
        }
        return pmf;
    }



}
