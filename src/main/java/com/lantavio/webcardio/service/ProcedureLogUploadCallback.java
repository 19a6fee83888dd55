/*
 * Handles the log file upload step of procedure complete. Success goes on to
 * sendProcedureComplete. Failure clears procedureCompleteInProgress, logs the network state and
 * schedules a delayed retry unless handleNetworkChange returns true.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.domain.interactor.CloudSyncInteractor;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

class ProcedureLogUploadCallback implements CloudSyncInteractor.ResponseCallback {
    final WebcardioService service;

    ProcedureLogUploadCallback(WebcardioService service) {
        this.service = service;
    }

    @Override
    public final void onSuccess() {
        Log.info("PROCEDURE_COMPLETE", "Upload log file success");
        Log.info(WebcardioService.logTag, LogMessages.compose("s3", "log", "upld", "complete"), Long.valueOf(System.currentTimeMillis()));
        // procedureCompleteInProgress is left as it is on success, because the sequence continues
        // in sendProcedureComplete.
        service.sendProcedureComplete();
    }

    @Override
    public final void onError(String errormessage) {
        WebcardioService.procedureCompleteInProgress = false;
        Log.info("PROCEDURE_COMPLETE", "Upload log failed");
        WebcardioService.logNetworkStatus(service);
        if (!service.handleNetworkChange()) {
            JobScheduleUtils.scheduleStartProcedureCompleteWithDelay(service);
            // The error message is logged only on the scheduled-retry path, not when
            // handleNetworkChange returns true.
            Log.info(WebcardioService.logTag, LogMessages.compose("err", "log", "upld", "fail"), errormessage);
        }
    }
}
