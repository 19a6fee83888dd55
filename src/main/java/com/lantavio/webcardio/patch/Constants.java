/*
 * Holds a default retry limit and the stop and start command codes.
 */
package com.lantavio.webcardio.patch;

public class Constants {

    public static int defaultRetryLimit = 8;
    public static int stopCommandCode = 244;
    public static int startCommandCode = 245;
}
