package com.lantavio.webcardio.common.utils;

import android.os.Environment;

/**
 * Config constants.
 */

public class Constants {
    /**
     * These fields are public and non-final, so any caller can change them at run time and every
     * reader sees the new value.
     */
    public static int BITS_PER_SAMPLE = 8;
    public static class ChannelCount {
    }
    public static int SAMPLE_MAX_VALUE = 0xf5;
    public static int SAMPLE_MIN_VALUE = 0xf4;
    public enum PatchState{
        LONG_SLEEP,
        TURN_OFF,
        RUNNING,
        RESTART
    }
    public enum PacketType{
        LIVE,
        BACKUP,
        MISSING
    }
    public static String NOTIFICATION_OPEN_ACTION = "com.lantavio.webcardio.NOTIFICATION_OPEN";
    /** The hospital-id notification opens the patch status screen with this action. */
    public static String NOTIFICATION_HOSPITAL_ID_FAILED_ACTION = "com.lantavio.webcardio.NOTIFICATION_HOSPITAL_ID_FAILED";
    /**
     * Resolved once, when the class loads.
     */
    public static final String LOG_DIRECTORY = Environment.getExternalStorageDirectory()+"/Webcardio/Log";

    public static boolean isSimulationEnabled = false,
    isLoggingEnabled = false;

    /** Bytes of one timestamp. */
    public static final int TIMESTAMP_LENGTH = 8;
    /** While true, handover calls are ignored. */
    public static boolean passwordLocked = false;
}
