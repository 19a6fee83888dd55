/*
 * Appends log lines to a file on external storage, creating the directory and the file on first
 * use. Each call opens, writes, flushes and closes the file, so no handle is kept between calls.
 * Any failure along the way drops that one message and is reported only to logcat.
 */
package com.lantavio.webcardio.logger.appender;

import android.os.Environment;
import android.support.annotation.NonNull;

import com.lantavio.webcardio.common.utils.Utils;
import com.lantavio.webcardio.logger.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileAppender extends LogAppender {

  private static final String LOG_TAG = FileAppender.class.getSimpleName();
  public final String fileName;
  public final String directoryName;

  public FileAppender(Log.Level level, @NonNull String fileName, @NonNull String directoryName) {

    this.fileName = fileName;
    this.directoryName = directoryName;
    this.level = level;
  }

  @Override public final void append(Log.Level level, String message) {

    // The level check comes first, so filtered messages never touch storage.
    if (!isLoggable(level)) return;

    // Logging needs external storage mounted with write access
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

      android.util.Log.d(LOG_TAG, "storage is not writable, rejected logging request");
      return;
    }

    // For example, a directoryName of "Webcardio/Log" gives the folder Webcardio/Log under the
    // external storage root.
    String dirPath = Environment.getExternalStorageDirectory() + "/" + directoryName;

    File logDir = new File(dirPath);
    if (!logDir.exists()) {
      android.util.Log.d(LOG_TAG, dirPath + " doesn't exist for logging, creating...");
      // mkdirs also creates missing parent folders. A failure rejects only this message, and the
      // next call tries again.
      if (!logDir.mkdirs()) {
        android.util.Log.d(LOG_TAG, "failed to create " + dirPath);
        android.util.Log.d(LOG_TAG, "logging request rejected");
        return;
      }
      android.util.Log.d(LOG_TAG, "created " + dirPath + " successfully");
    }


    String filePath = dirPath + "/" + fileName;
    File logFile = new File(filePath);

    try {
      if (!logFile.exists()) {
        if (logFile.createNewFile()) {
          android.util.Log.d(LOG_TAG, filePath + " created successfully");
        } else {
          android.util.Log.d(LOG_TAG, "failed to create " + filePath);
          android.util.Log.d(LOG_TAG, "logging request rejected");
          return;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      android.util.Log.d(LOG_TAG, "logging request rejected");
      return;
    } catch (SecurityException e) {
      e.printStackTrace();
      android.util.Log.d(LOG_TAG, "logging request rejected");
      return;
    }

    BufferedWriter writer = null;
    try {
      // The true argument opens the file in append mode, so earlier entries are kept.
      writer = new BufferedWriter(new FileWriter(logFile, true));
      // A null message is written as the text "null". The "\r" plus newLine, which is "\n" on
      // Android, ends each entry with CR LF.
      writer.write("" + message + "\r");
      writer.newLine();
      writer.flush();
    } catch (IOException e) {

      android.util.Log.d(LOG_TAG, "failed to log");
      e.printStackTrace();

    } finally {

      // Runs even when the write fails. The writer is still null here if the file could not be
      // opened.
      Utils.closeQuietly(writer);
    }
  }
}
