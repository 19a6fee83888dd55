/*
 * Reads and writes the FCM token and a verified phone number in the private webcardio_pref
 * preferences file, and passes the procedure instance lookup and the procedure reset on to
 * PreferencesManager. A null context yields no preferences, so the getters return null and the
 * savers do nothing.
 */
package com.lantavio.webcardio.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lantavio.webcardio.common.PreferencesManager;

/**
 * Manages shared preference.
 */

public class SharedPreferenceUtils {
    private static String SHARED_PREFERENCE_UTILS_TAG
            = SharedPreferenceUtils.class.getSimpleName();
    private static SharedPreferences getPreferences(Context context){
        SharedPreferences pref = null;
        if(context != null) {
            pref = context.getSharedPreferences("webcardio_pref", Context.MODE_PRIVATE);
        }
        return pref;
    }

    public static String getFcmToken(Context context) {
        SharedPreferences pref = getPreferences(context);
        String fcmToken = null;
        if(pref != null) {
            fcmToken = pref.getString("fcm_token", null);
        }
        return fcmToken;
    }

    public static void saveFcmToken(Context context, String fcmToken) {
        SharedPreferences pref = getPreferences(context);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("fcm_token", fcmToken);
            // commit writes synchronously and blocks until the value is on disk, unlike the apply
            // used for the phone number.
            edit.commit();
        }
    }

    public static String getVerifiedPhoneNumber(Context context) {
        SharedPreferences pref = getPreferences(context);
        String number = null;
        if(pref != null) {
            number = pref.getString("verified_phone_number", null);
        }
        return number;
    }

    public static void saveVerifiedPhoneNumber(Context context, String number) {
        SharedPreferences pref = getPreferences(context);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("verified_phone_number", number);
            // apply updates memory at once and writes to disk in the background.
            edit.apply();
        }
    }

    /**
     * Procedure instance of the reusable patch in use, 0 when none.
     */
    public static Integer getInstanceId(Context context) {
        // The int from PreferencesManager is boxed into an Integer; 0 is returned when the key is
        // unset.
        return PreferencesManager.getInt(context, PreferencesManager.SharedPreferenceKeys.PROCEDURE_INSTANCE, 0);
    }

    /**
     * Clears the procedure's keys before a new one starts; the retained keys (patient, mode and
     * log file) stay.
     */
    public static void resetPreferences(Context context) {
        // The clear event selects which keys survive; run this before any new procedure values are
        // stored, or they are wiped too.
        PreferencesManager.clearAllExcept(context, PreferencesManager.ClearEvent.ON_PATCH_ID_CONFIRMED);
    }
}
