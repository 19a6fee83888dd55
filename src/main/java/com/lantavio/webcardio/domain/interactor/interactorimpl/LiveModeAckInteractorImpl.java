/*
 * Copies the procedure's live mode request id, device id and enabled flag into a
 * LiveModeAckRequest, sends it with the session token through LiveModeAckRepository, and turns the
 * asynchronous result into at most one call on the caller's callback. The callback runs later, on
 * whatever thread the repository's Retrofit call delivers on.
 */
package com.lantavio.webcardio.domain.interactor.interactorimpl;

import com.lantavio.webcardio.domain.interactor.LiveModeAckInteractor;
import com.lantavio.webcardio.domain.interactor.model.ProcedureInfo;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardion.network.api.retrofit.implementation.LiveModeAckRepository;
import com.lantavio.webcardion.network.api.retrofit.requestmodel.LiveModeAckRequest;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Confirms a live mode request to the server. HTTP 200 reports onAck with the confirmed request id;
 * a non-200 code or a network failure calls onSuccess() with no data.
 */
public class LiveModeAckInteractorImpl implements LiveModeAckInteractor {
    private static final String TAG = LiveModeAckInteractorImpl.class.getSimpleName();

    public void acknowledgeLiveMode(ProcedureInfo procedureInfo, final ResponseCallback responseCallback) {
        // Final so the anonymous callback below can read requestId once the response arrives.
        final LiveModeAckRequest request = new LiveModeAckRequest();
        request.requestId = procedureInfo.liveModeRequestId;
        request.deviceId = procedureInfo.deviceId;
        request.isLiveModeEnabled = procedureInfo.liveModeEnabled;
        Log.info(TAG, "Live mode ack: " + request);
        new LiveModeAckRepository().acknowledgeLiveMode(procedureInfo.sessionToken, request, new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                int code = response.code();
                Log.info(TAG, "Response Code: " + code);
                // With no callback, the response code is only logged and the result is dropped.
                if (responseCallback == null) {
                    return;
                }
                if (code == HttpURLConnection.HTTP_OK) {
                    // Reports the id copied into the request before sending, so a later change to
                    // procedureInfo.liveModeRequestId does not alter what is acknowledged.
                    responseCallback.onAck(request.requestId);
                } else {
                    responseCallback.onSuccess();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // With no callback, a failure is not even logged.
                if (responseCallback != null) {
                    Log.info(TAG, "Error: " + t);
                    responseCallback.onSuccess();
                }
            }
        });
    }
}
