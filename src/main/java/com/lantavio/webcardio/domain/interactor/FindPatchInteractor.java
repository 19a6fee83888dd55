/*
 * Contract for a patch scan whose callback receives the broadcasts it finds and also answers
 * whether scanning should continue or has been cancelled.
 */
package com.lantavio.webcardio.domain.interactor;

import com.lantavio.webcardio.common.models.broadcast.BroadcastData;

public interface FindPatchInteractor {

    void findPatch(ResponseCallback responseCallbak);

    interface ResponseCallback {

        boolean shouldContinueScan();

        boolean onPatchFound(BroadcastData broadcastData);

        boolean isCancelled();
    }
}
