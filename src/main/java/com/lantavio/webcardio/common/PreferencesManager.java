/*
 * Wraps the app's default SharedPreferences in static typed getters and setters, each fetching the
 * preferences from the given Context on every call. Getters fall back to a fixed default when a
 * key is absent, and every setter writes through its own editor with asynchronous apply.
 * SharedPreferenceKeys holds the key names. clearAllExcept scans those constants by reflection and
 * removes each one unless its RetainPreferenceKey annotation names the ClearEvent being handled.
 * The two whole-store clears differ only in timing: one applies asynchronously, the other commits
 * before returning.
 */
package com.lantavio.webcardio.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lantavio.webcardio.common.annotation.RetainPreferenceKey;

import java.lang.reflect.Field;

/**
 * Preference manager class for Patch of Things project
 */
public class PreferencesManager {
  /**
   * Log tag for the reflection failure reported by clearAllExcept.
   */
  private static final String TAG = PreferencesManager.class.getSimpleName();


  /**
   * An absent key yields the empty string rather than null; to detect absence, use the
   * three-argument form with a null default, as the crash handler does.
   */
  public static String getString(Context context, String key) {
    return getString(context, key, "");
  }

  /**
   * Delegates straight to SharedPreferences.getString; if a value of another type is stored under
   * the key, that call throws ClassCastException.
   */
  public static String getString(Context context, String key,
                                 String defaultValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
  }

  /**
   * An absent key reads as 0, the same as a stored 0.
   */
  public static int getInt(Context context, String key) {
    return getInt(context, key, 0);
  }

  public static int getInt(Context context, String key,
                           int defaultValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
  }

