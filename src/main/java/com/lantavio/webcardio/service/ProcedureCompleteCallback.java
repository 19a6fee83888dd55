/*
 * Handles the result of the procedure-complete upload for WebcardioService. On success it turns
 * the hotspot off, logs the session, wipes the database and preferences, writes back a few values
 * read beforehand plus status 8, then notifies the service and cancels all scheduled jobs. On
 * failure it clears the in-progress flag and, when handleNetworkChange returns false, schedules a
 * delayed retry.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.db.DBManager;
import com.lantavio.webcardio.domain.interactor.ProcedureCompleteInteractor;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;
import com.lantavio.webcardio.logger.WebcardioLoggly;

class ProcedureCompleteCallback implements ProcedureCompleteInteractor.ResponseCallback {
    final WebcardioService service;

    ProcedureCompleteCallback(WebcardioService service) {
        this.service = service;
    }

    @Override
    public final void onSuccess() {
        WebcardioLoggly.logEvent("Procedure_Complete_Status", "Success");
        Log.info("NETWORK_CHANGE", "procedureComplete onSuccess");
        Log.info("PROCEDURE_COMPLETE", "procedureDataUpload API Success ");
        service.setHotspotEnabled(false);
        // Keep these values across the preference reset below
        String mPatchId = PreferencesManager.getString(service, "patch_id");
        long turnOffRequestTime = PreferencesManager.getLong(service, "turnoff_request_time");
        long displayCompleteTime = PreferencesManager.getLong(service, "procedure_display_complete_time");
        String logFileName = PreferencesManager.getString(service, "log_file_name");
        // The session info is logged before the reset below deletes it.
        service.logSessionInfo();
        // The values kept above must be read before these two calls, since the database and every
        // preference are wiped here.
        DBManager.resetDatabase(service);
        PreferencesManager.clearPreferences(service);
        // Status 8 is written after the clear. PhoneStatusUpdateCallback stops retrying the phone status
        // once the status reaches 8.
        PreferencesManager.putInt(service, "Patch_status", 8);
        PreferencesManager.putString(service, "patch_id", mPatchId);
        PreferencesManager.putLong(service, "turnoff_request_time", turnOffRequestTime);
        PreferencesManager.putLong(service, "procedure_display_complete_time", displayCompleteTime);
        PreferencesManager.putInt(service, "handover_status", 4);
        PreferencesManager.putString(service, "log_file_name", logFileName);
        // Written after the clear like the other restored values; otherwise the clear would leave
        // it unset.
        PreferencesManager.putBoolean(service, "procedure_started", true);
        // Cleared on both the success and the error path, so the flag does not stay set after
        // either result.
        WebcardioService.procedureCompleteInProgress = false;
        // Reports the same status 8 that was just stored.
        service.sendResult(8);
        service.updateStatusNotification();
        JobScheduleUtils.cancelAllJobs(service);
    }

    @Override
    public final void onError() {
        Log.info("PROCEDURE_COMPLETE", "procedureDataUpload API Failed ");
        WebcardioService.procedureCompleteInProgress = false;
        WebcardioLoggly.logEvent("Procedure_Complete_Status", "Failed");
        WebcardioService.logNetworkStatus(service);
        // A delayed retry is scheduled and logged only when handleNetworkChange returns false.
        if (!service.handleNetworkChange()) {
            JobScheduleUtils.scheduleStartProcedureCompleteWithDelay(service);
            Log.info(WebcardioService.logTag, LogMessages.compose("err", "log", "upld", "fail"));
        }
    }
}
