package com.lantavio.webcardio.service;

import com.lantavio.webcardio.common.PreferencesManager;
import com.lantavio.webcardio.logger.Log;

class WebcardioService$19 implements WebcardioService.ICallBack {
    final WebcardioService this$0;

    WebcardioService$19(WebcardioService this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onSuccess(int res) {
        // Any success clears the pending flag, including codes other than 203 and 204.
        PreferencesManager.putBoolean(this$0, "is_aggregation_pending", Boolean.FALSE.booleanValue());
        WebcardioService.releaseAggregationLock();
        switch (res) {
            case 203:
                Log.info(WebcardioService.logTag, "Aggregation success...");
                // Passing this chains compression onto the same callback, so its result comes back
                // here.
                this$0.compressAggregatedFile(this);
                return;
            case 204:
                Log.info(WebcardioService.logTag, "Compression success...");
                this$0.uploadDataAfterSync();
                return;
            default:
                return;
        }
    }

    @Override
    public final void onFailure(int res) {
        // Removes every pending callback and message on the shared handler, so at most one delayed
        // retry from here stays queued.
        WebcardioService.handler.removeCallbacksAndMessages(null);
        if (res != 207) {
            // 300000 ms is 5 minutes. Code 207 never retries.
            WebcardioService.handler.postDelayed(new WebcardioService$19$1(this, res, this), 300000L);
        }
    }
}
