package com.lantavio.webcardio.service;

import com.lantavio.webcardio.domain.interactor.CloudSyncInteractor;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

/**
 * Callback for the log file upload in the procedure-complete chain.
 */
class WebcardioService$18 implements CloudSyncInteractor.ResponseCallback {
    final WebcardioService this$0;

    WebcardioService$18(WebcardioService this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onSuccess() {
        Log.info("PROCEDURE_COMPLETE", "Upload log file success");
        Log.info(WebcardioService.logTag, LogMessages.compose("s3", "log", "upld", "complete"), Long.valueOf(System.currentTimeMillis()));
        this$0.sendProcedureComplete();
    }

    @Override
    public final void onError(String errormessage) {
        WebcardioService.procedureCompleteInProgress = false;
        Log.info("PROCEDURE_COMPLETE", "Upload log failed");
        WebcardioService.logNetworkStatus(this$0);
        // The retry and the failure log with the server message both happen only when
        // handleNetworkChange returns false.
        if (!this$0.handleNetworkChange()) {
            JobScheduleUtils.scheduleStartProcedureCompleteWithDelay(this$0);
            Log.info(WebcardioService.logTag, LogMessages.compose("err", "log", "upld", "fail"), errormessage);
        }
    }
}
