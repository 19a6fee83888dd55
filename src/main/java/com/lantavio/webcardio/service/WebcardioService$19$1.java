package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.logger.Log;

/**
 * Delayed retry posted by WebcardioService$19 after an aggregation or compression failure.
 */
class WebcardioService$19$1 implements Runnable {
    final WebcardioService$19 this$1;
    final int res;
    final WebcardioService.ICallBack callback;

    WebcardioService$19$1(WebcardioService$19 this$1, int res, WebcardioService.ICallBack callback) {
        this.this$1 = this$1;
        this.res = res;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Retry a failed aggregation or compression up to three times
        WebcardioService.retryCount = WebcardioService.retryCount + 1;
        // retryCount is a static counter shared by both result codes. Attempts 1 to 3 retry, and
        // the fourth gives up.
        if (WebcardioService.retryCount <= 3) {
            // Codes other than 201 and 202 still count toward the limit but schedule nothing.
            switch (res) {
                case 201:
                    Log.error(WebcardioService.logTag, "Aggregation Failed...");
                    JobScheduleUtils.scheduleAggregation(this$1.this$0);
                    break;
                case 202:
                    Log.error(WebcardioService.logTag, "Compression Failed...");
                    this$1.this$0.compressAggregatedFile(callback);
                    break;
            }
            return;
        }
        Log.error(WebcardioService.logTag, "Error retry count reached");
        WebcardioService.releaseAggregationLock();
        // Past the limit, the pending flag is left set for a later run.
        PreferencesManager.putBoolean(this$1.this$0, "is_aggregation_pending", Boolean.TRUE.booleanValue());
    }
}
