/*
 * Base class for log sinks. Each sink holds a minimum level, V by default, and isLoggable lets
 * through messages whose level priority is at least that minimum.
 */
package com.lantavio.webcardio.logger.appender;

import com.lantavio.webcardio.logger.Log;

public abstract class LogAppender {

  protected Log.Level level = Log.Level.V;

  public abstract void append(Log.Level level, String message);

  public final boolean isLoggable(Log.Level messageLevel) {

    return (level.priority <= messageLevel.priority);
  }
}
