/*
 * Handles the server's reply to an extended-duration confirmation. onResponse clears the
 * confirm_extended_duration flag only when the confirmed end time equals the stored display
 * completion time. onSuccess logs a failed confirmation and, while the patch state is below 4,
 * schedules another attempt.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.domain.interactor.ConfirmExtendedDurationInteractor;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.ConfirmExtendedDuration;

class ConfirmExtendedDurationCallback implements ConfirmExtendedDurationInteractor.ResponseCallback {
    final WebcardioService service;

    ConfirmExtendedDurationCallback(WebcardioService service) {
        this.service = service;
    }

    @Override
    public void onResponse(ConfirmExtendedDuration status) {
        Log.info(WebcardioService.logTag, "Confirm Extended Duration Success :" + status.toString());
        long userSelectedSyncTime = status.confirmedEndTime;
        long procedureCompleteTime = PreferencesManager.getLong(service, "procedure_display_complete_time");
        // An exact match is required, so a confirmed end time that differs by even one millisecond
        // leaves the flag set to true.
        if (userSelectedSyncTime == procedureCompleteTime) {
            PreferencesManager.putBoolean(service, "confirm_extended_duration", false);
            Log.info(WebcardioService.logTag, "CONFIRM_EXTENDED_DURATION - Reset");
        }
    }

    @Override
    public void onSuccess() {
        Log.warn(WebcardioService.logTag, "Confirm Extended Duration Failed");
        int currentPatchState = PreferencesManager.getInt(service, "Patch_status", -1);
        if (currentPatchState < 4) {
            // 180000 ms is 3 minutes. A missing Patch_status reads as -1, so it still retries.
            JobScheduleUtils.scheduleConfirmExtendedDurationWithDelay(service, 180000L);
        }
    }
}
