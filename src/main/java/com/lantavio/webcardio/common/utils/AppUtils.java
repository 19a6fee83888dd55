/*
 * Keeps the app's live ECG mode state in preferences through PreferencesManager: flags for whether
 * live mode is enabled and whether the user is in the live view, a JSON map of pending live mode
 * request ids, a retry counter, and lookups for patch status, patch id and foreground state.
 * Requests enter the map as unconfirmed and leave it when confirmed. canRequestLiveEcgMode and
 * isLiveModeConfirmed read that map, while updateLiveModeStatus writes it and resets the retry
 * counter. State is read from storage on each call, and nothing is cached here.
 */
package com.lantavio.webcardio.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.logger.Log;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class AppUtils {
    private static final String APP_UTILS_TAG = AppUtils.class.getSimpleName();

    public static void setLiveEcgModeEnabled(Context context, boolean isEnabled) {
        Log.info(APP_UTILS_TAG, "setLiveEcgModeEnabled" + isEnabled);
        PreferencesManager.putBoolean(context, "is_live_ecg_mode_enabled", isEnabled);
    }

    public static boolean isLiveEcgModeEnabled(Context context) {
        return PreferencesManager.getBoolean(context, "is_live_ecg_mode_enabled", false);
    }

    public static void setUserInLiveEcgMode(Context context, boolean isEnabled) {
        Log.info(APP_UTILS_TAG, "setUserInLiveEcgMode" + isEnabled);
        PreferencesManager.putBoolean(context, "is_user_in_live_ecg_mode", isEnabled);
    }

    public static boolean isUserInLiveEcgMode(Context context) {
        return PreferencesManager.getBoolean(context, "is_user_in_live_ecg_mode");
    }

    public static boolean canRequestLiveEcgMode(Context context) {
        boolean canRequest = false;
        // The token gates the result but is read before the loop, so the request id below is still
        // stored when the token is empty.
        String token = PreferencesManager.getString(context, "session_token", null);
        HashMap<Long, Boolean> requests = getLiveEcgModeRequests(context);
        // Iterates in stored JSON order; for example {17:false, 23:false} saves 17 and stops.
        for (Long requestId : requests.keySet()) {
            if (!requests.get(requestId)) {
                canRequest = true;
                // remember the first unconfirmed request id
                PreferencesManager.putLong(context, "fcm_live_mode_enable_req_id", requestId);
                break;
            }
        }
        // All three must hold: a non-empty session token, an unconfirmed request, and a stored
        // patch status below 4; the default -1 from getPatchStatus passes the last test.
        return !TextUtils.isEmpty(token) && canRequest && getPatchStatus(context) < 4;
    }

    private static HashMap<Long, Boolean> getLiveEcgModeRequests(Context context) {
        Gson gson = new Gson();
        String liveEcgModeMapStr = PreferencesManager.getString(context, "confirmed_live_ecg_mode", null);
        // Stays an empty LinkedHashMap when nothing is stored, so callers can iterate without a
        // null check.
        HashMap<Long, Boolean> requestMap = new LinkedHashMap<>();
        // The TypeToken keeps the generic types, so Gson turns the JSON string keys back into Long
        // and builds a LinkedHashMap in stored order.
        Type type = new TypeToken<LinkedHashMap<Long, Boolean>>(){}.getType();  // for generics
        if (liveEcgModeMapStr != null) {
            requestMap = gson.fromJson(liveEcgModeMapStr, type);
        }
        Log.info(APP_UTILS_TAG, "Requests: " + requestMap);
        return requestMap;
    }

    public static void updateLiveEcgModeRequest(Context context, long reqId, boolean isConfirmed) {
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<Long, Boolean>>(){}.getType();  // for generics
        HashMap<Long, Boolean> requests = getLiveEcgModeRequests(context);
        if (requests != null) {
            if (isConfirmed) {
                requests.remove(reqId); // if reqId is confirmed(true passed) then remove it from map
            } else {
                requests.put(reqId, isConfirmed);  // otherwise store it as unconfirmed
            }
        }
        // The whole map is rewritten on each call; confirming an id that was never stored still
        // writes the unchanged map back.
        PreferencesManager.putString(context, "confirmed_live_ecg_mode",
                gson.toJson(requests, type));
    }

    public static boolean hasLivePacketAfterProcedureComplete(Context context) {
        long activeTriggerEndTime = PreferencesManager.getLong(context, "procedure_complete_time", -1L);
        long liveEcgTime = PreferencesManager.getLong(context, "last_live_pkt_rcvd_time", -1L);
        // -1 marks an unset time; for example, completion at 5000 and a last live packet at 5200
        // give true, while an unset completion time gives false.
        return activeTriggerEndTime != -1 && liveEcgTime > activeTriggerEndTime;
    }

    public static int getPatchStatus(Context context) {
        int patchStatus = PreferencesManager.getInt(context, "Patch_status", -1);
        Log.info(APP_UTILS_TAG, "current App mode : " + patchStatus);
        return patchStatus;
    }

    /**
     * Live mode is confirmed when no stored live mode request is still unconfirmed.
     */
    public static boolean isLiveModeConfirmed(Context context) {
        // An empty map counts as confirmed.
        return !getLiveEcgModeRequests(context).containsValue(false);
    }

    /**
     * An acknowledged request also restarts the count of failed acknowledgements.
     */
    public static void updateLiveModeStatus(Context context, long reqId, boolean isConfirmed) {
        updateLiveEcgModeRequest(context, reqId, isConfirmed);
        // Runs after the map is saved, for both confirmed and unconfirmed updates.
        PreferencesManager.putInt(context, "live_mode_retry_count", 0);
    }

    /**
     * Failed acknowledgements so far; each call counts one more.
     */
    public static int getLiveModeRetryCount(Context context) {
        int count = PreferencesManager.getInt(context, "live_mode_retry_count", 0);
        // Returns the value read before the increment: the first call returns 0 and stores 1, and
        // the second returns 1 and stores 2.
        PreferencesManager.putInt(context, "live_mode_retry_count", count + 1);
        return count;
    }

    /**
     * 1 while the user was left in the live ECG view (the app was closed from it), else 0.
     */
    public static int getConnectedTechType(Context context) {
        return isUserInLiveEcgMode(context) ? 1 : 0;
    }

    public static boolean isAppInForeground(Context context) {
        return PreferencesManager.getBoolean(context, "is_app_in_foreground");
    }

    public static String getPatchId(Context context) {
        String patchId = PreferencesManager.getString(context, "1br_reusable_patch_id", null);
        // Falls back to patch_id when the reusable patch id is null or empty; the result can still
        // be null.
        patchId = TextUtils.isEmpty(patchId) ? PreferencesManager.getString(context, "patch_id", null) : patchId;
        return patchId;
    }
}
