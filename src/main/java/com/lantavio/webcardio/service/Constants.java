package com.lantavio.webcardio.service;

/**
 * Centralised constants.
 */
public class Constants {

    /**
     * Cached key to store Patch MAC address
     */
    public static final String KEY_PATCH_ID = "patch_id";

    /**
     * Cached key to store sleep request duration on a daily basis
     */
    public static final String KEY_SLEEP_REQUEST_TIME = "sleep_request_time";

    /**
     * Key to cache the status of Procedure
     */
    public static final String KEY_PROCEDURE_STARTED = "procedure_started";

    /**
     * Critical Patch Status.
     */
    public static final int PATCH_SCHEDULE_DONE = 1;
    /**
     * Patch status values are compared with < and <= elsewhere, so their numeric order is part of
     * the contract.
     */
    public static final int PATCH_SLEEP_MODE_ENTERED = 2;
    public static final int PATCH_SLEEP_MODE_EXITED = 3;
    public static final int PATCH_RESTARTED = 4;

    /**
     * Scheduling and receiving both match on this action, so changing it leaves alarms that are
     * already set unreceived.
     */
    public static final String ALARM_INTENT = "com.lantavio.webcardio.service.ALARM_INTENT";
    public static final String DOZE_ALARM_INTENT = "com.lantavio.webcardio.service.DOZE_ALARM";

    public static final String RELEASE_WAKELOCK_ACTION = "com.lantavio.webcardio.service.RELEASE_WAKELOCK";
    /**
     * This extra key carries the job id in both alarm intents and service intents.
     */
    public static final String JOB_ID = "JOB_ID";

    /**
     * Key to cache the session token.
     */
    public static final String KEY_SESSION_TOKEN = "session_token";

    public static final String KEY_FCM_TOKEN = "fcm_token";
    public static final String KEY_CONFIRM_EXTENDED_DURATION = "confirm_extended_duration";

    public class EnableHotspotDialog {
    }
}
