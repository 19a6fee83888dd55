package com.lantavio.webcardio.domain.interactor;

public interface CloudSyncInteractor {

    /**
     * onError carries the failure text, and onSuccess carries no data.
     */
    interface ResponseCallback {

        void onSuccess();

        void onError(String error);
    }
}
