package com.lantavio.webcardio.domain.interactor;

public interface PhoneStatusUpdateInteractor {

    /**
     * Neither outcome carries data.
     */
    interface ResponseCallback {

        void onSuccess();

        void onError();
    }
}
