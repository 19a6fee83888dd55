package com.lantavio.webcardio.logger;

import android.content.Context;

import com.lantavio.webcardio.common.R;

public class LogConfig {

    public String appName;
    public Log.Level level;
    boolean enabled;
    private String dateFormat;
    private final String platform = "ANDROID";

    /**
     * Fixed defaults: logging is on, the app name is Webcardio, the level is V, and the date
     * format comes from resources.
     */
    public LogConfig(Context context) {

        this.dateFormat = context.getString(R.string.log_date_format);
        this.enabled = true;
        this.appName = "Webcardio";
        this.level = Log.Level.valueOf("V");
    }
}
