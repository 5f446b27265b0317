package com.pridevia.jcredo.logging;

import com.pridevia.util.IntegerProvider;
import com.pridevia.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.jdo.JDOException;

/**
 * Log formatter for the Text representation of log messages.
 * It contains several tuning parameters.
 * 
 */
public class JcredoLogFormatter extends Formatter {
  
  public static final String NEW_LINE = System.getProperty("line.separator");
  private static final String defaultIndent = "   ";
  //the default verbosity is set to maximum
  static short defaultVerbosityLevel = 0xff;
  private DateFormat timeFormat;
  private String separator = NEW_LINE;
  //each log record is written by default on a new line
  private String messageTerminator = NEW_LINE;
  private String indent = defaultIndent;
  private String exceptionSeparator = NEW_LINE;

  private int maxExceptionLevel = 10;
  
  /**
   * This will initialize a <code>JcredoLogFormatter</code> extending
   * the default <code>Formatter</code>
   */
  public JcredoLogFormatter() {
    //set the default format
    timeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
  }
  
  //logging element flags are added to the default unless a verbosity level has been set
  private Integer logElements;
  private boolean verbositySet;
  
  /**
   * After setVerbosityLevel only the configured bits count. Otherwise added bits are ORed with the
   * global default. For example, a default of 0x30 plus an added 0x02 gives 0x32.
   */
  private final short effectiveMask() {
    if(verbositySet) {
      return logElements.shortValue();
    } else {
      return (short) ((null == logElements? 0: logElements.shortValue()) | defaultVerbosityLevel);
    }
  }
  
  /**
   * Configure element flag
   */
  public final void setLogElement(short element) {
    addLogElement(element);
  }

  /**
   * @param logElement element flag to add.
   * <p>
   * This flag is added to default ones
   */
  public final void addLogElement(short logElement) {
    // Flags accumulate: the new bits are ORed with any earlier ones.
    logElements = IntegerProvider.get((null == logElements? 0: logElements.shortValue()) | logElement);
  }
  
  /**
   * Replaces any earlier flags and ignores the global default from then on.
   */
  public final void setVerbosityLevel(short logElement) {
    //the defaults are not used when a verbosity
    //is set by config
    logElements = null;
    verbositySet = true;
    //completely reset the default configuration
    addLogElement(logElement);
  }
  
  
  /**
   * Replace character sequences such as '\n' with real control characters
   */
  private final static String unescapeControlChars(String pattern) {
    // Only the two-character escapes \r, \t and \n are converted; every other text passes through
    // unchanged.
    if(null != pattern ) {
      pattern = StringUtils.replace(pattern, "\\r", "\r");
      pattern = StringUtils.replace(pattern, "\\t", "\t");
      pattern = StringUtils.replace(pattern, "\\n", "\n");
    }
    return pattern;
  }

  /**
   * Configure the separator used between the different log elements.
   * If nothing is set, the default separator is the "line.separator"
   * property as returned by system property. if the separator is set,
   * no initial indentation is set.
   */
  public final void setSeparator(String separator) {
    this.separator = unescapeControlChars(separator);
    // A custom separator puts the elements on one line, so indentation is dropped.
    this.indent = "";
  }
  
  public final void setExceptionSeparator(String separator) {
    this.exceptionSeparator = unescapeControlChars(separator);
  }
  
  /**
   * Configure the message terminator string.
   * The terminator is added right after the last message element has been written.
   * By default the terminator is set to the system <code>line.separator</code> property,
   * which avoid having all messages written on the same line
   * 
   * @param separator the terminator string. Set it to empty string to avoid any message separation
   */
  public final void setMessageTerminator(String separator) {
    this.messageTerminator = unescapeControlChars(separator);
    // A null terminator becomes empty, which lets records run together.
    if(null == messageTerminator) {
      messageTerminator = "";
    }
  }
  
  /**
   * Set a new time pattern used in textual representation of log messages
   * @param pattern a <code>SimpleDateFormat</code> string representation for 
   * a user-defined time format 
   */
  public final void setTimePattern(String pattern) {
    // An invalid pattern leaves the previous time format in use.
    try {
      timeFormat = new SimpleDateFormat(pattern);
    } catch(Exception e) {
      System.err.println("Invalid date pattern: "+pattern);
    }
  }
  
  /**
   * For example, "a.b.C" becomes "C". A name without a dot, or with its only dot at index 0, is
   * returned unchanged.
   */
  private final static String stripPackage(String className) {
    String result = className;
    if(null != result) {
      int lastDot = result.lastIndexOf('.') + 1;
      if(lastDot > 1) {
        result = result.substring(lastDot);
      }
    }
    return result;
  }
  
