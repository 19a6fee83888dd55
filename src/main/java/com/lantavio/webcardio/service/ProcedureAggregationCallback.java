/*
 * Handles the end of procedure data aggregation. Success moves Patch_status to 5, and if saving
 * sessions to file works, it clears working_file_name and runs the next procedure-complete tasks.
 * Otherwise, as on failure, it clears procedureCompleteInProgress and schedules a delayed retry
 * unless handleNetworkChange returns true.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

class ProcedureAggregationCallback implements WebcardioService.ICallBack {
    final WebcardioService service;

    ProcedureAggregationCallback(WebcardioService service) {
        this.service = service;
    }

    @Override
    public final void onSuccess(int res) {
        Log.info("PROCEDURE_COMPLETE", "procedureAggregateData Success");
        PreferencesManager.putInt(service, "Patch_status", 5);
        // Status 5 is kept even when the save fails. Only clearing the file name and starting the
        // next tasks depend on the save.
        if (service.saveSessionsToFile()) {
            PreferencesManager.putString(service, "working_file_name", null);
            WebcardioService.procedureCompleteInProgress = false;
            service.runProcedureCompleteTasks();
            return;
        }
        WebcardioService.procedureCompleteInProgress = false;
        // When handleNetworkChange returns false, procedure complete is scheduled again with a
        // delay. When it returns true, nothing is scheduled here.
        if (!service.handleNetworkChange()) {
            JobScheduleUtils.scheduleStartProcedureCompleteWithDelay(service);
        }
    }

    @Override
    public final void onFailure(int res) {
        Log.info("PROCEDURE_COMPLETE", "procedureAggregateData Error ");
        WebcardioService.procedureCompleteInProgress = false;
        Log.debug(WebcardioService.logTag, LogMessages.compose("log", "out", "err"));
        service.showProcedureInProgress();
        if (!service.handleNetworkChange()) {
            JobScheduleUtils.scheduleStartProcedureCompleteWithDelay(service);
        }
    }
}
