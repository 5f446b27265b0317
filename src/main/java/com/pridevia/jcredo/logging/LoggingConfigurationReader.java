package com.pridevia.jcredo.logging;

import com.pridevia.config.CfgReader;
import com.pridevia.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.jdo.JDOFatalUserException;

/**
 * Reads the logging configuration and configures the loggers and their handlers
 *
 */
public class LoggingConfigurationReader {
  
  /**
   * Effective configuration
   */
  private MetaConfiguration configuration;
  
  /**
   * List of <code>HandlerDescriptor</code> that cache file handlers.
   * The list/array wont change after initialization
   * @currentValue <code>ArrayList</code> of <code>HandlerDescriptor</code> instances
   */
  private ArrayList descriptors;

  /**
   * Initialize the configuration info (See setters)
   */
  public LoggingConfigurationReader(String filename) throws JDOFatalUserException {
    descriptors = new ArrayList(4);
    try {
      CfgReader myReader = new CustomReader();
      myReader.setRoot("conf");
      
      //now locate the logging configuration file
      URL url = CfgReader.resolveResource(null, filename, myReader.getClass());
      if(null == url) {
        // Wrapped below as the nested exception, which lets JcredoLogManager recognize a missing
        // file and fall back.
        throw new FileNotFoundException(filename);
      }
      String realName = url.toExternalForm();
      URLConnection hc = url.openConnection();
      // The connection is opened only to read the timestamp; its stream is closed at once, before
      // parsing reopens the URL.
      long time = hc.getLastModified();
      sourceStamp = new Pair(realName, new Long(time));
      //protecting resources
      hc.getInputStream().close();
      myReader.setInputStream(url);
      myReader.parse();
    } catch(Exception e) {
      throw new JDOFatalUserException("Cannot read logging configuration from "+filename, e);
    }
  }
  
  private final Object sourceStamp;
  
  /**
   * Provide an instance initializer (through inversion of control).
   */
  public final void setConfig(MetaConfiguration instance) {
    configuration = instance;
  }
  
  public final MetaConfiguration getConfiguration() {
    return configuration;
  }
  
  final void config() {
    //default configuration to global
    JcredoLogFormatter.defaultVerbosityLevel = (short) configuration.getVerboseMask();
    //set the directory for logs
    HandlerDescriptor.setDirectory(configuration.getLogDirectory());
    //set the max log file record number for all file handlers
    MeteredFileHandler.maxRecords = configuration.getMaxLogRecords();
    //set the global configuration
    Iterator it = configuration.getLoggers().iterator();
    //we will propagate the update for all needed updating handlers
    boolean updaterNeeded = false;
    while(it.hasNext()) {
      MetaLogger logger = (MetaLogger)it.next();
      configureLogger(logger);
      updaterNeeded |= logger.needUpdater();
    }
    //if needed, create the updater thread that will carry the file handler update
    if(updaterNeeded) {
      //initialize the updater thread
      Updater u = new Updater(this);
      u.start();
    }
  }
  
  private final void configureLogger(MetaLogger logger) {
    //obtain the logger instance
    Logger instance = JcredoLogManager.getLoggerImpl(logger.getName());
    instance.setLevel(logger.getLevel());
    instance.setUseParentHandlers(logger.getUseParent());
    //add the specified handlers        
    Iterator it = logger.getHandlers().iterator();
    while(it.hasNext()) {
      HandlerDescriptor hd = new HandlerDescriptor(this, (MetaHandler)it.next());
      Handler realHandler = hd.toHandler();
      // Only file handlers are tracked; the cached handler and its owner let the updater swap it
      // later.
      if(hd.type == 1) {
        //cache the effective handler
        hd.cached = realHandler;
        hd.owner = instance;
        //if it's a file handler, register it as "to update periodically"
        descriptors.add(hd);
      }
      instance.addHandler(realHandler);
    }
  }
  
  final void updateFileHandlers() {
    Iterator it = descriptors.iterator();
    while(it.hasNext()) {
      HandlerDescriptor hd = (HandlerDescriptor)it.next();
      // Descriptors that fell back to a console handler are skipped.
      if(hd.cached instanceof FileHandler) {
        updateFileHandler(hd);
      }
    }
  }
  
  /**
   * File handler updater
   */
  final void updateFileHandler(HandlerDescriptor hd) {
    FileHandler replacedHandler = (FileHandler) hd.cached;
    //remove the file lock from the old file handler
    String lockName = hd.currentFilename + ".lck";
    Logger l = hd.owner;
    // The old handler is closed before the new one is created, so its stream is flushed and
    // released.
    replacedHandler.close();
    l.removeHandler(replacedHandler);
    //create a new handler
    Handler replacingHandler = hd.toHandler();
    //add the new one to the logger
    l.addHandler(replacingHandler);
    //FileHandler lock file bug workaround
    new File(lockName).delete();
  }
  
  /**
   * Reader for XML configuration file
   */
  private class CustomReader extends CfgReader {
    private final LoggingConfigurationReader outer;

    //we need an empty constructor
    private CustomReader() throws Exception {
      super();
      outer = LoggingConfigurationReader.this;
    }
    
    public final Object getGlobalData() {
      return outer;
    }
    
    //the logging configuration is not instrumented, so manual call is the default
    public final Object invoke(Method method, Object target, Object[] args) 
    throws IllegalAccessException, InvocationTargetException {
      return method.invoke(target, args);
    }
  }
  
  /**
   * This class updates file handlers according to the configuration
   */
  static class Updater extends Thread {
    LoggingConfigurationReader parent;
    final Object lock;
    
    public Updater(LoggingConfigurationReader parent) {
      this.parent = parent;
      //we don't want to prevent the JVM from exiting if only this thread is running
      this.setDaemon(true);
      lock = new Object();
      this.setPriority(Thread.MIN_PRIORITY);
    }
    
    public final void run() {
      //periodically recreate the file handlers, so that new timestamped files are used
      while(true) {
        try {
          // Minutes are converted to milliseconds, for example 5 becomes 300000. An interrupt only
          // ends the wait early; the loop never exits.
          Thread.sleep(parent.configuration.getUpdateIntervalMin()*60*1000);
        } catch(InterruptedException hex) {
          //if it is interrupted, simply do nothing
        }
        parent.updateFileHandlers();
      }
    }
  }
}
