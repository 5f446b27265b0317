package com.pridevia.jcredo.logging;

import java.util.logging.LogRecord;

/**
 * This interface gives the ability to intervene
 * in the normal logging handlers behavior, adding the possibility for the 
 * calling code to perform some log filtering, as well as to handle a 
 * record like a more elaborated filter would do: it can modify the 
 * log record data.
 * The interceptor has to be attached to a <code>Handler</code>
 *
 */
public interface LogInterceptor {
  /**
   * The logging subsystem determines (based on the configuration) the string value
   * that should be fed to this interceptor.
   * @param record 
   * @param formattedLog a string representation of the log, or <code>null</code>
   * if the interceptor does not use the formatter
   * @return <code>true</code> if the record should be logged
   */
  boolean intercept(LogRecord record, String formattedLog);
  
  /**
   * @return if <code>false</code>, the record is not formatted before
   * being passed to the interceptor
   */
  boolean useFormatter();
}
