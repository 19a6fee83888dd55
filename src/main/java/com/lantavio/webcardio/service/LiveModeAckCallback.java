/*
 * Handles the server's acknowledgment of a live mode status update. onAck records the server time
 * as a confirmed live mode status and schedules the live mode confirmation job when a live ECG
 * request is allowed. onSuccess logs a failure and retries after 3 minutes.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.utils.AppUtils;
import com.lantavio.webcardio.domain.interactor.LiveModeAckInteractor;
import com.lantavio.webcardio.logger.Log;

class LiveModeAckCallback implements LiveModeAckInteractor.ResponseCallback {
    final WebcardioService service;

    LiveModeAckCallback(WebcardioService service) {
        this.service = service;
    }

    @Override
    public void onAck(long serverTime) {
        Log.info(WebcardioService.logTag, "Live Mode status update succeeded");
        AppUtils.updateLiveModeStatus(service.getApplicationContext(), serverTime, true);
        if (AppUtils.canRequestLiveEcgMode(service.getApplicationContext())) {
            JobScheduleUtils.scheduleConfirmLiveMode(service);
        }
    }

    @Override
    public void onSuccess() {
        Log.warn(WebcardioService.logTag, "Live Mode status update Failed");
        int count = AppUtils.getLiveModeRetryCount(service);
        // Retries stop once the live mode retry count reaches 4.
        if (count < 4) {
            JobScheduleUtils.scheduleConfirmLiveModeWithDelay(service, 180000L);
        }
    }
}
