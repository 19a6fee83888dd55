/*
 * Holds only a log tag; the private constructor blocks instantiation.
 */
package com.lantavio.webcardio.common.utils;

public class SmsUtils {
    private static final String SMS_UTILS_TAG = SmsUtils.class.getSimpleName();

    private SmsUtils() {
    }
}
