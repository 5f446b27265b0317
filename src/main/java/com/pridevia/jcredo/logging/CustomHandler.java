/*
 * Sends each loggable record to an optional interceptor, first formatting it only if the
 * interceptor asks, and prints it to the console unless the interceptor returns false; with no
 * interceptor set it prints like a plain console handler.
 */
package com.pridevia.jcredo.logging;

import java.util.logging.ConsoleHandler;
import java.util.logging.LogRecord;

/**
 * An extension of ConsoleHandler which is used to support <code>LogInterceptor</code>s
 *
 */
public class CustomHandler extends ConsoleHandler {
  
  private LogInterceptor interceptor = null;
  
  protected final boolean needUpdater() {
    return false;
  }
  
  public final void publish(LogRecord record) {
    if(isLoggable(record)) {
      String formattedRecord = null;
      // Starts true so that, without an interceptor, every loggable record is still published.
      boolean filter = true;
      if(null != interceptor) {
        if(interceptor.useFormatter()) {
          formattedRecord = getFormatter().format(record);
        }
        // formattedRecord is still null here when useFormatter() returned false.
        filter = interceptor.intercept(record, formattedRecord);
      }
      if(filter) {
        super.publish(record);
      }
    }
  }
  
  public final void setInterceptor(LogInterceptor interceptor) {
    this.interceptor = interceptor;
  }
  
  public final LogInterceptor getInterceptor() {
    return interceptor;
  }
}
