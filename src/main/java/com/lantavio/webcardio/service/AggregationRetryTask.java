/*
 * Runs five minutes after a failure, counts the attempt in the service-wide retryCount, and
 * re-runs the failed step: it schedules aggregation for 201 and recompresses for 202. The counter
 * is not reset here. FindPatchCallback sets it to 0 when it connects to a patch.
 */
package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.logger.Log;

/**
 * Delayed retry posted by AggregationCallback after an aggregation or compression failure.
 */
class AggregationRetryTask implements Runnable {
    final AggregationCallback aggregationCallback;
    final int res;
    final WebcardioService.ICallBack callback;

    AggregationRetryTask(AggregationCallback aggregationCallback, int res, WebcardioService.ICallBack callback) {
        this.aggregationCallback = aggregationCallback;
        this.res = res;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Retry a failed aggregation or compression up to three times
        WebcardioService.retryCount = WebcardioService.retryCount + 1;
        // With the counter starting at 0, runs one to three retry and the fourth run gives up.
        // Codes other than 201 and 202 still use up an attempt without doing anything.
        if (WebcardioService.retryCount <= 3) {
            switch (res) {
                case 201:
                    Log.error(WebcardioService.logTag, "Aggregation Failed...");
                    JobScheduleUtils.scheduleAggregation(aggregationCallback.service);
                    break;
                case 202:
                    Log.error(WebcardioService.logTag, "Compression Failed...");
                    aggregationCallback.service.compressAggregatedFile(callback);
                    break;
            }
            return;
        }
        Log.error(WebcardioService.logTag, "Error retry count reached");
        // Giving up frees the lock and sets the pending flag to true.
        // AggregationCallback.onSuccess clears that flag on a later success.
        WebcardioService.releaseAggregationLock();
        PreferencesManager.putBoolean(aggregationCallback.service, "is_aggregation_pending", true);
    }
}
