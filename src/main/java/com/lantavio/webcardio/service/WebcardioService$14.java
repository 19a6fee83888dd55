package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.db.DBManager;
import com.lantavio.webcardio.domain.interactor.ProcedureCompleteInteractor;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;
import com.lantavio.webcardio.logger.WebcardioLoggly;

/**
 * Last step of procedure completion. On success, local state is wiped except for a few kept keys.
 */
class WebcardioService$14 implements ProcedureCompleteInteractor.ResponseCallback {
    final WebcardioService this$0;

    WebcardioService$14(WebcardioService this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onSuccess() {
        WebcardioLoggly.logEvent("Procedure_Complete_Status", "Success");
        Log.info("NETWORK_CHANGE", "procedureComplete onSuccess");
        Log.info("PROCEDURE_COMPLETE", "procedureDataUpload API Success ");
        this$0.setHotspotEnabled(false);
        // Keep these values across the preference reset below
        String mPatchId = PreferencesManager.getString(this$0, "patch_id");
        long turnOffRequestTime = PreferencesManager.getLong(this$0, "turnoff_request_time");
        long displayCompleteTime = PreferencesManager.getLong(this$0, "procedure_display_complete_time");
        String logFileName = PreferencesManager.getString(this$0, "log_file_name");
        // The session info is logged before the reset below deletes it.
        this$0.logSessionInfo();
        // The reset and clear must come after the reads above and before the writes below, or the
        // kept values are lost.
        DBManager.resetDatabase(this$0);
        PreferencesManager.clearPreferences(this$0);
        // Status 8 is written after the clear. WebcardioService$11 stops retrying the phone status
        // once the status reaches 8.
        PreferencesManager.putInt(this$0, "Patch_status", 8);
        PreferencesManager.putString(this$0, "patch_id", mPatchId);
        PreferencesManager.putLong(this$0, "turnoff_request_time", turnOffRequestTime);
        PreferencesManager.putLong(this$0, "procedure_display_complete_time", displayCompleteTime);
        PreferencesManager.putInt(this$0, "handover_status", 4);
        PreferencesManager.putString(this$0, "log_file_name", logFileName);
        PreferencesManager.putBoolean(this$0, "procedure_started", Boolean.TRUE.booleanValue());
        WebcardioService.procedureCompleteInProgress = false;
        this$0.sendResult(8);
        this$0.updateStatusNotification();
        // Every scheduled job is cancelled last, so no pending retry runs against the cleared
        // state.
        JobScheduleUtils.cancelAllJobs(this$0);
    }

    @Override
    public final void onError() {
        Log.info("PROCEDURE_COMPLETE", "procedureDataUpload API Failed ");
        WebcardioService.procedureCompleteInProgress = false;
        WebcardioLoggly.logEvent("Procedure_Complete_Status", "Failed");
        WebcardioService.logNetworkStatus(this$0);
        // A retry is scheduled only when handleNetworkChange returns false.
        if (!this$0.handleNetworkChange()) {
            JobScheduleUtils.scheduleStartProcedureCompleteWithDelay(this$0);
            Log.info(WebcardioService.logTag, LogMessages.compose("err", "log", "upld", "fail"));
        }
    }
}
