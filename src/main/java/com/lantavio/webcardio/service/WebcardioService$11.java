package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.domain.interactor.PhoneStatusUpdateInteractor;
import com.lantavio.webcardio.logger.Log;

class WebcardioService$11 implements PhoneStatusUpdateInteractor.ResponseCallback {
    final WebcardioService this$0;
    final long timestamp;

    WebcardioService$11(WebcardioService this$0, long timestamp) {
        this.this$0 = this$0;
        this.timestamp = timestamp;
    }

    @Override
    public final void onSuccess() {
        Log.info(WebcardioService.logTag, "Phone status update completed");
        // The sleep timestamp is stored only on success, so a failed update keeps the previous
        // value.
        PreferencesManager.putLong(this$0, "sms_last_sleep_time", timestamp);
        // 3600000 ms is one hour until the next update.
        JobScheduleUtils.schedulePhoneStatusUpdateWithDelay(this$0, 3600000L);
    }

    @Override
    public final void onError() {
        Log.error(WebcardioService.logTag, "Phone status update failed");
        // Retries in 3 minutes only while the status is below 8. A missing value reads as 4, so it
        // retries.
        if (PreferencesManager.getInt(this$0, "Patch_status", 4) < 8) {
            JobScheduleUtils.schedulePhoneStatusUpdateWithDelay(this$0, 180000L);
        }
    }
}
