/*
 * Callback contract for device registration, with separate paths for success, a response object,
 * an error message and a failure.
 */
package com.lantavio.webcardio.domain.interactor;

import com.lantavio.webcardion.network.api.model.RegDeviceResponse;

public interface OfflineRegisterDeviceInteractor {

    int getRequestId();

    interface ResponseCallback {

        void onSuccess();

        void onResponse(RegDeviceResponse registerDeviceResponse);

        void onError(String message);

        void onFailure();
    }
}
