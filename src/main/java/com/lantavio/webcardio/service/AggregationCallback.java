/*
 * Drives the aggregation chain for WebcardioService: a 203 result starts compression with this
 * same callback, a 204 result starts the upload, and a failure posts AggregationRetryTask on the
 * shared handler.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.logger.Log;

class AggregationCallback implements WebcardioService.ICallBack {
    final WebcardioService service;

    AggregationCallback(WebcardioService service) {
        this.service = service;
    }

    @Override
    public final void onSuccess(int res) {
        // This is cleared before the result code is checked, so even an unhandled success code
        // ends the pending state.
        PreferencesManager.putBoolean(service, "is_aggregation_pending", false);
        WebcardioService.releaseAggregationLock();
        switch (res) {
            case 203:
                Log.info(WebcardioService.logTag, "Aggregation success...");
                service.compressAggregatedFile(this);
                return;
            case 204:
                Log.info(WebcardioService.logTag, "Compression success...");
                service.uploadDataAfterSync();
                return;
            default:
                return;
        }
    }

    @Override
    public final void onFailure(int res) {
        // Clearing the shared handler's whole queue first leaves at most one retry pending, and
        // code 207 posts none at all.
        WebcardioService.handler.removeCallbacksAndMessages(null);
        if (res != 207) {
            WebcardioService.handler.postDelayed(new AggregationRetryTask(this, res, this), 300000L);
        }
    }
}
