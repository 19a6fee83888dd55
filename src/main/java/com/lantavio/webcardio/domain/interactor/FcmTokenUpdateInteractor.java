/*
 * Callback contract that reports either an FcmTokenUpdate response or a bare success signal.
 */
package com.lantavio.webcardio.domain.interactor;

import com.lantavio.webcardion.network.api.retrofit.requestmodel.FcmTokenUpdate;

public interface FcmTokenUpdateInteractor {

    interface ResponseCallback {

        void onResponse(FcmTokenUpdate fcmTokenUpdate);

        void onSuccess();
    }
}
