/*
 * Handles the end of the procedure data upload. Success either defers to the diary upload or sets
 * Patch_status to 7 and continues with runProcedureCompleteTasks. Failure schedules procedure
 * complete again unless handleNetworkChange returns true. Every path clears
 * procedureCompleteInProgress.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

class ProcedureDataUploadCallback implements WebcardioService.ICallBack {
    final WebcardioService service;

    ProcedureDataUploadCallback(WebcardioService service) {
        this.service = service;
    }

    @Override
    public final void onSuccess(int res) {
        Log.info("PROCEDURE_COMPLETE", "procedureDataUpload Success ");
        // Pending diaries hold the status below 7. The diary upload is scheduled instead, and its
        // success path in DiaryUploadCallback queues procedure complete again.
        if (WebcardioService.isUploadReady(service)) {
            Log.info(WebcardioService.logTag, "Diary Upload Pending ....");
            JobScheduleUtils.schedulePatientDiaryUpload(service);
            WebcardioService.procedureCompleteInProgress = false;
            return;
        }
        // Status 7 is saved before the next tasks start, and only on this path.
        PreferencesManager.putInt(service, "Patch_status", 7);
        WebcardioService.procedureCompleteInProgress = false;
        service.runProcedureCompleteTasks();
    }

    @Override
    public final void onFailure(int res) {
        Log.info("PROCEDURE_COMPLETE", "procedureDataUpload Error ");
        // A failed upload leaves Patch_status unchanged, so the retry repeats this step.
        WebcardioService.procedureCompleteInProgress = false;
        Log.debug(WebcardioService.logTag, LogMessages.compose("log", "out", "err"));
        if (!service.handleNetworkChange()) {
            JobScheduleUtils.scheduleStartProcedureCompleteWithDelay(service);
        }
    }
}
