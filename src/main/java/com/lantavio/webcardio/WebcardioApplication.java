/*
 * Sets up process-wide logging when the app starts and keeps a preference saying whether the app
 * is in the foreground. onCreate picks a persisted log file name and registers a file appender and
 * a logcat appender at the level from LogConfig. It then logs device info, registers itself as a
 * process lifecycle observer, initialises Loggly and installs the exception handler. The two
 * lifecycle callbacks write "is_app_in_foreground", which other code can read.
 */
package com.lantavio.webcardio;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.text.TextUtils;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.WebCardioExceptionHandler;
import com.lantavio.webcardio.common.utils.DeviceInfoUtils;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogConfig;
import com.lantavio.webcardio.logger.LogMessages;
import com.lantavio.webcardio.logger.WebcardioLoggly;
import com.lantavio.webcardio.logger.appender.FileAppender;
import com.lantavio.webcardio.logger.appender.LogCatAppender;
import com.lantavio.webcardio.logger.encoder.LogCatEncoder;
import com.lantavio.webcardio.logger.encoder.SplunkEncoder;

public class WebcardioApplication extends Application implements LifecycleObserver {
    private static final String logTag = WebcardioApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        // The name is kept in preferences, so every process start appends to the same file. A new
        // name is made only when none is stored or the stored one is empty.
        String logFileName = PreferencesManager.getString(this, "log_file_name", null);

        if (TextUtils.isEmpty(logFileName)) {
            // For example, a time of 12345 ms gives "unknown_webcardio.in_12345.txt".
            logFileName = "unknown_webcardio.in_" + System.currentTimeMillis() + ".txt";
            PreferencesManager.putString(this, "log_file_name", logFileName);
        }

        LogConfig logConfig = new LogConfig(this);
        // Both appenders share logConfig.logLevel. The file output is formatted by SplunkEncoder,
        // and logcat output by LogCatEncoder.
        Log.addAppender(new SplunkEncoder(), new FileAppender(logConfig.logLevel, logFileName, logConfig.logDir));
        Log.addAppender(new LogCatEncoder(), new LogCatAppender(logConfig.logLevel));


        Log.setConfig(logConfig);
        Log.info(logTag, LogMessages.compose("saving", "to", "log", "file"), logFileName);

        //initialise device add to logger
        DeviceInfoUtils.logDeviceInfo(getApplicationContext());

        //initialise loggly

        Log.info(logTag, "Loggly Token");
        // ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP when the
        // last one stops, which drives the two annotated methods below.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        WebcardioLoggly.init(this, "LOGGLY_TOKEN_PLACEHOLDER");

        //exception handler
        WebCardioExceptionHandler.install(this
        );

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        Log.info(logTag, "App in foreground");
        PreferencesManager.putBoolean(this, "is_app_in_foreground", true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackgrounded() {
        Log.info(logTag, "App in background");
        PreferencesManager.putBoolean(this, "is_app_in_foreground", false);
    }
}