  /**
   * Unlike the other typed getters this one has no default overload and returns -1 for an absent
   * key, so a stored -1 and a missing value look the same.
   */
  public static float getFloat(Context context, String key) {
    return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, -1);
  }

  /**
   * An absent key reads as 0L, the same as a stored zero.
   */
  public static long getLong(Context context, String key) {
    return getLong(context, key, 0);
  }

  public static long getLong(Context context, String key,
                             long defaultValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue);
  }

  /**
   * An absent key reads as false.
   */
  public static boolean getBoolean(Context context, String key) {
    return getBoolean(context, key, false);
  }

  public static boolean getBoolean(Context context, String key,
                                   boolean defaultValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
  }

  /**
   * apply updates the in-memory map at once, so later reads in this process see the value, but the
   * disk write may not have finished when this returns. Writes to AP_SSID are also logged through
   * the platform log.
   */
  public static void putString(Context context, String key, String value) {
    if (key.equals(SharedPreferenceKeys.AP_SSID)) {
      Log.d("NEW_SSID", "set: "+value);
    }
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putString(key, value);
    editor.apply();
  }

  /**
   * Same apply semantics as putString, and no key is logged here.
   */
  public static void putInt(Context context, String key, int value) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putInt(key, value);
    editor.apply();
  }

  public static void putFloat(Context context, String key, float value) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putFloat(key, value);
    editor.apply();
  }

  /**
   * Only the literal key "ap_name", which is not one of the SharedPreferenceKeys constants,
   * triggers the debug log before the write.
   */
  public static void putLong(Context context, String key, long value) {
    if (key.equals("ap_name")) {
      com.lantavio.webcardio.logger.Log.debug("DEC06", "Set New Value :"+value);
    }
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putLong(key, value);
    editor.apply();
  }

  /**
   * Writes to IS_PATCH_RESTART_MODE_ENABLED are logged through the app logger before applying.
   */
  public static void putBoolean(Context context, String key, boolean value) {
    if (key.equals(SharedPreferenceKeys.IS_PATCH_RESTART_MODE_ENABLED)) {
      com.lantavio.webcardio.logger.Log.debug("COMBINE_APP", "set: " + value);
    }
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putBoolean(key, value);
    editor.apply();
  }

  /**
   * Removes every key in the default preferences, including those marked RetainPreferenceKey and
   * any key not declared in SharedPreferenceKeys; the removal is applied asynchronously.
   */
  public static void clearPreferences(Context context) {
    com.lantavio.webcardio.logger.Log.debug("DEC06", "Clear Preferences");
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.clear();
    editor.apply();
  }

  /**
   * Same full clear, but commit blocks until the change is written to disk, so it is persisted
   * even if the process ends right after; the annotation silences the lint warning about using
   * commit.
   */
  @SuppressLint("ApplySharedPref")
  public static void clearPreferencesNow(Context context) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.clear();
    editor.commit();
  }

  /**
   * A null event does nothing at all. Otherwise every declared String constant of
   * SharedPreferenceKeys is removed in one editor, except those annotated RetainPreferenceKey
   * whose clearEvent equals event. Keys stored under names not declared there, such as "ap_name",
   * are left in place. Example: for ON_PATCH_ID_CONFIRMED, PATCH_ID and SESSION_TOKEN are removed,
   * while PATIENT_AGE survives only if its annotation's clearEvent is ON_PATCH_ID_CONFIRMED.
   */
  public static void clearAllExcept(Context context, ClearEvent event) {
    if (event != null) {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      // getDeclaredFields returns constants of every visibility, so any String constant added to
      // SharedPreferenceKeys is cleared here unless it is annotated.
      for (Field field : SharedPreferenceKeys.class.getDeclaredFields()) {
        // Skips synthetic fields and keeps only fields whose declared type can hold a String.
        if (!field.isSynthetic() && field.getType().isAssignableFrom(String.class)) {
          try {
            // Static fields are read with a null receiver; if reading one fails, only that key is
            // skipped and the loop continues.
            String key = (String) field.get(null);
            RetainPreferenceKey annotation = field.getAnnotation(RetainPreferenceKey.class);
            // An unannotated key is always removed. An annotated key is removed when its
            // clearEvent names a different event, so each retained key survives only the one event
            // it names.
            if (annotation == null || annotation.clearEvent() != event) {
              editor.remove(key);
            }
          } catch (Exception e) {
            com.lantavio.webcardio.logger.Log.error(TAG, "IllegalAccessException while clearing: " + e.getMessage());
            e.printStackTrace();
          }
        }
      }
      // All removals are applied together as one edit, asynchronously.
      editor.apply();
    }
  }

  /**
   * Key names for the default preferences. Every String constant here is subject to
   * clearAllExcept, so its declaration here decides whether it gets cleared. The stored strings,
   * not the field names, are what persist, so changing a value leaves data saved under the old
   * string unreachable.
   */
  public static class SharedPreferenceKeys {
    public final static String PROCEDURE_START_TIME = "procedure_start_time_";
    public final static String PROCEDURE_DURATION_IN_DAYS = "procedure_duration";
    public final static String CHECK_TIME = "check_time";
    public static final String SLEEP_REQUEST_TIME = "sleep_request_time";
    public final static String LAST_PACKET_TIME = "last_packet_time";
    public final static String TIME_ZONE = "time_zone";
    public final static String AP_SSID = "ap_ssid";
    public final static String AP_PASSWORD = "ap_password";
    public final static String PACKET_DURATION = "packet_duration";
    public final static String HOSPITAL_ID = "hospital_id";
    public final static String SESSION_TOKEN = "session_token";
    public final static String SESSION_EXPIRE = "expire";
    public final static String DEVICE_TOKEN = "device_token";
    public final static String DEVICE_TOKEN_EXPIRE = "device_token_expire";
    public final static String WIFI_STATE = "Wifi_State";
    public final static String HOSPITAL_ID_FAILED = "hospital_reg_failed";
    public final static String PATCH_REG_FAILED = "patch_reg_failed";
    public final static String PATCH_CONNECT_IN_PROGRESS = "patch_connect_started";
    public final static String PATCH_CONNECT_COMPLETE = "patch_connect_complete";
    public final static String DEVICE_REG_IN_PROGRESS = "device_reg_inprogress";
    public final static String DEVICE_REG_RESPOSE_MSG = "device_reg_response_msg";
    public final static String DEVICE_REG_STARTED = "device_reg_started";
    public final static String PATCH_SLEEP_TIME = "patch_sleep_time";
    public final static String LAST_DISCONNECTED_PACKET_TIME = "last_disconnected_packet_time";
    public final static String FIRST_PACKET_TIME = "first_packet_time";
    public final static String SYNC_START_TIME = "sync_start_time";
    public static final String FIRST_LIVE_PACKET_IDENTIFIER = "first_live_packet_time";
    public static final String PATCH_ID = "patch_id";
    public static final String PATCH_BATTERY_LEVEL = "patch_battery_level";
    public final static String WORKING_FILE_NAME = "working_file_name";
    public final static String IS_AGGREGATION_PENDING = "is_aggregation_pending";
    public final static String SAVED_PKT_COUNT = "saved_pkt_count";
    public final static String PROCEDURE_SLEEP_DURATION = "procedure_sleep_duration";
    public final static String FIRMWARE_VERSION = "firmware_version";
    public final static String PHONE_WITH_DHCP_ISSUE = "phone_with_dhcp_issue";
    public final static String HANDOVER_AP_NAME = "handover_ap_name";
    public final static String HANDOVER_AP_PASSWORD = "handover_ap_password";
    /**
     * Holds one of the HandoverStatus int codes, so it is read and written with getInt and putInt.
     */
    public final static String HANDOVER_STATUS = "handover_status";
    public final static String AGGREGATION_START_TIME = "aggregation_start_time";

    public final static String PATCH_PACKET_MISS_CNT = "patch_packet_miss_cnt";
    public static final String COMPRESSION_RATIO_FOR_LOGGLY = "compression_ratio_for_loggly";
    public static final String APP_STATUS = "Patch_status";
    public static final String USER_SELECTED_CHANNEL_FREQUENCY = "user_selected_channel_frequency";
    public static final String CHANNEL_FREQUENCY = "channel_frequency";
    public static final String TURNOFF_REQUEST_TIME = "turnoff_request_time";
    public static final String COMPRESSED_LOG_FILE_NAME = "compressed_log_file_name";
    public static final String CRASH_LOG = "app_crash_log";
    public static final String SMS_LAST_SLEEP_TIME = "sms_last_sleep_time";
    public static final String BT_PAIR_DEVICE_NAME = "bt_pair_device_name";
    public static final String BT_PAIR_DEVICE_MAC = "bt_pair_device_mac";
    public static final String PATCH_VARIANT = "patch_variant";
    public static final String BLUETOOTH_ENABLED_IN_PHONE = "is_bluetooth_enabled_before_sync_in_phone";
    public static final String PROCEDURE_COMPLETE_DISPLAY_TIME = "procedure_display_complete_time";
    public static final String CONFIRM_EXTENDED_DURATION = "confirm_extended_duration";
    public static final String EXTENDED_END_TIME = "extended_end_time";
    public static final String PROCEDURE_COMPLETE_TIME = "procedure_complete_time";
    public static final String ENABLE_LIVE_FCM_REQ_ID = "fcm_live_mode_enable_req_id";
    public static final String FCM_LIVE_MODE_REQ = "confirmed_live_ecg_mode";
    public static final String PROCEDURE_STARTED = "procedure_started";
    public static final String PROCEDURE_INSTANCE = "procedure_instance";
    public static final String IS_LIVE_ECG_MODE_ENABLED = "is_live_ecg_mode_enabled";
    public static final String IS_LONG_SLEEP_ENABLED = "is_long_sleep_enabled";
    public static final String IS_FORCE_PROCEDURE_STOP = "is_force_procedure_stop";
    public static final String IS_PATCH_RESTART_MODE_ENABLED = "patch_restart_mode_enabled";
    public static final String IS_USER_IN_LIVE_ECG_MODE = "is_user_in_live_ecg_mode";
    public static final String FCM_TOKEN = "fcm_token";
    public static final String REFERENCE_EPOCH = "reference_epoch_time";
    public static final String IS_FOREGROUND = "is_app_in_foreground";
    public static final String IS_CH0_ACTIVE = "is_ch0_active";
    public static final String IS_CH1_ACTIVE = "is_ch1_active";
    public static final String IS_CH2_ACTIVE = "is_ch2_active";
    public static final String IS_CH3_ACTIVE = "is_ch3_active";
    public static final String HEADER_INFO_FROM_BROADCAST = "header_info_from_broadcast";
    public static final String BT_ADAPTER_NAME = "bt_adapter_name";
    public static final String PATCH_1BR_REUSE_ID = "1br_reusable_patch_id";
    public static final String ENABLE_HOTSPOT_IN_CONNECT_PATCH = "enable_hotspot_in_connect_patch";
    public static final String LAST_SLEEP_TIME = "last_sleep_time";
    public static final String LAST_LIVE_PKT_RCVD = "last_live_pkt_rcvd_time";
    public static final String TURNOFF_HOTSPOT_INSTRUCTION_HANDLED = "turn_off_hotspot_instruction_handled";
    public static final String IS_COMPRESSION_ENABLED = "is_compression_enabled";
    public static final String CUSTOM_PROCEDURE_DURATION = "custom_procedure_duration";
    public static final String SAVED_LOG = "log_saved";

    public final static String USER_NAME = "user_name";
    public final static String USER_EMAIL = "user_email";
    public final static String STAFF_ID = "staff_id";

    /**
     * From here on, annotated keys carry RetainPreferenceKey and escape clearAllExcept for the
     * event their annotation names; unannotated keys such as USER_NAME above are removed on every
     * event.
     */
    @RetainPreferenceKey
    public final static String PATIENT_PHONE_NUMBER = "patient_phone_number";
    
    @RetainPreferenceKey
    public final static String PATIENT_WEIGHT = "patient_weight";
    
    @RetainPreferenceKey
    public final static String PATIENT_AGE = "patient_age";
    
    @RetainPreferenceKey
    public final static String PATIENT_HEIGHT = "patient_height";
    
    @RetainPreferenceKey
    public final static String PATIENT_SEX = "patient_sex";
    
    @RetainPreferenceKey
    public final static String HOSPITAL_RECORD_NUMBER = "hospital_record_number";

    @RetainPreferenceKey
    public final static String DOCTOR_NAME = "doctor_name";
    
    @RetainPreferenceKey
    public final static String DOCTOR_EMAIL = "doctor_email";
    
    @RetainPreferenceKey
    public final static String PREFERRED_LANGUAGE = "preferred_language";

    @RetainPreferenceKey
    public static final String ALTERNATE_PATIENT_PHONE_NUMBER = "alternate_patient_phone";

    @RetainPreferenceKey
    public final static String IS_AUTOMATIC_MODE_SUPPORTED = "is_automatic_mode_supported";

    @RetainPreferenceKey
    public final static String IS_RECOVERY_MODE = "is_recovery_mode";

    @RetainPreferenceKey
    public final static String LOG_FILE_NAME = "log_file_name";

    @RetainPreferenceKey
    public final static String IS_ASSISTANT_MODE = "is_assistant_mode";

    @RetainPreferenceKey
    public final static String IS_GUIDED_PROCEDURE = "is_guided_procedure";

    /**
     * Declared after the annotated block but not annotated itself, so clearAllExcept removes it on
     * every event.
     */
    public static final String SELECTED_SYNC_TIME = "patch_app_sync_time_selected_by_user";
  }

  /**
   * Selects which RetainPreferenceKey keys survive clearAllExcept; every unannotated key, and
   * every key whose annotation names the other event, is removed.
   */
  public enum ClearEvent {
    ON_PATCH_ID_CONFIRMED,
    ON_PROCEDURE_FINISHED
  }
}
