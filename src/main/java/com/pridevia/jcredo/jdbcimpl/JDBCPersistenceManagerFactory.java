/*
 * Builds the JDBC-backed persistence manager factory. It resolves a database dictionary and
 * driver, holds a shared DataSource (either supplied or a created pool), and creates stores,
 * schema tools, class-ID registers and ID sequencers that all use the lazily resolved dictionary.
 * Init action 21 builds the query template cache that getSchema reads, so getSchema and
 * createSyncTool fail until it has run. createStore gives each store a connection provider chosen
 * from its factory data: the shared source when caching is allowed, otherwise a fresh pool
 * together with an evicting cache wrapper.
 */
package com.pridevia.jcredo.jdbcimpl;

import com.pridevia.jcredo.cache.Cache;
import com.pridevia.jcredo.cache.EvictCache;
import com.pridevia.jcredo.config.Configuration;
import com.pridevia.jcredo.core.ClassIDRegister;
import com.pridevia.jcredo.core.ClassMetaDataImpl;
import com.pridevia.jcredo.core.ClassResolver;
import com.pridevia.jcredo.core.CloseSupport;
import com.pridevia.jcredo.core.IDSequencer;
import com.pridevia.jcredo.core.PersistenceManagerFactoryImpl;
import com.pridevia.jcredo.core.PersistenceManagerImpl;
import com.pridevia.jcredo.core.Store;
import com.pridevia.jcredo.datastore.IDSequencerFactory;
import com.pridevia.jcredo.datastore.JDBCStoreImpl;
import com.pridevia.jcredo.dbgen.DBSchemaTool;
import com.pridevia.jcredo.dbgen.DatabaseGen;
import com.pridevia.jcredo.dbschema.DBDictionary;
import com.pridevia.jcredo.dbschema.DBToDict;
import com.pridevia.jcredo.excp.SQLExcp;
import com.pridevia.jcredo.hara.ConnectionPool;
import com.pridevia.jcredo.sql.ConnectionProvider;
import com.pridevia.jcredo.sql.ConnectionProviderImpl;
import com.pridevia.jcredo.sql.DirectConnectionProvider;
import com.pridevia.jcredo.sql.QueryTemplateCache;
import com.pridevia.jcredo.sql.Schema;
import com.pridevia.util.Pair;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOFatalUserException;
import javax.jdo.JDOUnsupportedOptionException;
import javax.jdo.JDOUserException;
import javax.sql.DataSource;

public class JDBCPersistenceManagerFactory extends PersistenceManagerFactoryImpl{
    /**
     * Resolved on the first getDictionary call and cached; getDictionaryOrDie never triggers
     * resolution.
     */
    private DBDictionary dictionary;
    /**
     * Set in doGetDictionary from the configured driver class or from DriverManager, then passed
     * to every ConnectionPool; left untouched when the dictionary connection came from a
     * DataSource.
     */
    private Driver driver;

    /**
     * Either supplied through setConnectionFactory or created by setupConnectionFactory; when
     * present, checkVals skips its pool and URL checks.
     */
    private DataSource dataSource;
    /**
     * Built by init action 21; getSchema throws JDOFatalInternalException while it is null.
     */
    private QueryTemplateCache schema;
    
    /**
     * createStore casts the provider returned by getSubObjectProvider to this type, so a subclass
     * returning another provider type makes createStore throw ClassCastException.
     */
    protected class JDBCSubObjectProvider extends SubObjectProvider {
        protected JDBCStoreImpl createStore(PersistenceManagerImpl pm) throws SQLException {
            return new JDBCStoreImpl(pm, getDictionary());
        }
        
        protected ClassMetaDataImpl createClassMetadaData(Object pmf, Class cls) { 
            return new JDBCClassMetaData(pmf, cls);
        }
    }
        
    protected SubObjectProvider createSubObjectProvider() {
        return new JDBCSubObjectProvider();
    }    
    
    
    protected void registerInitActions() {
        super.registerInitActions();

        // getDictionary resolves the dictionary here if nothing has done so yet.
        addInitAction(new InitAction(20) {
            protected void execute() throws Exception {
                DBDictionary desc=getDictionary(); 
                logger.info("Connected to "+desc.getURL()+", using driver "+desc.getDriverDescription());
            }
        });


		// Creates the query template cache that getSchema reads from.
		addInitAction(new InitAction(21) {
				protected void execute() throws Exception {
					schema = new QueryTemplateCache(JDBCPersistenceManagerFactory.this,
													getDictionary()) ;
				}
        });
    }
    
