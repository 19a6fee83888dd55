package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

class WebcardioService$16 implements WebcardioService.ICallBack {
    final WebcardioService this$0;

    WebcardioService$16(WebcardioService this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onSuccess(int res) {
        // Status 6 is written before the next step runs.
        PreferencesManager.putInt(this$0, "Patch_status", 6);
        WebcardioService.procedureCompleteInProgress = false;
        this$0.runProcedureCompleteTasks();
    }

    @Override
    public final void onFailure(int res) {
        Log.info("PROCEDURE_COMPLETE", "procedureCompressData Error ");
        WebcardioService.procedureCompleteInProgress = false;
        Log.debug(WebcardioService.logTag, LogMessages.compose("log", "out", "err"), res);
        // Result code 207 never schedules a retry. Other failures retry unless handleNetworkChange
        // returns true.
        if (res != 207 && !this$0.handleNetworkChange()) {
            JobScheduleUtils.scheduleStartProcedureCompleteWithDelay(this$0);
        }
    }
}
