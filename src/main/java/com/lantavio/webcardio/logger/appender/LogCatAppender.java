/*
 * Sends log messages to Android logcat at the matching level. The tag is taken from the text
 * before the first "#" in the message.
 */
package com.lantavio.webcardio.logger.appender;

import com.lantavio.webcardio.logger.Log;

public class LogCatAppender extends LogAppender {

  public LogCatAppender(Log.Level level) {

    this.level = level;
  }

  @Override public final void append(Log.Level level, String message) {

    if (isLoggable(level)) {

      // Messages may carry their tag as a "tag#" prefix
      String tag = "unknown";
      // For example, "Main#started" gives tag "Main" and text "started", and "a#b#c" gives tag "a"
      // and text "b#c". Without a "#", the tag is "unknown" and the whole message is kept.
      int index = message.indexOf("#");
      if (index != -1) {

        tag = message.substring(0, index);
        message = message.substring(index + 1, message.length());
      }

      // Each level maps to the logcat call of the same name, except A, which goes to wtf.
      switch (level) {

        case V:
          android.util.Log.v(tag, message);
          break;
        case D:
          android.util.Log.d(tag, message);
          break;
        case I:
          android.util.Log.i(tag, message);
          break;
        case W:
          android.util.Log.w(tag, message);
          break;
        case E:
          android.util.Log.e(tag, message);
          break;
        case A:
          android.util.Log.wtf(tag, message);
          break;
      }
    }
  }
}
