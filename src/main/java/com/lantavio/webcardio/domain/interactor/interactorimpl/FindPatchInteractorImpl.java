/*
 * Adapts the caller's ResponseCallback to the singleton FindPatchConnection's callback interface,
 * and reads or stops that shared connection.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.domain.interactor.FindPatchInteractor;
import com.lantavio.webcardio.patch.FindPatchConnection;

/**
 * Finds the patch through the shared FindPatchConnection; a callback returning true is removed.
 */
public class FindPatchInteractorImpl implements FindPatchInteractor {

    @Override
    public void findPatch(final ResponseCallback callback) {
        // Each call registers a new adapter, so calling findPatch twice leaves two callbacks live
        // on the same connection.
        FindPatchConnection.getInstance().registerCallback(new FindPatchConnection.IConnectionCallBack() {
            @Override
            public boolean onPacketReceived(BroadcastData data) {
                // The boolean from the caller decides whether the connection drops this callback.
                // The same holds for onTimeout and onError below.
                return callback.onPatchFound(data);
            }

            @Override
            public boolean onTimeout() {
                return callback.isCancelled();
            }

            @Override
            public boolean onError(String message) {
                return callback.shouldContinueScan();
            }
        });
    }

    public BroadcastData getLatestBroadcast() {
        return FindPatchConnection.getInstance().getLastBroadcast();
    }

    /**
     * The listener stops after its current receive returns.
     */
    public void stopConnectionIfRunning() {
        FindPatchConnection connection = FindPatchConnection.getInstance();
        // running is a field of the shared instance, so this stops scanning for every registered
        // callback, not just this one.
        if (connection.running) {
            connection.running = false;
        }
    }
}
