/*
 * Handles a broadcast by logging whether the app package was replaced or otherwise treating it as
 * boot completion, then logs device information. It reads two cached preferences and calls
 * WebcardioService.requestNotificationStart only when a procedure is marked started and a patch id
 * is stored.
 */
package com.lantavio.webcardio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.common.utils.DeviceInfoUtils;
import com.lantavio.webcardio.logger.Log;

import java.util.Objects;

/**
 * Resumes the service after device boot/ app update complete.
 */
public class BootupServiceReceiver extends BroadcastReceiver {

    private static final String TAG = BootupServiceReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than ACTION_MY_PACKAGE_REPLACED, including a null action, is logged as
        // a boot.
        if (Objects.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
            Log.info(TAG, "update completed");
        } else {
            Log.info(TAG, "boot up completed");
        }

        //Load latest device info.
        DeviceInfoUtils.logDeviceInfo(context);

        boolean procedureStarted = PreferencesManager.getBoolean(context, Constants.KEY_PROCEDURE_STARTED, false);
        String patchId = PreferencesManager.getString(context, Constants.KEY_PATCH_ID, null);

        // Both conditions must hold, so a started procedure with a null or empty patch id does not
        // resume.
        if (procedureStarted && !TextUtils.isEmpty(patchId)) {
            WebcardioService.requestNotificationStart(context, true);
        }
    }
}
