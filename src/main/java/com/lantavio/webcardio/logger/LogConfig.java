/*
 * Holds logging settings. The constructor reads the date format from resources, switches logging
 * on, sets the app name, sets the level to V and fixes the log directory and platform string.
 */
package com.lantavio.webcardio.logger;

import android.content.Context;

import com.lantavio.webcardio.common.R;

public class LogConfig {

    public String appName;
    public Log.Level logLevel;
    public final String logDir = "Webcardio/Log";
    boolean enabled;
    String dateFormat;
    final String platform = "ANDROID";

    public LogConfig(Context context) {

        this.dateFormat = context.getString(R.string.log_date_format);
        this.enabled = true;
        this.appName = "Webcardio";
        // valueOf looks up the enum constant named "V", so this is the same as Log.Level.V.
        this.logLevel = Log.Level.valueOf("V");
    }
}
