/*
 * Logs the outcome of an upload that runs after a sync and, on failure, schedules the upload
 * again, choosing the job by error code.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.logger.Log;

class DataUploadAfterSyncCallback implements WebcardioService.ICallBack {
    final WebcardioService service;

    DataUploadAfterSyncCallback(WebcardioService service) {
        this.service = service;
    }

    @Override
    public void onSuccess(int status) {
        Log.info(WebcardioService.logTag, "upload Data After Sync Succeeded");
    }

    @Override
    public void onFailure(int error) {
        Log.info(WebcardioService.logTag, "upload Data After Sync Failed");
        // Error 208 reschedules through the variant without a delay. Any other error uses the
        // delayed variant.
        if (error == 208) {
            JobScheduleUtils.scheduleDataUploadAfterSync(service);
        } else {
            JobScheduleUtils.scheduleDataUploadAfterSyncWithDelay(service);
        }
    }
}
