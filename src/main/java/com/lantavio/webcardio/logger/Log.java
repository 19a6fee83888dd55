/*
 * Keeps an optional LogConfig and two lists, encoders and appenders, paired by index. Each level
 * method calls append, which holds the class lock. It drops the call when config disables logging
 * or the level is below the threshold. Otherwise it builds a header of time, app, platform, tag
 * and level pairs and passes the header and args through each encoder to its paired appender.
 * Without a config, every level is logged with built-in defaults.
 */
package com.lantavio.webcardio.logger;

import com.lantavio.webcardio.logger.appender.LogAppender;
import com.lantavio.webcardio.logger.encoder.LogEncoder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's logger: each call is formatted by every encoder and handed to its appender. The
 * arguments after the tag are key/value pairs.
 */
public class Log {

    public enum Level {
        /**
         * These priorities match the android.util.Log constants, VERBOSE 2 up to ASSERT 7.
         */
        V(2), D(3), I(4), W(5), E(6), A(7);

        public final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }

    private static final List<LogEncoder> encoders = new ArrayList<>();
    private static final List<LogAppender> appenders = new ArrayList<>();
    private static LogConfig config;

    private Log() {}

    /**
     * Both lists are updated under one lock, so encoder i always belongs with appender i.
     */
    public static synchronized void addAppender(LogEncoder encoder, LogAppender appender) {
        encoders.add(encoder);
        appenders.add(appender);
    }

    public static synchronized void setConfig(LogConfig logConfig) {
        config = logConfig;
    }

    /**
     * Appenders write synchronously, so nothing is left to drain.
     */
    public static void flush() {}

    private static synchronized void append(Level level, String tag, Object... args) {
        // Example: with logLevel W (5), a debug call at D (3) is dropped because 3 < 5.
        if (config != null && (!config.enabled || level.priority < config.logLevel.priority)) return;
        String pattern = config != null ? config.dateFormat : "yyyy-MM-dd HH:mm:ss.SSS";
        // The header alternates key and value, ten entries in all. The time is formatted with a
        // new SimpleDateFormat on each call.
        String[] header = {"time", new SimpleDateFormat(pattern, Locale.US).format(new Date()),
                "app", config != null ? config.appName : "Webcardio",
                "platform", config != null ? config.platform : "ANDROID",
                "tag", tag, "level", level.name()};
        for (int index = 0; index < appenders.size(); index++) {
            appenders.get(index).append(level, encoders.get(index).format(header, args));
        }
    }

    public static void trace(String tag, Object... args) { append(Level.V, tag, args); }
    public static void debug(String tag, Object... args) { append(Level.D, tag, args); }
    public static void info(String tag, Object... args) { append(Level.I, tag, args); }
    public static void warn(String tag, Object... args) { append(Level.W, tag, args); }
    public static void error(String tag, Object... args) { append(Level.E, tag, args); }
}
