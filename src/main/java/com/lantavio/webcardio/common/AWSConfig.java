/*
 * Holds process-wide mutable static settings: a debug flag that starts true, server and credential
 * strings that stay null until assigned, and fixed key names.
 */
package com.lantavio.webcardio.common;

public class AWSConfig {

    public static boolean debugEnabled = true;

    public static String serverUrl;
    public static String apiKey;
    public static String apiSecret;
    public static String region;

    public static String userIdKey = "userid";
    public static String timeKey = "t";
    public static String deviceIdKey = "device_id";
    public static String dataKey = "d";
    public static String sessionTokenKey = "sessionToken";


}
