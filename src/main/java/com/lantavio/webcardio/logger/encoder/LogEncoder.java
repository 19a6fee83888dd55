/*
 * Base for log encoders: subclasses turn messages plus args into one string, and stringifyArgs
 * appends each arg as text after the messages, with throwables as full stack traces and nulls as
 * "null".
 */
package com.lantavio.webcardio.logger.encoder;

import android.util.Log;

public abstract class LogEncoder {
    public abstract String format(String[] messages, Object... args);

    public static String[] stringifyArgs(String[] messages, Object... args) {
        String[] arr = new String[messages.length + args.length];
        System.arraycopy(messages, 0, arr, 0, messages.length);
        for (int index = 0; index < arr.length - messages.length; index++) {
            arr[messages.length + index] = args[index] instanceof Throwable ? Log.getStackTraceString((Throwable) args[index]) : args[index] != null ? args[index].toString() : "null";
        }
        return arr;
    }
}
