/*
 * Handles the result of the compression step in the procedure-complete chain. Success records
 * status 6 and starts the next step through runProcedureCompleteTasks; failure may schedule a
 * delayed retry. Both paths clear the shared procedureCompleteInProgress flag first.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;

class ProcedureCompressionCallback implements WebcardioService.ICallBack {
    final WebcardioService service;

    ProcedureCompressionCallback(WebcardioService service) {
        this.service = service;
    }

    @Override
    public final void onSuccess(int res) {
        // Status 6 is written before the next step runs.
        PreferencesManager.putInt(service, "Patch_status", 6);
        // The shared flag is cleared before the next step is started, as the other callbacks of
        // this chain also do.
        WebcardioService.procedureCompleteInProgress = false;
        service.runProcedureCompleteTasks();
    }

    @Override
    public final void onFailure(int res) {
        Log.info("PROCEDURE_COMPLETE", "procedureCompressData Error ");
        WebcardioService.procedureCompleteInProgress = false;
        // The failure code is logged, including 207, which skips the retry below.
        Log.debug(WebcardioService.logTag, LogMessages.compose("log", "out", "err"), res);
        // Result code 207 never schedules a retry. Other failures retry unless handleNetworkChange
        // returns true.
        if (res != 207 && !service.handleNetworkChange()) {
            JobScheduleUtils.scheduleStartProcedureCompleteWithDelay(service);
        }
    }
}
