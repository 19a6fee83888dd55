/*
 * Contract for sending a phone status for a device id; the callback reports only plain success or
 * error, with no details.
 */
package com.lantavio.webcardio.domain.interactor;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.PhoneStatus;

public interface PhoneStatusUpdateInteractor {

    void updateStatus(String deviceId, PhoneStatus phoneStatus, ResponseCallback responseCallback);

    int getRequestId();

    interface ResponseCallback {

        void onSuccess();

        void onError();
    }
}
