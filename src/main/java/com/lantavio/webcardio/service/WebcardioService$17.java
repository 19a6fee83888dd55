package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

class WebcardioService$17 implements WebcardioService.ICallBack {
    final WebcardioService this$0;

    WebcardioService$17(WebcardioService this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onSuccess(int res) {
        Log.info("PROCEDURE_COMPLETE", "procedureDataUpload Success ");
        // Pending diaries hold the status below 7. The diary upload is scheduled instead, and its
        // success path in WebcardioService$10$1 queues procedure complete again.
        if (WebcardioService.isUploadReady(this$0)) {
            Log.info(WebcardioService.logTag, "Diary Upload Pending ....");
            JobScheduleUtils.schedulePatientDiaryUpload(this$0);
            WebcardioService.procedureCompleteInProgress = false;
            return;
        }
        PreferencesManager.putInt(this$0, "Patch_status", 7);
        WebcardioService.procedureCompleteInProgress = false;
        this$0.runProcedureCompleteTasks();
    }

    @Override
    public final void onFailure(int res) {
        Log.info("PROCEDURE_COMPLETE", "procedureDataUpload Error ");
        WebcardioService.procedureCompleteInProgress = false;
        Log.debug(WebcardioService.logTag, LogMessages.compose("log", "out", "err"));
        if (!this$0.handleNetworkChange()) {
            // A retry is scheduled only when handleNetworkChange returns false.
            JobScheduleUtils.scheduleStartProcedureCompleteWithDelay(this$0);
        }
    }
}