    /**
     * If the factory data forbids the shared cache, the server cache is wrapped in an EvictCache
     * and the provider gets its own pool. An SQLException goes to SQLExcp.fatal, and null is
     * returned only if fatal returns normally.
     */
    protected Store createStore(PersistenceManagerImpl pm) { 

        FactoryData pmfData=getFactoryData(pm);
        
        try {
            JDBCStoreImpl store=((JDBCSubObjectProvider)getSubObjectProvider()).createStore(pm);
            
            Cache serverCache=getCache();
            
            if(!pmfData.canUseCache()) serverCache=new EvictCache(serverCache);
            
            store.init(getConnectionProvider(pmfData),serverCache);
            return store;
        }
        catch(SQLException ex) {
            SQLExcp.fatal(ex);
            return null;
        }
    }
    
    protected DataSource getDefaultDataSource() { 
        return dataSource;
    }
    
    /**
     * Example: with canUseCache false and user u, a new ConnectionPool is built for u and its
     * password instead of reusing dataSource; the same credentials are also handed to the
     * provider.
     */
    protected ConnectionProvider getConnectionProvider(FactoryData pmfData) {        
        DataSource ds=pmfData.canUseCache()?dataSource:createConnectionPool(pmfData.getUser(),pmfData.getPassword());
        return new ConnectionProviderImpl(ds,pmfData.getUser(),pmfData.getPassword());
    }
    

    /**
     * Goes through getDefaultDataSource, so a subclass overriding it changes the source used by
     * the register, sequencer and sync tool.
     */
    protected ConnectionProvider getDefaultConnectionProvider() { 
        Pair usrPwdPair=getDefaultConnectionUserAndPassword();
        return new ConnectionProviderImpl(getDefaultDataSource(),(String)usrPwdPair.first,(String)usrPwdPair.second);
    }

    /**
     * Final so whatever the overridable doCreateConnectionFactory returns always lands in
     * dataSource.
     */
    protected final void setupConnectionFactory() throws SQLException {
        dataSource=doCreateConnectionFactory();
    }
    

    protected DataSource doCreateConnectionFactory() throws SQLException {
        return createDataSource();
    }
    
    /**
     * getSchema(null) throws until init action 21 has built the schema cache.
     */
    protected DBSchemaTool createSyncTool() throws SQLException {
        DBSchemaTool tool = new DatabaseGen();
        tool.init(getSchema(null), getDefaultConnectionProvider());
        return tool;
    }
    

    protected ClassIDRegister createClassIDRegister() throws SQLException {
        ClassIDHandler idMappingSupport=new ClassIDHandler(this, getDictionary()); 
        idMappingSupport.init(getDefaultConnectionProvider());
        return idMappingSupport;
    }
    
    protected IDSequencer createSequencer() throws SQLException {
        Configuration conf=getConfiguration();        
        IDSequencerFactory idFactory=new IDSequencerFactory();
        idFactory.init(conf.getIDSequencerClass(),conf.getIDSequencerInitParams(),getDefaultConnectionProvider(),getDictionary());
        return idFactory;
    }

    /**
     * Validates only when neither a DataSource nor a connection factory name is set. JDO
     * exceptions pass through unchanged; any other exception, such as ClassNotFoundException for
     * an unresolvable driver, is wrapped in JDOUserException.
     */
    protected void checkVals() {
        Configuration conf=getConfiguration();
        try {

            if (dataSource != null
                || conf.getConnectionFactoryName() != null)
                return;

            if (conf.getMsWait() < 0)
                throw new JDOUserException("msWait<0", new Integer(conf.getMsWait()));
            
            // Example: MinPool 5 with MaxPool 2 fails here, with both values attached to the
            // exception.
            if (conf.getMinPool() > conf.getMaxPool())
                throw new JDOUserException("MinPool>MaxPool",
                                           new Integer[] { new Integer(conf.getMinPool()),
                                                           new Integer(conf.getMaxPool()) });

			String driverName=conf.getConnectionDriverName() ;
			if (driverName != null) {
				Class c = getDriverResolver().forName(driverName);
				if (c == null)
					throw new ClassNotFoundException(driverName);
				if (!Driver.class.isAssignableFrom(c)) {
					throw new JDODataStoreException("Driver name is invalid", driverName);
				}
			}


            if(conf.getConnectionURL() == null)
                throw new JDODataStoreException("No connection info specified");

        }
        catch (Exception ex) {
            if (ex instanceof JDOException) throw (JDOException) ex;
            else throw new JDOUserException("Invalid config", ex);
        }
    }

