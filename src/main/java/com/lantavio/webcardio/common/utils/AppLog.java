package com.lantavio.webcardio.common.utils;

import com.lantavio.webcardio.logger.Log;

/**
 * Another name of the app logger's info level.
 */
public class AppLog {
    public static void log(String tag, Object... args) {
        Log.info(tag, args);
    }
}
