/*
 * Holds three mutable static string keys, for a token, a device id and data.
 */
package com.lantavio.webcardio;

public class AppConstants {
    public static String token="t";

    public static String deviceId="device_id";
   public static String data="d";
}