    /**
     * Builds the properties passed to Driver.connect. The user and password keys are added only
     * when non-null, so an empty Properties goes out when neither is set.
     */
    private Properties createConnectionProperties() {
		Properties props=new Properties();
        String userName=getConfiguration().getConnectionUserName();         
        if(userName!=null) props.put("user",userName);
        String password=getConnectionPassword();
        if(password!=null) props.put("password",password);
		return props;
	}

    /**
     * The cast holds because createConnectionPool constructs a ConnectionPool.
     * ensureMinConnections is called on the new pool before it becomes the shared data source.
     */
    private DataSource createDataSource() throws SQLException { 
        Configuration conf=getConfiguration();
        ConnectionPool ds=(ConnectionPool)createConnectionPool(conf.getConnectionUserName(),conf.getConnPwd());
        ds.ensureMinConnections();
        return ds;
    }
    
	/**
	 * Arguments are evaluated left to right, so getDictionary runs before the driver field is
	 * read; a first call here therefore resolves the dictionary and sets driver in time. Returns
	 * null only if SQLExcp.fatal returns without throwing.
	 */
	protected DataSource createConnectionPool(String userName, String password) {
		try {
			return new ConnectionPool(getDictionary(), this, userName, password, driver);
        }
		catch (SQLException e) {
			SQLExcp.fatal(e);
		}
		return null;
	}

    protected Schema getSchema(String name) {
        if (schema==null) throw new JDOFatalInternalException();
        return schema.getExpression(name);
    }

    protected DBDictionary getDictionary() throws SQLException {
        if (dictionary==null) {
            dictionary=doGetDictionary();
        }
        return dictionary;
    }    
    
    /**
     * Unlike getDictionary this never resolves; it throws JDOFatalUserException if resolution has
     * not happened yet.
     */
    public DBDictionary getDictionaryOrDie() {
        if (dictionary==null) throw new JDOFatalUserException("getDictionaryOrDie()");
        return dictionary;
    }    

