/*
 * Sends an extended-duration confirmation through its repository and maps the asynchronous reply
 * onto the caller's callback. Only status 200 delivers the response body, through onResponse. Any
 * other status, or a transport failure, calls onSuccess with no data. With a null callback, both
 * outcomes are silent.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import com.lantavio.webcardio.domain.interactor.ConfirmExtendedDurationInteractor;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardion.network.api.retrofit.implementation.ConfirmExtendedDurationRepository;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.ConfirmExtendedDuration;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConfirmExtendedDurationInteractorImpl implements ConfirmExtendedDurationInteractor {
    private static final String TAG = ConfirmExtendedDurationInteractorImpl.class.getSimpleName();

    public void confirmExtendDuration(String idToken, ConfirmExtendedDuration confirmExtendedDuration, final ResponseCallback responseCallback) {
        ConfirmExtendedDurationRepository confirmExtendedDurationRepository = new ConfirmExtendedDurationRepository();

        confirmExtendedDurationRepository.confirmExtendedDuration(idToken, confirmExtendedDuration, new Callback<ConfirmExtendedDuration>() {
            @Override
            public void onResponse(Call<ConfirmExtendedDuration> call, Response<ConfirmExtendedDuration> response) {
                int code = response.code();
                Log.info(TAG, "Response Code: " + code);
                // A non-200 reply is reported through onSuccess() without its body, the same call
                // used for a transport failure below.
                if (code != 200) {
                    if (responseCallback != null) {
                        responseCallback.onSuccess();
                    }
                    return;
                }
                // The body may still be null at this point; it is passed on without a check.
                if (responseCallback != null) {
                    responseCallback.onResponse(response.body());
                }
            }

            @Override
            public void onFailure(Call<ConfirmExtendedDuration> call, Throwable t) {
                if (responseCallback != null) {
                    Log.info(TAG, "Error: " + t);
                    responseCallback.onSuccess();
                }
            }
        });
    }

    @Override
    public int getRequestId() {
        return 0;
    }
}
