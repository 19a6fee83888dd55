/*
 * Handles the result of an FCM token update. onResponse stores the token returned by the server
 * under fcm_token. onSuccess logs a failed update and schedules a retry in 3 minutes while
 * Patch_status is below 4.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.domain.interactor.FcmTokenUpdateInteractor;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.FcmTokenUpdate;

class FcmTokenUpdateCallback implements FcmTokenUpdateInteractor.ResponseCallback {
    final WebcardioService service;

    FcmTokenUpdateCallback(WebcardioService service) {
        this.service = service;
    }

    @Override
    public void onResponse(FcmTokenUpdate tokenUpdate) {
        // The token is stored only from a successful response.
        Log.info(WebcardioService.logTag, "FCM token update Success :" + tokenUpdate.toString());
        PreferencesManager.putString(service, "fcm_token", tokenUpdate.fcmToken);
    }

    @Override
    public void onSuccess() {
        Log.warn(WebcardioService.logTag, "FCM token update Failed");
        int currentPatchState = PreferencesManager.getInt(service, "Patch_status", -1);
        // A missing Patch_status reads as -1, so retries go on until the state reaches 4 or more.
        if (currentPatchState < 4) {
            JobScheduleUtils.scheduleFcmTokenUpdateWithDelay(service, 180000L);
        }
    }
}