    /**
     * Picks the dictionary class in priority order: the configured class, then the DataSource
     * connection URL, then the driver class name, then the connection URL. It opens one connection
     * to initialize the dictionary and the database, and closes it in finally.
     */
    protected DBDictionary doGetDictionary() throws SQLException {
        DBDictionary d=null;
        Class dictionaryClass=null;
        Configuration conf=getConfiguration();
        Connection conn=null;
        try {        
            Object connectionFactory=getConnectionFactory();        
            String connString=conf.getConnectionURL();
            // Try to get dictionary directly
            String dictClass=conf.getDBDictDescr().getDictionaryClass();
            ClassResolver resolver=getDriverResolver();
            // A configured class that cannot be found or is not a DBDictionary only logs a
            // warning, leaving dictionaryClass null so the later sources are tried.
            if (dictClass != null) { 
                dictionaryClass=resolver.forName(dictClass);
                if (dictionaryClass==null) {
                    logger.warning("Configuration specifies Dictionary class "+dictClass+" but it can not be found, skipping it.");
                }
                else if (!DBDictionary.class.isAssignableFrom(dictionaryClass)) {
                    logger.warning("Configuration specifies Dictionary class "+dictClass+" but it is not DBDictionary implementation, skipping it.");
                    dictionaryClass=null;
                }
            }
            
            // When the connection factory is a DataSource, its connection is used and the
            // driver-based attempts below are skipped because conn is no longer null.
            if(connectionFactory instanceof DataSource) {
                conn=((DataSource)connectionFactory).getConnection(getConnectionUserName(),getConnectionPassword());
                if (dictionaryClass == null) {
                    String url=conn.getMetaData().getURL();
                    dictionaryClass=DBToDict.getDictionaryClassFromURL(url);
                }
            }

            String driverName=conf.getConnectionDriverName() ;

            // The driver class is guessed from the URL only when there is no DataSource connection
            // and no driver name is configured.
            if(conn == null && connString != null && driverName == null) {
                driverName=DBToDict.getDriverClassFromURL(connString);
                logger.warning("Class for database driver propery not found. Result based on known drivers: "+driverName);
            }
            
            // Any failure while loading or instantiating the driver is swallowed, leaving conn
            // null so DriverManager is tried next.
            if (conn == null && driverName != null) {		
                try {
					Driver drv = (Driver)resolver.createObject(driverName);
					driver=drv ; // assigned even if the connection attempt below fails
                    if (dictionaryClass == null) {
                        dictionaryClass=DBToDict.getDictionaryClassFromDriver(driverName);
                    }
                    try {
                        conn = drv.connect(connString, createConnectionProperties());
                    } catch (SQLException e) {
                        // If we catch this eception, we continue anyways.
                        // The DriverManager fallback below is tried next.
                        logger.log(Level.WARNING, "Cannot connect to URL "+
                                   connString+ "; skipping. Further exceptions may occur.",
                                   e);
                    }
                    
                } 
                catch (Exception e) {}
            }
            
            // Last fallback. An SQLException here propagates out of doGetDictionary, and driver is
            // replaced by the one DriverManager picks for the URL.
            if (conn == null) {
                conn = DriverManager.getConnection(connString,
                                                   conf.getConnectionUserName(),
                                                   conf.getConnPwd()) ;
                driver= DriverManager.getDriver(connString) ;				 
                if (dictionaryClass == null) {
                    dictionaryClass=DBToDict.getDictionaryClassFromURL(connString);
                }
            }

            if (dictionaryClass == null) {
                throw new JDOFatalUserException("Cound not resolve DB Dictionary");
            }

            // conn is closed in finally once these calls and the database initialization return,
            // so it serves only this setup.
            d = DBToDict.createDictionary(dictionaryClass, getConfiguration(),conn);

            d.init(getConfiguration());
            d.postInit(conn);
            
            // Initialize the underlying database through the open connection
            if(conn!=null) new DirectConnectionProvider(conn,d).initializeDatabase();
            
            return d;
        }
        finally {            
            // Close errors are ignored so they cannot replace the return value or an exception
            // already in flight.
            if(conn != null) try { conn.close(); } catch(Exception ignored) {}
            
        }
    }
    
    
    

    /**
     * The pool is closed only when dataSource implements CloseSupport; the cast assumes such a
     * source is a ConnectionPool.
     */
    protected void onClose() {
        super.onClose();
        if(dataSource instanceof CloseSupport) ((ConnectionPool)dataSource).close();
    }

    /**
     * Adds the JDBC-specific options to the set returned by the superclass and returns that same
     * set.
     */
    protected Set doGetSupportedOptions() {
		Set result = super.doGetSupportedOptions();
        // Optionality
        result.add("javax.jdo.option.ConnectionPassword");
        result.add("javax.jdo.option.ConnectionURL");
        // Collections
        result.add("javax.jdo.option.HashSet");
        result.add("javax.jdo.option.Set");
        result.add("javax.jdo.option.Map");
        result.add("javax.jdo.option.HashMap");
        result.add("javax.jdo.option.Hashtable");
        result.add("javax.jdo.option.TreeMap");
        result.add("javax.jdo.option.TreeSet");
        result.add("javax.jdo.option.ArrayList");
        result.add("javax.jdo.option.LinkedList");
        result.add("javax.jdo.option.Vector");
        result.add("javax.jdo.option.List");
        result.add("javax.jdo.option.Array");
        // Other
        result.add("javax.jdo.option.ConnectionFactory");
        return result;
    }


    /**
     * Returns silently without changing anything when assertNotUsed returns false. A
     * non-DataSource object fails the cast and is reported as JDOUnsupportedOptionException, while
     * null passes and clears the data source.
     */
    public void setConnectionFactory(Object o) {
        synchronized (getLock$()) {
            if(!assertNotUsed()) return;
            try {
                dataSource=(DataSource)o;
            }
            catch(ClassCastException ex) {
                throw new JDOUnsupportedOptionException("Connection factory must be instance of javax.sql.DataSource",ex); 
			}
		}
    }
    
    /**
     * Reads under the same lock setConnectionFactory writes under.
     */
    public Object getConnectionFactory() {
        synchronized (getLock$()) {
            return dataSource;
        }
    }
}