  /** 
   * Format the given LogRecord.
   * @param record the log record to be formatted.
   * @return a formatted log record 
   */
  public final String format(LogRecord record) {
    //compute the effective logging level
    short verbosityLevel = effectiveMask();
    //take data from log record
    Level level = record.getLevel();
    String loggerName = record.getLoggerName();
    String msg = record.getMessage();
    long time = record.getMillis();
    String className = record.getSourceClassName();
    String methodName = record.getSourceMethodName();
    int threadID = record.getThreadID();
    Throwable exception = record.getThrown();
    StringBuffer buf = new StringBuffer(256);
    //time
    if((0x10&verbosityLevel) == 0x10) {
      String formattedDate;
      Date d = new Date(time);
      // DateFormat instances are not thread-safe, and format may run on several threads at once.
      synchronized(timeFormat) {
        formattedDate = timeFormat.format(d);
      }
      buf.append("At ").append(formattedDate).append(separator);
    }
    //logger name
    if((0x40&verbosityLevel) != 0) {
      buf.append(indent).append("in [").append(stripPackage(loggerName)).append(']').append(separator);
    }
    //level
    if((0x80&verbosityLevel) == 0x80) {
      buf.append(indent).append(level.getName()).append(separator);
    }
    //message
    if((0x20&verbosityLevel) == 0x20) {
      buf.append(indent).append("Message: ").append(msg).append(separator);
    }
    //source class
    if((8&verbosityLevel) == 8) {
      buf.append(indent).append("Source class: ").append(className).append(separator);
    }
    //source method
    if((4&verbosityLevel) == 4) {
      buf.append(indent).append("Source method: ").append(methodName).append(separator);
    }
    //thread
    if((2&verbosityLevel) == 2) {
      buf.append(indent).append("Thread ID: ").append(threadID).append(separator);
    }
    //throwable
    if((1&verbosityLevel) == 1) {
      if(null != exception) {
        buf.append(exceptionSeparator);
        buf.append(indent+"Exception message: ").append(exception.getLocalizedMessage());
        appendThrowable("Stacktrace:", buf, exception, 0);
      }
    }
    buf.append(messageTerminator);
    return buf.toString();
  }
  
  /**
   * This method is recursive to handle the cause of the exception
   *  
   */
  private final void appendThrowable(String header, StringBuffer buf, Throwable exception, int level) {
    //stop if nothing to display
    if(null == exception) {
      return;
    }
    if(level > maxExceptionLevel) {
      buf.append(exceptionSeparator).append("Too many nested exceptions...");
      return;
    }
    StackTraceElement[] stTrace = exception.getStackTrace();
    buf.append(exceptionSeparator).append(indent+header).append(exceptionSeparator);
    for(int i = 0; i < stTrace.length; i++) {
      final StackTraceElement st = stTrace[i];
      buf.append("  at ").append(st.getClassName()).append(".").append(st.getMethodName());
      int lineNb = st.getLineNumber();
      buf.append("(").append(st.getFileName()).append(":");
      // Negative line numbers, meaning unknown or native, print "Unknown source" after the file
      // name.
      if(lineNb >= 0) {
        buf.append(lineNb);
      }
      else {
        buf.append("Unknown source");
      }
      buf.append(")").append(exceptionSeparator);
    }
    //to see the cause, use the initCause method of Throwable
    final Throwable cause = exception.getCause();
    // Guards against a throwable that names itself as its cause. Longer cycles are cut off by the
    // depth limit.
    if(exception != cause) {
      appendThrowable("Caused by: ", buf, cause, level+1);
    }
    //if it's a JDOException, iterate through it
    if(exception instanceof JDOException) {
      final Throwable[] children = ((JDOException)exception).getNestedExceptions();
      for(int i = 0; null != children && i < children.length; i++) {
        appendThrowable("Nested throwable: ", buf, children[i], level+1);
      }
    }
  }
  
  /**
   * Configure the cycling limit due to nested exception:
   * the default capacity for nested exception (i.e root cause) chain is set to 10.
   * @param maxDepthAllowed int the maximum depth we allow 
   */
  public final void setMaxExceptionLevel(int maxDepthAllowed) {
    // 0 prints only the top-level trace.
    if(maxDepthAllowed < 0) {
      throw new IllegalArgumentException();
    }
    this.maxExceptionLevel = maxDepthAllowed;
  }
}
