package com.pridevia.jcredo.logging;

import com.pridevia.jcredo.util.ClassUtil;

import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jdo.JDOException;

/**
 * The goal of this class is to trigger logging initialization and to
 * provide an easy way to access JDO logger instances.
 * This classs fabricates <code>Logger</code> instances for a given source
 * class or object. The purpose of this class is to hide <code>Logger</code>
 * and <code>Handler</code> instances from the rest of the world.
 * 
 */
public class JcredoLogManager {
  
  public static final String CONFIG_PROP_KEY = "com.pridevia.jcredo.logging.JcredoLogManager";
  private final static String defaultConfigFile = "jcredoLogCfg.xml";
  //lazily set
  private static String configPath;
  
  /**
   * Apply the loaded logging configuration, and take the necessary 
   * actions to reconfigure the logging system.
   */
  private final static void loadConfiguration() {
    // An explicit setConfiguration call wins over the system property, which wins over the default
    // file. It must be called before the first logger is requested, because the configuration
    // loads once.
    String effectiveConfigPath = configPath;
    if(null == effectiveConfigPath) {
      effectiveConfigPath = System.getProperty(CONFIG_PROP_KEY, defaultConfigFile);
    }
    try {
      LoggingConfigurationReader loggingConfiguration = 
        new LoggingConfigurationReader(effectiveConfigPath);
      loggingConfiguration.config();
    } catch(JDOException jde) {
      Throwable[] nested = jde.getNestedExceptions();
      // Only a configuration that cannot be read, wrapped with an IOException first, falls back to
      // console defaults. Parse errors still propagate.
      if(null != nested && nested.length > 0 && nested[0] instanceof IOException) {
        initDefaultLogging();
      }
      else {
        throw jde;
      }
    }
  }
  
  private final static void initDefaultLogging() {
    System.err.println("Warning:: logging configuration file has not been found, initializing JCredo logging with level WARNING and console output");
    // The fallback only configures the "com.pridevia.jcredo" logger and its children.
    Logger logger = Logger.getLogger("com.pridevia.jcredo");
    logger.setLevel(Level.WARNING);
    Handler h = new CustomHandler();
    JcredoLogFormatter jlf = new JcredoLogFormatter();
    jlf.setTimePattern("'<jcredo>' yyyy/MM/dd HH:mm:ss.SSS");
    jlf.setSeparator(" ");
    jlf.setMessageTerminator(System.getProperty("line.separator"));
    h.setFormatter(jlf);
    logger.addHandler(h);
  }
  
  /**
   * The first access to loggerCount triggers loadConfiguration exactly once, under JVM
   * class-initialization locking. The reentrant getLoggerImpl calls made during loading run on the
   * initializing thread and do not reload.
   */
  private static class DummyInit {
    static int loggerCount; 
    
    static {
      loadConfiguration();
    }
  }
  
  public final static void setConfiguration(String configFilePath) {
    configPath = configFilePath;
  }

  
  private final static Class toClass(Object source) {
    return 
      (source instanceof Class)? 
      ((Class)source) 
      : source.getClass();
  }
  
  /**
   * Call this method to get a JDO logger instance
   * @param name a String that identifies the configured logger, in the form 
   * <code>c.d.p.any</code>, where c.d.p represent a Jcredo vendor package.
   * @return a <code>Logger</code>
   */
  final static Logger getLoggerImpl(String name) {
    DummyInit.loggerCount++;
    return Logger.getLogger(name);
  }
  
  /**
   * Call this method to get a JDO logger instance
   * @param implementation a Class whose package identifies the configured logger
   * @return a <code>Logger</code>
   */
  public final static Logger getLogger(Class implementation) {
    Package base = implementation.getPackage();
    // getPackage can return null, so the package name is then derived from the class itself.
    String pkgName = base != null? base.getName(): ClassUtil.packageName(implementation);
    return getLoggerImpl(pkgName);
  }
  
  /**
   * Call this method to get a JDO logger instance
   * @param called a Class, or an object whose class identifies the configured logger
   * @return a <code>Logger</code>
   */
  public final static Logger getLogger(Object called) {
    //if it's a class, then we use that class, elsewhere, its class
    return getLogger(toClass(called));
  }
}
