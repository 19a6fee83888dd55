/*
 * Sends the token through FcmTokenUpdateRepository and maps the Retrofit outcome onto the caller's
 * callback, which may be null; in that case the response code is still logged.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import com.lantavio.webcardio.domain.interactor.FcmTokenUpdateInteractor;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardion.network.api.retrofit.implementation.FcmTokenUpdateRepository;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.FcmTokenUpdate;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the FCM registration id to the server. Only HTTP 200 delivers onResponse(body); a non-200
 * code or a network failure calls onSuccess() with no data.
 */
public class FcmTokenUpdateInteractorImpl implements FcmTokenUpdateInteractor {
    private static final String TAG = FcmTokenUpdateInteractorImpl.class.getSimpleName();

    public void updateToken(String sessionToken, FcmTokenUpdate fcmTokenUpdate, final ResponseCallback responseCallback) {
        new FcmTokenUpdateRepository().sendFcmToken(sessionToken, fcmTokenUpdate, new Callback<FcmTokenUpdate>() {
            @Override
            public void onResponse(Call<FcmTokenUpdate> call, Response<FcmTokenUpdate> response) {
                int code = response.code();
                Log.info(TAG, "Response Code: " + code);
                // With no callback, a response is only logged, and a failure is not even logged.
                if (responseCallback == null) {
                    return;
                }
                // A non-200 code is reported through onSuccess() without a body. The caller cannot
                // tell it apart from a network failure.
                if (code != 200) {
                    responseCallback.onSuccess();
                    return;
                }
                // Only here does the parsed response body reach the caller.
                responseCallback.onResponse(response.body());
            }

            @Override
            public void onFailure(Call<FcmTokenUpdate> call, Throwable t) {
                if (responseCallback != null) {
                    Log.info(TAG, "Error: " + t);
                    responseCallback.onSuccess();
                }
            }
        });
    }
}
