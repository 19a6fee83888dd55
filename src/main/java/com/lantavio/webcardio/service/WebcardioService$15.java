package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

/**
 * Result of procedure aggregation. Status 5 is written before sessions are saved, so it persists
 * even if saving fails.
 */
class WebcardioService$15 implements WebcardioService.ICallBack {
    final WebcardioService this$0;

    WebcardioService$15(WebcardioService this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onSuccess(int res) {
        Log.info("PROCEDURE_COMPLETE", "procedureAggregateData Success");
        PreferencesManager.putInt(this$0, "Patch_status", 5);
        if (this$0.saveSessionsToFile()) {
            // The working file name is cleared only after the sessions were saved.
            PreferencesManager.putString(this$0, "working_file_name", null);
            WebcardioService.procedureCompleteInProgress = false;
            this$0.runProcedureCompleteTasks();
            return;
        }
        WebcardioService.procedureCompleteInProgress = false;
        // If saving fails, the step is retried later unless handleNetworkChange returns true.
        if (!this$0.handleNetworkChange()) {
            JobScheduleUtils.scheduleStartProcedureCompleteWithDelay(this$0);
        }
    }

    @Override
    public final void onFailure(int res) {
        Log.info("PROCEDURE_COMPLETE", "procedureAggregateData Error ");
        WebcardioService.procedureCompleteInProgress = false;
        Log.debug(WebcardioService.logTag, LogMessages.compose("log", "out", "err"));
        this$0.showProcedureInProgress();
        if (!this$0.handleNetworkChange()) {
            JobScheduleUtils.scheduleStartProcedureCompleteWithDelay(this$0);
        }
    }
}
