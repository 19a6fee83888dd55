package com.lantavio.webcardio.domain.interactor;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.ConfirmExtendedDuration;

public interface ConfirmExtendedDurationInteractor {

    int getRequestId();

    /**
     * onResponse carries the confirmed ConfirmExtendedDuration model. onSuccess, with no data,
     * reports a rejected or failed request; its caller schedules a retry.
     */
    interface ResponseCallback {

        void onResponse(ConfirmExtendedDuration confirmExtendedDuration);

        void onSuccess();
    }
}
