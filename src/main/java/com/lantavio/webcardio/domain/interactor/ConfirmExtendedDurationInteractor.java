package com.lantavio.webcardio.domain.interactor;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.ConfirmExtendedDuration;

public interface ConfirmExtendedDurationInteractor {

    int getRequestId();

    /**
     * Two success paths: onResponse with the ConfirmExtendedDuration model, and onSuccess with no
     * data.
     */
    interface ResponseCallback {

        void onResponse(ConfirmExtendedDuration confirmExtendedDuration);

        void onSuccess();
    }
}
