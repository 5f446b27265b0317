package com.pridevia.jcredo.logging;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class HandlerDescriptor {
  int type;
  int format;
  Level level;
  private String filePath;
  /**
   * Current filename.
   * It is generated from filePath with a timestamp each time a file handler is created
   */
  String currentFilename;
  boolean logAll;
  Logger owner = null;
  LoggingConfigurationReader config;
  Handler cached = null;
  /**
   * custom interceptor
   */
  LogInterceptor customInterceptor;
  
  /**
   * A custom Formatter, to be used instead of a standard formatter. if the 
   * custom formatter instance has not been created, this field is null
   * This parameter is required in some situations, such as when several 
   * parameters should be set prior to the formatter instantiation
   */
  Formatter fmt;
  
  public HandlerDescriptor(LoggingConfigurationReader config, MetaHandler handler) {
    type = handler.getType();
    format = handler.getFormat();
    level = handler.getLevel();
    logAll = !handler.getIgnoreLowerLevels();
    fmt = handler.fmt;
    setFilename(handler.getFilename());
    customInterceptor = handler.customInterceptor;
    //no need to cache file handler: they are all cached by config object
    this.config = config;
  }

  /**
   * Search the data(log file content) for the given pattern
   * @return -1 if the pattern has not been found. Otherwise returns the index of the first match
   */
  public final int startIndex(byte[] data, byte[] pattern) {
    // Returns the offset of the first full match. For example, pattern "</log>" in data "ab</log>"
    // gives 2. An empty pattern matches at 0.
    int i = 0, j;
    boolean match = false;
    //the condition below ensures that data is long enough to contain pattern (if not, no need to search)
    while(!match && i + pattern.length <= data.length) {
      j = 0;
      while(i + j < data.length && j < pattern.length && pattern[j] == data[i + j]) {
        ++j;
      }
      match = j >= pattern.length;
      ++i;
    }
    return match ? i - 1 : -1;
  }

  /**
   * Remove the last <code>&lt;/log&gt;</code> tag by truncating the file if necessary
   */
  private final boolean truncateLogEnd(RandomAccessFile existingFile) throws IOException {
    boolean truncated = false;
    //read the file backwards and truncate if found
    int buffSize = 32;
    byte[] data = new byte[buffSize];
    // Starts at the last 32 bytes, or at 0 when the file is shorter. Each pass steps 32 bytes
    // toward the start and stops after the window at offset 0. For example, a length of 70 reads
    // windows at 38, 6 and 0.
    long startAt = Math.max(0, existingFile.length() - buffSize);
    //start with the last buffSize bytes in the log file
    byte[] pattern = "</log>".getBytes();
    while(! truncated) {
      existingFile.seek(startAt);
      existingFile.read(data);
      int i = startIndex(data, pattern);
      truncated = i != -1;
      if(truncated) {
        // Cuts the file at the tag's absolute offset, so appended records continue inside the
        // still-open root element.
        existingFile.setLength(i + startAt);
      }
      if(0 == startAt) {
        break;
      }
      startAt = Math.max(0, startAt - buffSize);
    }
    return truncated;
  }

  /**
   * Return a handler based on the parameters of this descriptor.
   */
  public final Handler toHandler() {
    Handler high;
    boolean logExists = false;
    try {
      switch(type) {
      case 0:
        high = new ConsoleHandler();
        break;
      case 1:
        // A new timestamped name is generated on every call, so each refresh opens a different
        // file unless it happens within the same minute.
        currentFilename = generateFilename(filePath);
        File existing = new File(currentFilename);
        if(logExists = existing.exists()) {
          if(1 == format) {
            //try to truncate the </log> tag
            RandomAccessFile existingFile = new RandomAccessFile(existing, "rw");
            try {
              truncateLogEnd(existingFile);
            } finally {
              existingFile.close();
            }
          }
        }
        // no byte limit: MeteredFileHandler counts the records itself
        high = new MeteredFileHandler(
            currentFilename, 
            0, 
            1, 
            true, 
            this);
        break;
      case 2:
        high = new CustomHandler();
        ((CustomHandler)high).setInterceptor(customInterceptor);
        break;
      default: throw new IllegalArgumentException("invalid type");
      }
      
      if(!logAll) {
        high.setFilter(new SingleLevelFilter(level));
      }
    } catch(IOException ioe) {
      //only the file handler can throw an IOException
      high = new ConsoleHandler();
    }
    //initialize the formatter, if not done externally
    Formatter formatter = fmt;
    // A preset fmt always wins over the format code.
    if(null == formatter) {
      switch(format) {
      case 1:
        // When appending to an existing file, the XML header is left out, so the file keeps a
        // single declaration and root tag.
        formatter = new JcredoXMLFormatter(logExists);
        break;
      case 2:
        formatter = new JcredoLogFormatter();
        break;
      default:
        formatter = new SimpleFormatter();
        break;
      }
    }
    high.setFormatter(formatter);
    try {
      high.setEncoding("UTF-8");
      //no need to check if UTF-8 is supported, since
      //every compliant JVM should support it by default 
    } catch(UnsupportedEncodingException uee) {
      //ignore it
    }
    high.setLevel(level);
    // The cache always holds the latest handler, so the next refresh closes the right one.
    cached = high;
    return high;
  }
  
  /**
   * Pads single digits to two characters, for example 7 becomes "07" and 12 stays "12".
   */
  public static final String addLeadingZero(int number) {
    String rep = Integer.toString(number);
    if(rep.length() < 2) {
      rep = "0"+rep;
    }
    return rep;
  }
  
  /**
   * For example, "dir/app.log" becomes "dir/app_YYYY_MM_DD_HHhMMm.log". Calendar months are
   * zero-based, hence the +1. Resolution is one minute.
   */
  static final String generateFilename(String path) {
    int extensionIndex = path.lastIndexOf(".");
    if(extensionIndex < Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separatorChar))) {
      extensionIndex = -1;
    }
    //the default extension
    String extension = extensionIndex != -1? path.substring(extensionIndex) : "";
    //the base filename
    String baseFilename = extensionIndex != -1? path.substring(0, extensionIndex): path;
    
    Calendar cal = new GregorianCalendar();
    StringBuffer fn = new StringBuffer(128).append(baseFilename+"_");
    //build the filename
    fn.append(cal.get(Calendar.YEAR)).append("_");
    fn.append(addLeadingZero(cal.get(Calendar.MONTH) + 1)).append("_");
    fn.append(addLeadingZero(cal.get(Calendar.DAY_OF_MONTH))).append("_");
    fn.append(addLeadingZero(cal.get(Calendar.HOUR_OF_DAY))).append("h");
    fn.append(addLeadingZero(cal.get(Calendar.MINUTE))).append("m");
    fn.append(extension);
    return fn.toString();
  }
  
  //file handler
  final void updateFileHandler() {
    config.updateFileHandler(this);
  }
  
  /**
   * All log files are located in a directory having this name
   */
  private static String directory = "";
  
  /**
   * Must run before any descriptor is built, because setFilename reads the static directory. mkdir
   * creates only the last path level.
   */
  public static final void setDirectory(String dir) {
    // the default, empty directory is the working directory
    if(dir == null || dir.length() == 0) {
      dir = ".";
    }
    File f = new File(dir);
    if(!f.exists()) {
      boolean created = f.mkdir();
      if(! created) {
        throw new IllegalArgumentException("Directory "+dir+" cannot be created!");
      }
    }
    else if(!f.isDirectory()) {
      throw new IllegalArgumentException("Invalid directory name: "+dir);
    }
    directory = dir;
    String[] files = f.list(new FilenameFilter() {
      public final boolean accept(File dir, String name) {
        return dir.getName().equals(directory) && name.endsWith(".lck");
      }
    });
    // Lock files left behind by earlier runs would otherwise make new file handlers pick different
    // names.
    for(int i = 0; i < files.length; i++) {
      String fName = directory + System.getProperty("file.separator") + files[i];
      //remove remaining lock files
      new File(fName).delete();
    }
  }
  
  /**
   * Indicate that this handler is attached to a file handler.
   * @param filename <code>String</code> the log file to use
   */
  public final void setFilename(String filename) {
    filePath = directory+System.getProperty("file.separator")+filename;
  }
}
