/*
 * Reports the result of a phone status update. Success saves the timestamp given at construction
 * as sms_last_sleep_time and schedules the next update in an hour. Failure retries after three
 * minutes while the patch status stays below 8.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.domain.interactor.PhoneStatusUpdateInteractor;
import com.lantavio.webcardio.logger.Log;

class PhoneStatusUpdateCallback implements PhoneStatusUpdateInteractor.ResponseCallback {
    final WebcardioService service;
    final long timestamp;

    PhoneStatusUpdateCallback(WebcardioService service, long timestamp) {
        this.service = service;
        this.timestamp = timestamp;
    }

    @Override
    public final void onSuccess() {
        Log.info(WebcardioService.logTag, "Phone status update completed");
        PreferencesManager.putLong(service, "sms_last_sleep_time", timestamp);
        JobScheduleUtils.schedulePhoneStatusUpdateWithDelay(service, 3600000L);
    }

    @Override
    public final void onError() {
        Log.error(WebcardioService.logTag, "Phone status update failed");
        // A missing Patch_status counts as 4, so a retry is still scheduled. At status 8 or above,
        // no update is scheduled.
        if (PreferencesManager.getInt(service, "Patch_status", 4) < 8) {
            JobScheduleUtils.schedulePhoneStatusUpdateWithDelay(service, 180000L);
        }
    }
}
