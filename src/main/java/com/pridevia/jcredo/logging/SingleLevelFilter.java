/*
 * A logging filter that accepts a record only when its level's integer value equals that of the
 * configured level, so records above and below that level are both dropped.
 */
package com.pridevia.jcredo.logging;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Passes only the records of one level. HandlerDescriptor puts it on a handler whose
 * configuration sets <code>ignoreLowerLevels</code>, so that handler writes its own level alone.
 */
public class SingleLevelFilter implements Filter {
  private final Level level;

  public SingleLevelFilter(Level level) {
    this.level = level;
  }

  public final boolean isLoggable(LogRecord record) {
    return record.getLevel().intValue() == level.intValue();
  }
}
