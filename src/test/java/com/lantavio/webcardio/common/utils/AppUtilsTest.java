/*
 * Drives the live ECG mode request queue in AppUtils and SharedPreferenceUtils.resetPreferences
 * against Robolectric's shared preferences, reading the stored keys back through
 * PreferencesManager to see what each call leaves behind.
 */
package com.lantavio.webcardio.common.utils;

import android.content.Context;

import com.lantavio.webcardio.common.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void liveModeRequestsAreAcknowledgedInTheOrderReceived() {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesManager.putString(context, "session_token", "token");
        // Requests arrive out of numeric order, 50, 3, 17, so the checks below show the queue
        // keeps arrival order and does not sort.
        AppUtils.updateLiveEcgModeRequest(context, 50, false);
        AppUtils.updateLiveEcgModeRequest(context, 3, false);
        AppUtils.updateLiveEcgModeRequest(context, 17, false);

        assertTrue(AppUtils.canRequestLiveEcgMode(context));
        // The pending key holds the oldest unacknowledged request, 50, and the mode is not yet
        // confirmed.
        assertEquals(50, PreferencesManager.getLong(context, "fcm_live_mode_enable_req_id"));
        assertFalse(AppUtils.isLiveModeConfirmed(context));

        // Acknowledging the head moves the pending key to the next request received, 3, not to the
        // smaller or larger ID.
        AppUtils.updateLiveModeStatus(context, 50, true);
        assertTrue(AppUtils.canRequestLiveEcgMode(context));
        assertEquals(3, PreferencesManager.getLong(context, "fcm_live_mode_enable_req_id"));

        AppUtils.updateLiveModeStatus(context, 3, true);
        AppUtils.updateLiveModeStatus(context, 17, true);
        // Once all three are acknowledged nothing is left to request and the mode counts as
        // confirmed.
        assertFalse(AppUtils.canRequestLiveEcgMode(context));
        assertTrue(AppUtils.isLiveModeConfirmed(context));
    }

    @Test
    public void resettingPreferencesKeepsTheRetainedKeys() {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesManager.putString(context, "log_file_name", "log.txt");
        PreferencesManager.putBoolean(context, "is_automatic_mode_supported", true);
        PreferencesManager.putString(context, "patch_id", "P1");
        PreferencesManager.putString(context, "not_a_declared_key", "kept");

        // Reset removes declared keys except the retained ones: the log file name and automatic
        // mode flag survive, patch_id is gone, and a key the code does not declare is left
        // untouched.
        SharedPreferenceUtils.resetPreferences(context);

        assertEquals("log.txt", PreferencesManager.getString(context, "log_file_name"));
        assertTrue(PreferencesManager.getBoolean(context, "is_automatic_mode_supported"));
        assertEquals(null, PreferencesManager.getString(context, "patch_id", null));
        assertEquals("kept", PreferencesManager.getString(context, "not_a_declared_key"));
    }
}
